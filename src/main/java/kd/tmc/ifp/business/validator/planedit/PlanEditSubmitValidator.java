/*
 * Checks a plan edit bill on submit with three checks that each record an error and never stop the
 * others. The first asks PlanEditHelper for a message about missing required entry values. The
 * second queries stored ifp_planedit bills for another bill with the same company, plan template
 * and thisenddate. The third builds text keys for each entry row and reports when two rows produce
 * the same key. getSelector must load every field these checks read, including the fourteen row
 * properties joined in validateSameDimPlan.
 */
package kd.tmc.ifp.business.validator.planedit;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.business.helper.PlanEditHelper;

/**
 * 计划编制单提交校验器
 */
public class PlanEditSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * The dim_1 to dim_12, ecurrency.id and bizentity.id list comes from PlanEditHelper.ENTRY_PROP
     * here and in validateSameDimPlan, so the columns loaded are the columns joined.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("plantpl");
        // 加入组织相关
        selector.add("company");
        selector.add("startdate");
        selector.add("enddate");
        // 计划编制单实体
        selector.add("entryentity");
        // 核算单元实体
        selector.add("subentryentity");
        selector.add("subquerydata");
        selector.add("subfieldval");
        selector.add("subdimtype");
        // 实际选择计划周期
        selector.add("thisenddate");
        // 维度+币种+核算单位
        String[] entryPropArr = PlanEditHelper.ENTRY_PROP.split(",");
        selector.addAll(Arrays.asList(entryPropArr));
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // 1.编制字段必填项校验
            this.validMustInput(extendedDataEntity);

            // 2.相同周期内的计划模板、编制组织、编制单在系统中只允许编制一次
            this.validateSamePeriodPlan(extendedDataEntity);

            // 3.同一编制单中，编制组织、编制对象、编制科目、币种相同的计划数据只允许编制一次。
            this.validateSameDimPlan(extendedDataEntity);
        }
    }

    /**
     * 1.必录项校验
     * @param extendedDataEntity
     */
    private void validMustInput(ExtendedDataEntity extendedDataEntity) {
        // A non-empty message from the helper means at least one required entry value is missing;
        // an empty result adds nothing.
        DynamicObject planEdit = extendedDataEntity.getDataEntity();
        String validMsg = PlanEditHelper.getEntryMustInputValidMsg(planEdit);
        if (EmptyUtil.isNoEmpty(validMsg)) {
            this.addErrorMessage(extendedDataEntity, validMsg);
        }
    }

    /**
     * 2.相同周期内的计划模板、编制组织、编制单在系统中只允许编制一次
     * @param extendedDataEntity
     */
    private void validateSamePeriodPlan(ExtendedDataEntity extendedDataEntity) {
        // The filter has no status condition, so any other stored bill matching the three fields
        // blocks this one. The id condition excludes the bill itself, so resubmitting an already
        // stored bill does not match its own record.
        DynamicObject planEdit = extendedDataEntity.getDataEntity();
        DynamicObject planTpl = planEdit.getDynamicObject("plantpl");
        DynamicObject company = planEdit.getDynamicObject("company");
        // 查询
        QFilter filter = new QFilter("company", "=", company.getPkValue())
                .and("thisenddate", "=", planEdit.getDate("thisenddate"))
                .and("plantpl", "=", planTpl.getPkValue())
                .and("id", "!=", planEdit.getPkValue());
        boolean exists = TmcDataServiceHelper.exists("ifp_planedit", filter.toArray());
        if (exists) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString(
                    		"相同编制组织下，相同的计划模板同一计划周期，只允许编制一次。",
                    		"PlanEditSubmitValidator_1",
                    		"tmc-ifp-business", new Object[0]));
        }
    }

    /**
     * 3.同一编制单中，编制组织、编制对象、编制科目、币种相同的计划数据只允许编制一次
     * @param extendedDataEntity
     */
    private void validateSameDimPlan(ExtendedDataEntity extendedDataEntity) {
        // Two keys are built for each row and put into one shared set: the dimension values with
        // currency and bizentity, then, for a row with sub-entry rows, the currency with the
        // sub-entry values. The first repeated key adds one message and break ends the row scan,
        // so a bill gets at most one duplicate message.
        DynamicObject planEdit = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entry = planEdit.getDynamicObjectCollection("entryentity");
        // The bill id string is used as the separator between joined values.
        String splitStr = planEdit.getString("id");
        Set<String> rowKeySet = new HashSet<>(entry.size());
        String[] entryPropArr = PlanEditHelper.ENTRY_PROP.split(",");
        for (DynamicObject row : entry) {
            // 无核算维
            StringJoiner firstSj = new StringJoiner(splitStr);
            for (String prop : entryPropArr) {
                // A null and an empty value both become the empty string, so they compare as equal
                // across rows.
                String propVal = Optional.ofNullable(row.getString(prop)).filter(EmptyUtil::isNoEmpty).orElse("");
                firstSj.add(propVal);
            }
            // Two rows with equal dim_1 to dim_12, currency and bizentity produce the same joined
            // string, so Set.add returns false on the second.
            if (!rowKeySet.add(firstSj.toString())) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString(
                        		"存在编制对象、币种、编制列完全相同的计划数据，请检查。",
                        		"PlanEditSubmitValidator_2",
                        		"tmc-ifp-business", new Object[0]));
                break;
            }

            // 币种+核算维百分百相同的
            StringJoiner sj = new StringJoiner(splitStr);
            sj.add(row.getString("ecurrency.id"));
            // 核算单元
            DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentryentity");
            // 按照核算维的subdimtype自然排序
            List<DynamicObject> subRowList = subEntry.stream()
                    .sorted(Comparator.comparing(r -> r.getString("subdimtype")))
                    .collect(Collectors.toList());
            for (DynamicObject subRow : subRowList) {
                String subFieldVal = subRow.getString("subfieldval");
                sj.add(EmptyUtil.isNoEmpty(subFieldVal) ? subFieldVal : "");
            }
            if (!subRowList.isEmpty() && !rowKeySet.add(sj.toString())) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString(
                        		"存在编制对象、币种、编制列完全相同的计划数据，请检查。",
                        		"PlanEditSubmitValidator_2",
                        		"tmc-ifp-business", new Object[0]));
                break;
            }

        }
    }
}
