/*
 * Blocks auditing a plan adjustment whose bizdate is earlier than the date PlanEditHelper returns
 * for its planeditid; all dates for the batch come from one call before each entity is checked.
 */
package kd.tmc.ifp.business.validator.planadjust;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.business.helper.PlanEditHelper;

public class PlanAdjustAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("planeditid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Keyed by planeditid; an id missing from the map yields null, and that entity passes.
        Map<Long, Date> dbAdjustMap = PlanEditHelper.getDbPlanEditMaxAdjustDateMap(dataEntity);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject planAdjust = extData.getDataEntity();
            Date dbMaxAdjustDate = dbAdjustMap.get(planAdjust.getLong("planeditid"));
            // before is strict, so a bizdate equal to the stored date is accepted.
            if(EmptyUtil.isNoEmpty(dbMaxAdjustDate) && planAdjust.getDate("bizdate").before(dbMaxAdjustDate)) {
                this.addErrorMessage(extData, ResManager.loadKDString("存在调整日期更大的计划调整单，请检查。", "PlanAdjustSaveValidator_0", "tmc-ifp-business", new Object[0]));
            }
        }
    }
}
