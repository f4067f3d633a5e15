/*
 * Decides whether a plan template may generate plan edit bills for the next period. For each
 * template it fetches the current period's edit bills through PlanEditHelper, and with none there
 * is nothing to check. Otherwise it compares the orgs in the template's edit org set that are
 * enabled and not sum-only against the companies that already have a bill. If every such org is
 * covered, the period counts as generated and validateDoingBills checks the bills' states. If some
 * orgs are missing, generation would add them, so it fails only when a submitted summary bill
 * exists for their parent orgs, or for those missing orgs that summarise while editing.
 */
package kd.tmc.ifp.business.validator.planedittpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.business.helper.PlanEditHelper;
import kd.tmc.ifp.common.enums.EditStatusEnum;
import kd.tmc.ifp.common.enums.GatherControlEnum;
import kd.tmc.ifp.common.enums.PlanEditAdjustStatusEnum;

/**
 * 计划模板-生成计划编制校验器
 * @文件名称 PlanTplGenPlanEditValidator.java
 */

public class PlanTplGenPlanEditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("editorgset");
        selector.add("effectdate");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("plancycle");
        selector.add("isroll");
        selector.add("rollnum");
        selector.add("currency");
        selector.add("difdays");
        selector.add("status");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject planTpl = extData.getDataEntity();
            // 查询当期编制单
            DynamicObjectCollection editBills = PlanEditHelper.getCurrentPeriodPlanEditBills(planTpl);

            this.validateEditBill(extData, editBills);
        }

    }

    // 校验编制单
    private void validateEditBill(ExtendedDataEntity extData, DynamicObjectCollection editBills) {

        // 当期无编制单则无需校验
        if (EmptyUtil.isEmpty(editBills)) {
            return;
        }

        // 找出已启用、非仅汇总，但当期还没有编制单的组织
        Set<Long> dbEditIdSet = editBills.stream().map(r -> r.getLong("company")).collect(Collectors.toSet());
        // editorgset is in the selector so this id is loaded; the org set tree itself is then read
        // from cache.
        long orgSetId = extData.getDataEntity().getLong("editorgset.id");
        DynamicObject orgSetDyn = TmcDataServiceHelper.loadSingleFromCache(orgSetId, "ifp_editorgset");
        DynamicObjectCollection entry = orgSetDyn.getDynamicObjectCollection("treeentry");
        Set<Long> orgEditIdSet = entry.stream().filter(r -> r.getBoolean("eisenable"))
                .filter(r -> !GatherControlEnum.isSumOnly(r.getString("egathercontrol")))
                .map(r -> r.getLong("eorg.id"))
                .collect(Collectors.toSet());

        // After the removal, only orgs that should have a bill but lack one remain; for example,
        // enabled orgs {1,2,3} with bills for {1,2} leave {3}.
        orgEditIdSet.removeAll(dbEditIdSet);

        if (EmptyUtil.isEmpty(orgEditIdSet)) {
            this.validateDoingBills(extData, editBills);
        } else {

            // 校验这些组织的上级组织，或编制汇总的自身组织，是否存在已提交的汇总单
            Set<Long> pidSet = entry.stream()
                    .filter(r -> orgEditIdSet.contains(r.getLong("eorg.id")))
                    .map(r -> r.getLong("pid"))
                    .collect(Collectors.toSet());

            // A row's pid refers to the id of another row in the same tree entry, so parents are
            // found by matching row ids, not org ids; for example, missing org 3 on a row with pid
            // 10, where row 10 holds org 1, puts org 1 in the set.
            Set<Long> parentOrgSet = entry.stream()
                    .filter(r -> pidSet.contains(r.getLong("id")))
                    .map(r -> r.getLong("eorg.id"))
                    .collect(Collectors.toSet());

            Set<Long> sumEditSet = entry.stream()
                    .filter(r -> orgEditIdSet.contains(r.getLong("eorg.id")))
                    .filter(r -> r.getBoolean("eisgather") && GatherControlEnum.isEditSum(r.getString("egathercontrol")))
                    .map(r -> r.getLong("eorg.id"))
                    .collect(Collectors.toSet());

            // Together, these are the companies whose submitted summary bills would be overwritten
            // by generation, so any of them blocks it.
            parentOrgSet.addAll(sumEditSet);
            QFilter qFilter = new QFilter("plantpl", "=", extData.getDataEntity().getPkValue());
            qFilter.and(new QFilter("company", "in", parentOrgSet));
            qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
            DynamicObjectCollection planSumBills = QueryServiceHelper.query("ifp_plansum", "billno", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(planSumBills)) {
                List<String> sumBillNos = planSumBills.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
                // Every offending bill number goes into one message, joined with commas.
                addErrorMessage(extData, ResManager.loadKDString("操作失败，汇总编报处理单“%1$s”的单据状态应为“暂存”。", "PlanTplGenPlanEditValidator_4", "tmc-ifp-business", String.join(",", sumBillNos)));
            }
        }
    }

    // 校验运行中单据
    private void validateDoingBills(ExtendedDataEntity extData, DynamicObjectCollection editBills) {

        // The first bill that is not audited is reported once and stops the loop, and the state
        // checks below run only when every bill is audited.
        boolean isPassBillStatusValidate = true;// 是否单据状态校验通过
        Set<String> bizStateSet = new HashSet<>(8);// 业务状态集合
        Set<String> adjustStateSet = new HashSet<>(8);// 调整状态集合

        for (DynamicObject editBill : editBills) {

            // 存在非已审核的编制单，视为当期计划已生成
            if (!BillStatusEnum.isAudit(editBill.getString("billstatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("已有当期计划数据，请勿重复执行“生成计划单据”。", "PlanTplGenPlanEditValidator_1", "tmc-ifp-business"));
                isPassBillStatusValidate = false;
                break;
            }

            // States are gathered across all bills, so a single editing, summing or adjusting bill
            // is enough to block generation.
            bizStateSet.add(editBill.getString("bizstatus"));
            adjustStateSet.add(editBill.getString("adjuststatus"));
        }

        if (isPassBillStatusValidate) {

            // 存在编制中、汇总中业务状态，则不能生成下期数据
            if (bizStateSet.contains(EditStatusEnum.EDITING.getValue()) || bizStateSet.contains(EditStatusEnum.SUMING.getValue())) {
                // Both state checks can fail together, adding two separate messages.
                addErrorMessage(extData, ResManager.loadKDString("当期计划还未处理完成，不能生成下期计划。", "PlanTplGenPlanEditValidator_2", "tmc-ifp-business"));
            }

            // 存在调整中状态，则不能生成下期数据
            if (adjustStateSet.contains(PlanEditAdjustStatusEnum.INGADJUST.getValue())) {
                addErrorMessage(extData, ResManager.loadKDString("当期计划存在未完成的计划调整单，不能生成下期计划。", "PlanTplGenPlanEditValidator_3", "tmc-ifp-business"));
            }
        }
    }
}
