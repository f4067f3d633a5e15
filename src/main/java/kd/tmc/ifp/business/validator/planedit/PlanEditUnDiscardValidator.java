/*
 * Checks a plan edit bill before un-discard. Only a bill whose business status is noplan may go
 * through, and the messages call this cancelling a zero declaration. Like the un-audit checks, it
 * also requires any found summary bill to be in saved status and no next-period plan edit bill to
 * exist. All three checks run and record errors, so one bill can collect several messages.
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
import kd.tmc.ifp.common.helper.PlanEditCommonHelper;

/**
* 计划编制单-反废弃
*/
public class PlanEditUnDiscardValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("parentorg");
        selector.add("plantpl");
        selector.add("thisenddate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject planEdit = extendedDataEntity.getDataEntity();
            // 只有零申报才能反废弃
            String bizStatus = planEdit.getString("bizstatus");
            // Any business status other than noplan is rejected, which reverses the rule in
            // PlanEditUnAuditValidator.
            if (!EditStatusEnum.isNoplan(bizStatus)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString(
                        		"业务状态不为零申报，不允许取消零申报，请检查。",
                                "PlanEditUnAbandonValidator_1", "tmc-ifp-business",
                                new Object[0]));
            }

            // 编制单对应的汇总单不存在已提交的数据
            DynamicObject sumPlan = PlanEditCommonHelper.getSumPlanByPlanEdit(planEdit);
            // A null result means no summary bill was found, and only then is the status check
            // skipped.
            if (null != sumPlan) {
                String sumStatus = sumPlan.getString("billstatus");
                if (!BillStatusEnum.isSave(sumStatus)) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString(
                            		"上级汇总组织汇总编报处理单已提交，不允许取消零申报。",
                            		"PlanEditUnAbandonValidator_2", "tmc-ifp-business",
                                    new Object[0]));
                }
            }

            // 存在下期计划编制单，原计划编制单不能反废弃
            if (PlanSumHelper.isExistsNextPeriod(planEdit)) {
                // This message is added even when the earlier checks already failed, because
                // nothing here stops after the first error.
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString(
                        		"操作失败，已有下期计划编制单，该计划编制单不能取消零申报。",
                                "PlanEditUnAbandonValidator_3", "tmc-ifp-business",
                                new Object[0]));
            }

        }
    }
}
