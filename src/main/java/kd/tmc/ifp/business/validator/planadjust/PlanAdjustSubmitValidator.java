/*
 * Checks plan adjustments on submit: each must reference a plan edit, and its bizdate must not
 * precede the date PlanEditHelper returns for that plan edit. No two entities in the batch may
 * reference the same plan edit. The message from PlanEditHelper.getEntryMustInputValidMsg is
 * reported when it is not empty.
 */
package kd.tmc.ifp.business.validator.planadjust;

import java.util.Arrays;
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

public class PlanAdjustSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("company");
        selector.add("plantpl");
        selector.add("planeditid");
        selector.add("bizdate");
        // Twelve dim fields plus the currency and bizentity ids are requested alongside the header
        // fields.
        String[] entryPropArr = PlanEditHelper.ENTRY_PROP.split(",");
        selector.addAll(Arrays.asList(entryPropArr));
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        //最大调整日期Map
        Map<Long, Date> dbAdjustMap = PlanEditHelper.getDbPlanEditMaxAdjustDateMap(dataEntity);
        Set<Long> planEditSet = new HashSet<>(dataEntity.length);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject planAdjust = extData.getDataEntity();
            long planEditId = planAdjust.getLong("planeditid");
            // A zero id means no plan edit was chosen; continue skips the remaining checks, so the
            // entity gets only this one error.
            if(planEditId == 0L) {
                this.addErrorMessage(extData, ResManager.loadKDString("计划编制单据为空，请检查。", "PlanAdjustSaveValidator_1", "tmc-ifp-business", new Object[0]));
                continue;
            }
            Date dbMaxAdjustDate = dbAdjustMap.get(planEditId);
            if(EmptyUtil.isNoEmpty(dbMaxAdjustDate) && planAdjust.getDate("bizdate").before(dbMaxAdjustDate)) {
                this.addErrorMessage(extData, ResManager.loadKDString("存在调整日期更大的计划调整单，请检查。", "PlanAdjustSaveValidator_0", "tmc-ifp-business", new Object[0]));
            }
            // add returns false for a repeat, so with three entities on plan edit 7, the first
            // passes and the second and third each get this error.
            if(!planEditSet.add(planEditId)) {
                this.addErrorMessage(extData, ResManager.loadKDString("计划编制单已被调整，请检查或重新提交。", "PlanAdjustSaveValidator_2", "tmc-ifp-business", new Object[0]));
            }
            //检验当前选择的数据行，维度必填是否已经填入
            String validMsg = PlanEditHelper.getEntryMustInputValidMsg(planAdjust);
            if(EmptyUtil.isNoEmpty(validMsg)) {
                this.addErrorMessage(extData, validMsg);
            }
        }
    }
}
