/*
 * Rejects saving or submitting a plan summary bill when PlanSumHelper.isAmtBiggerThanMax reports
 * an amount above its limit. getSelector loads the entry and the amount fields from
 * PlanSumHelper.getPlanSumAmtProps, the same list the check receives, so the loaded fields and the
 * checked fields come from one source. Each bill gets at most one error, however many amounts are
 * too large.
 */
package kd.tmc.ifp.business.validator.plansum;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifp.business.helper.PlanSumHelper;

/**
 * 计划汇总单保存或提交校验
 * @文件名称 PlanSumSaveOrSubmitValidator.java
 */

public class PlanSumSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entryentity");
        selector.addAll(PlanSumHelper.getPlanSumAmtProps());
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extData : dataEntity) {

            DynamicObject planSum = extData.getDataEntity();
            boolean isBigger = PlanSumHelper.isAmtBiggerThanMax(planSum, PlanSumHelper.getPlanSumAmtProps());
            if (isBigger) {
                addErrorMessage(extData,ResManager.loadKDString("录入的金额值过大，请检查。", "PlanEditSaveOrSubmitValidator_1", "tmc-ifp-business"));
            }
        }
    }

}
