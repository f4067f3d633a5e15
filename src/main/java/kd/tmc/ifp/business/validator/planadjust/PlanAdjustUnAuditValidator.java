/*
 * Checks plan adjustments before unaudit. An adjustment is rejected if its bizdate is earlier than
 * the date PlanEditHelper.getDbPlanEditMaxAuditAdjust gives for its plan edit. It is also rejected
 * if an earlier entity in the same batch shares its plan edit.
 */
package kd.tmc.ifp.business.validator.planadjust;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.business.helper.PlanEditHelper;

public class PlanAdjustUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("planeditid");
        selector.add("plantpl");
        selector.add("bizdate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        //反审核时不能存在其他调整日期更大的计划调整单。
        Map<Long, Date> dateMap = PlanEditHelper.getDbPlanEditMaxAuditAdjust(dataEntity);
        Set<Long> planEditSet = new HashSet<>(dataEntity.length);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject planAdjust = extData.getDataEntity();
            long planEditId = planAdjust.getLong("planeditid");
            // There is no zero check here: an adjustment with planeditid 0 is looked up under key
            // 0 and also enters the duplicate set, so two such entities make the second fail.
            Date dbMaxAdjustDate = dateMap.get(planEditId);
            // before is strict, so an equal date passes.
            if(EmptyUtil.isNoEmpty(dbMaxAdjustDate) && planAdjust.getDate("bizdate").before(dbMaxAdjustDate)) {
                this.addErrorMessage(extData, ResManager.loadKDString("存在调整日期更大的计划调整单，请检查。", "PlanAdjustSaveValidator_0", "tmc-ifp-business", new Object[0]));
            }
            if(!planEditSet.add(planEditId)) {
                this.addErrorMessage(extData, ResManager.loadKDString("计划编制单已被调整，请检查或重新反审核。", "PlanAdjustUnAuditValidator_1", "tmc-ifp-business", new Object[0]));
            }
        }
    }
}
