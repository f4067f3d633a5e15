/*
 * Blocks un-audit of a plan summary bill while other records still depend on it. For each bill,
 * validate first checks the parent organization. With a parent, the bill fails if it has already
 * been summarized upward; otherwise the parent's summary bill for the same template and end date
 * must still be in save state. Without a parent, the bill fails if any plan adjustment bill
 * references its entries. Every bill not already rejected as summarized then fails if
 * PlanSumHelper reports a next-period summary.
 */
package kd.tmc.ifp.business.validator.plansum;

import java.util.List;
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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.business.helper.PlanSumHelper;
import kd.tmc.ifp.common.enums.SumStatusEnum;

/**
 * @description 计划汇总编报处理单--反审核操作校验器
 */
public class PlanSumUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the fields that validate and its helpers read, so they are loaded with each bill.
        List<String> selector = super.getSelector();
        selector.add("parentorg");
        selector.add("bizstatus");
        selector.add("entryentity");
        selector.add("planeditid");
        selector.add("thisenddate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject planSum = extData.getDataEntity();
            DynamicObject parentOrg = planSum.getDynamicObject("parentorg");
            // 有上级组织时：本单已被汇总则拦截，否则校验上级组织的汇总编报处理单状态
            if(EmptyUtil.isNoEmpty(parentOrg)){
                if(SumStatusEnum.isSumed(planSum.getString("bizstatus"))){
                    this.addErrorMessage(extData, ResManager.loadKDString("操作失败，请先反审核上级汇总组织的汇总编报处理单。", "PlanSumUnAuditValidator_1", "tmc-ifp-business", new Object[0]));
                    // The continue skips both the parent bill query and the next-period check, so
                    // an already summarized bill gets only this one message.
                    continue;
                }
                this.validateUpperBillStatus(extData, planSum, parentOrg);
            }else{
                // 无上级组织时校验是否存在计划调整单
                validateIsExistsAdjustBills(extData, planSum);
            }
            // This check runs after either branch, so one bill can collect two messages, for
            // example an adjustment-bill error plus this one.
            if(PlanSumHelper.isExistsNextPeriod(planSum)){
                this.addErrorMessage(extData, ResManager.loadKDString("操作失败，已有下期计划汇总，该汇总编报处理单不能反审核。", "PlanSumUnAuditValidator_4", "tmc-ifp-business", new Object[0]));
            }
        }
    }

    /**
     * 上级组织的汇总编报处理单不是暂存状态时候不允许反审核
     */
    private void validateUpperBillStatus(ExtendedDataEntity extData,DynamicObject planSum,DynamicObject parentOrg) {
        //查询所属上级组织的汇总编报处理单
        QFilter qFilter = new QFilter("company", "=", parentOrg.getPkValue());
        // The parent's bill is matched on the parent company, the same plan template id and the
        // same period end date.
        qFilter.and(new QFilter("plantpl", "=", planSum.getLong("plantpl.id")));
        qFilter.and("thisenddate", "=", planSum.getDate("thisenddate"));
        DynamicObject upperDyn = QueryServiceHelper.queryOne("ifp_plansum", "billstatus", new QFilter[]{qFilter});
        // Finding no parent bill counts as passing; only an existing parent bill whose billstatus
        // is not save blocks the un-audit.
        if (EmptyUtil.isNoEmpty(upperDyn) && !BillStatusEnum.isSave(upperDyn.getString("billstatus"))) {
            this.addErrorMessage(extData, ResManager.loadKDString("操作失败，上级汇总组织的汇总编报处理单已是非暂存状态，请检查。", "PlanSumUnAuditValidator_3", "tmc-ifp-business", new Object[0]));
        }
    }

    /**
     * 查询是否存在计划调整单，存在则进行拦截
     */
    private void validateIsExistsAdjustBills(ExtendedDataEntity extData,DynamicObject planSum){
        DynamicObjectCollection entry = planSum.getDynamicObjectCollection("entryentity");
        // A bill with no entries has no plan edit ids to look up, so it passes and no empty
        // in-filter is built.
        if(EmptyUtil.isEmpty(entry)){
            return;
        }
        List<Long> planEditIds = entry.stream().map(r -> r.getLong("planeditid")).collect(Collectors.toList());
        // 是否存在调整单
        QFilter qFilter = new QFilter("planeditid", "in", planEditIds);
        DynamicObjectCollection adjustBills = QueryServiceHelper.query("ifp_planadjust", "id,billno", new QFilter[]{qFilter});
        if(EmptyUtil.isEmpty(adjustBills)){
            return;
        }
        // All matching bill numbers go into one message, joined with commas: adjustments A and B
        // give "A,B" in the %1$s slot.
        List<String> adjustNumbers =  adjustBills.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        // 存在调整单则进行拦截
        this.addErrorMessage(extData, ResManager.loadKDString("操作失败，存在计划调整单“%1$s”，请先删除计划调整单。", "PlanSumUnAuditValidator_2", "tmc-ifp-business", new Object[]{String.join(",", adjustNumbers)}));
    }
}
