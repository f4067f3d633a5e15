/*
 * Checks a plan summary bill before submission: every subordinate org must have reported, and the
 * rows must still match their source bills. A bill with undonum of at least one fails outright,
 * and a bill with no entry rows passes. Otherwise the count of distinct source numbers must equal
 * donenum plus noneednum. When the counts agree and the operation did not come from the edit page,
 * each source bill is reloaded by form. Each summary row's dimensions, currency, business entity
 * and amount are compared with its source row, and every source row must be referenced by some
 * summary row.
 */
package kd.tmc.ifp.business.validator.plansum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 计划汇总单提交校验
 * @文件名称 PlanSumSubmitValidator.java
 */

public class PlanSumSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * This one list drives both the selector and the field-by-field comparison, and the currency
     * and business entity ids are compared as strings.
     */
    private static final String ENTRY_PROP = "dim_1,dim_2,dim_3,dim_4,dim_5,dim_6,dim_7,dim_8,dim_9,dim_10,dim_11,dim_12,ecurrency.id,bizentity.id";

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("company");
        selector.add("plantpl");
        selector.add("undonum");
        selector.add("donenum");
        selector.add("noneednum");
        selector.add("entryentity");
        selector.add("srcform");
        selector.add("srcno");
        selector.add("srcbillid");
        selector.add("srcentryid");
        selector.add("amt_1");
        selector.addAll(Arrays.asList(ENTRY_PROP.split(",")));
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // The option variables are read once for the batch; the from_edit_page key later skips the
        // source comparison.
        Map<String, String> opMap = this.getOption().getVariables();

        for (ExtendedDataEntity extData : dataEntity) {

            DynamicObject planSum = extData.getDataEntity();

            if (planSum.getInt("undonum") >= 1) {
                // 存在还未上报的下级组织
                addErrorMessage(extData, ResManager.loadKDString("此汇总组织存在还未上报的下级组织，请检查。", "PlanSumSubmitValidator_1", "tmc-ifp-business"));
            } else {

                DynamicObjectCollection entry = planSum.getDynamicObjectCollection("entryentity");
                if (EmptyUtil.isEmpty(entry)) {
                    continue;
                }

                // 来源单号的数量应等于已上报与无需上报的数量之和
                Set<String> srcNoSet = entry.stream().map(r -> r.getString("srcno")).collect(Collectors.toSet());
                int doneNum = planSum.getInt("donenum");
                int noNeedNum = planSum.getInt("noneednum");
                // Rows sharing a source number count once; for example, sources {A,B,C} pass with
                // donenum 2 and noneednum 1, but fail with donenum 3 and noneednum 1.
                if (srcNoSet.size() != (doneNum + noNeedNum)) {
                    addErrorMessage(extData, ResManager.loadKDString("来源单的数据已发生变化，请打开此单据在详情界面保存或提交。", "PlanSumSubmitValidator_3", "tmc-ifp-business"));
                } else {
                    // 数量一致时，再逐行校验来源单据
                    this.validateWhenClickFromList(extData, planSum, opMap);
                }
            }
        }

    }

    private void validateWhenClickFromList(ExtendedDataEntity extData, DynamicObject planSum, Map<String, String> opMap) {

        DynamicObjectCollection entry = planSum.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(entry)) {
            addErrorMessage(extData, ResManager.loadKDString("分录数据不能为空，请检查。", "PlanSumSubmitValidator_2", "tmc-ifp-business"));
            return;
        }

        // 从详情界面发起的操作不再校验来源单据
        if (opMap.containsKey("from_edit_page")) {
            return;
        }
        // Source bill ids are grouped by their form, so each source entity type is loaded with one
        // call.
        Map<String, Set<Long>> srcBillsMap = entry.stream()
                .collect(Collectors.groupingBy(r -> r.getString("srcform"), Collectors.mapping(r -> r.getLong("srcbillid"), Collectors.toSet())));
        List<DynamicObject> billList = new ArrayList<>(entry.size());
        for (Map.Entry<String, Set<Long>> mapEntry : srcBillsMap.entrySet()) {
            DynamicObject[] bizBills = TmcDataServiceHelper.load(mapEntry.getValue().toArray(), MetadataServiceHelper.getDataEntityType(mapEntry.getKey()));
            billList.addAll(Arrays.asList(bizBills));
        }

        // 业务单据数据映射，格式：单据ID_分录ID  --> 行数据
        Map<String, DynamicObject> bizMap = new HashMap<>(billList.size());
        // Collects every row id of every loaded source bill, so it can be checked later that none
        // was left out of the summary.
        Set<Long> srcEntryIdSet = new HashSet<>(billList.size());
        for (DynamicObject bizBill : billList) {
            Object bizPkId = bizBill.getPkValue();
            DynamicObjectCollection bizEntry = bizBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject srcRow : bizEntry) {
                long srcEntryId = srcRow.getLong("id");
                srcEntryIdSet.add(srcEntryId);
                // Keys take the form billId_entryId, for example bill 100 row 7 gives 100_7,
                // matching the key built for each summary row below.
                bizMap.put(bizPkId + "_" + srcEntryId, srcRow);
            }
        }

        // 汇总单中引用的来源分录ID
        Set<Long> curEntryIdSet = new HashSet<>(entry.size());

        // 逐行校验来源分录与汇总单分录是否一致
        boolean isPass = true;
        rowLoop:
        for (DynamicObject currRow : entry) {

            // Rows are recorded only until the loop breaks, so the coverage check runs only when
            // every row passed.
            curEntryIdSet.add(currRow.getLong("srcentryid"));

            String mapKey = currRow.getLong("srcbillid") + "_" + currRow.getLong("srcentryid");
            DynamicObject srcRow = bizMap.get(mapKey);
            // No match means the source bill or its row no longer exists, and checking stops at
            // the first such row.
            if (EmptyUtil.isEmpty(srcRow)) {
                // 存在单据ID或分录ID的匹配Key组合不在集合中，则跳出即可
                isPass = false;
                break;
            }

            // 逐个比较维度、币别及业务实体
            String[] propArr = ENTRY_PROP.split(",");
            for (String prop : propArr) {
                // A null value becomes an empty string, so null and empty count as equal.
                String bizVal = Optional.ofNullable(srcRow.getString(prop)).orElse("");
                String curRowVal = Optional.ofNullable(currRow.getString(prop)).orElse("");
                if (!bizVal.equals(curRowVal)) {
                    isPass = false;
                    break rowLoop;
                }
            }

            // 维度校验通过，才校验金额
            String amtProp = "amt_1";
            String srcForm = currRow.getString("srcform");
            // When the source is itself a summary bill, its audited amount is compared instead of
            // its entered amount.
            if ("ifp_plansum".equals(srcForm)) {
                amtProp = "auditamt_1";
            }

            // 判断来源单的金额与当前行金额是否一致
            BigDecimal bizAmt = Optional.ofNullable(srcRow.getBigDecimal(amtProp)).orElse(BigDecimal.ZERO);
            BigDecimal currRowAmt = Optional.ofNullable(currRow.getBigDecimal("amt_1")).orElse(BigDecimal.ZERO);
            if (bizAmt.compareTo(currRowAmt) != 0) {
                isPass = false;
                break;
            }
        }

        // 校验是否发生变化
        if (!isPass) {
            addErrorMessage(extData, ResManager.loadKDString("来源单的数据已发生变化，请打开此单据在详情界面保存或提交。", "PlanSumSubmitValidator_3", "tmc-ifp-business"));
        }

        // 来源单存在未被汇总单引用的分录
        if (isPass && !curEntryIdSet.containsAll(srcEntryIdSet)) {
            addErrorMessage(extData, ResManager.loadKDString("来源单的数据已发生变化，请打开此单据在详情界面保存或提交。", "PlanSumSubmitValidator_3", "tmc-ifp-business"));
        }
    }
}
