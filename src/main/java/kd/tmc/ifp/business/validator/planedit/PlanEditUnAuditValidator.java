/*
 * Checks a plan edit bill before un-audit, with four independent checks that each record an error
 * rather than throw. The bill must have no adjustment. The summary bill that PlanEditCommonHelper
 * finds for it, if any, must still be in saved status. The bill must not be a zero declaration.
 * PlanSumHelper must report no next-period plan edit bill. getSelector adds the header fields read
 * here to the base selector.
 */
package kd.tmc.ifp.business.validator.planedit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.ifp.business.helper.PlanSumHelper;
import kd.tmc.ifp.common.enums.EditStatusEnum;
import kd.tmc.ifp.common.enums.PlanEditAdjustStatusEnum;
import kd.tmc.ifp.common.helper.PlanEditCommonHelper;

/**
* 计划编制单-反审核
*/
public class PlanEditUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("adjuststatus");
        selector.add("parentorg");
        selector.add("thisenddate");
        selector.add("plantpl");
        return selector;
    }

    /**
     * All four checks run for every bill, so one bill can collect several messages in one pass.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject planEdit = extendedDataEntity.getDataEntity();

            // 0）校验调整状态
            String adjustStatus = planEdit.getString("adjuststatus");
            if (!PlanEditAdjustStatusEnum.isNoAdjust(adjustStatus)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString(
                        		"计划未调整的编制单才允许反审核。",
                                "PlanEditUnAuditValidator_1", "tmc-ifp-business",
                                new Object[0]));
            }

            // 1）校验编制单对应的汇总单不存在已提交的数据
            DynamicObject sumPlan = PlanEditCommonHelper.getSumPlanByPlanEdit(planEdit);
            // When no summary bill is found, the summary status check is skipped and does not
            // block un-audit.
            if (null != sumPlan) {
                String sumStatus = sumPlan.getString("billstatus");
                // Any summary status other than saved blocks un-audit.
                if (!BillStatusEnum.isSave(sumStatus)) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString(
                            		"上级汇总组织汇总编报处理单已提交，不允许反审核。",
                            		"PlanEditUnAuditValidator_2", "tmc-ifp-business",
                                    new Object[0]));
                }
            }

            // 2）零申报不允许反审核
            String bizStatus = planEdit.getString("bizstatus");
            // Here a noplan business status blocks the operation. PlanEditUnDiscardValidator uses
            // the opposite rule and requires it.
            if (EditStatusEnum.isNoplan(bizStatus)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString(
                        		"零申报单据不允许反审核。",
                                "PlanEditUnAuditValidator_3", "tmc-ifp-business",
                                new Object[0]));
            }

            // 3）存在下期计划编制单，原计划编制单不能反审核
            if (PlanSumHelper.isExistsNextPeriod(planEdit)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString(
                        		"操作失败，已有下期计划编制单，该计划编制单不能反审核。",
                                "PlanEditUnAuditValidator_4", "tmc-ifp-business",
                                new Object[0]));
            }

        }
    }
}
