/*
 * Runs on save or submit of a plan edit bill and rejects it when PlanSumHelper.isAmtBiggerThanMax
 * reports an entry amount above its limit. The amount column list comes from
 * PlanSumHelper.getPlanEditAmtProps for both the selector and the check, so the columns loaded and
 * the columns tested come from one place.
 */
package kd.tmc.ifp.business.validator.planedit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifp.business.helper.PlanSumHelper;

/**
 * 计划编制单提交/保存校验器
 */
public class PlanEditSaveOrSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // 计划编制单分录
        selector.add("entryentity");
        // 编制列金额字段
        selector.addAll(PlanSumHelper.getPlanEditAmtProps());
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject editBill = extData.getDataEntity();
            // 分录金额最大值校验
            if (PlanSumHelper.isAmtBiggerThanMax(editBill, PlanSumHelper.getPlanEditAmtProps())) {
                // One message per bill, however many columns or rows are too large, because the
                // helper returns a single boolean.
                this.addErrorMessage(extData,
                        ResManager.loadKDString(
                        		"录入的金额值过大，请检查。",
                        		"PlanEditSaveOrSubmitValidator_1",
                        		"tmc-ifp-business", new Object[0]));
            }
        }
    }

}
