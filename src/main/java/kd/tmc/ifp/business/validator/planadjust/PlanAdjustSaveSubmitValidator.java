/*
 * Rejects saving or submitting a plan adjustment while another unaudited adjustment for the same
 * plan edit already exists. One query collects, for all planeditid values in the batch, the
 * adjustments whose ids are not in the batch and whose billstatus is not audited. Each entity is
 * then flagged when its planeditid appears among those rows.
 */
package kd.tmc.ifp.business.validator.planadjust;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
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

public class PlanAdjustSaveSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("planeditid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Values that EmptyUtil deems empty are dropped from the in-list.
        Object[] planEditIds = Arrays.stream(dataEntity).map(r -> r.getDataEntity())
                .map(r -> r.getLong("planeditid"))
                .filter(EmptyUtil::isNoEmpty).toArray();
        Object[] currentAdjustIds = Arrays.stream(dataEntity).map(r -> r.getDataEntity())
                .map(r -> r.getLong("id")).toArray();
        QFilter qFilter = new QFilter("planeditid", "in", planEditIds);
        // Excluding the batch's own ids keeps an adjustment that is being saved again from
        // counting as its own in-transit rival.
        qFilter.and("id", "not in", currentAdjustIds);
        qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection dbAdjustCols = QueryServiceHelper.query("ifp_planadjust", "id,billno,planeditid", new QFilter[]{qFilter}, "");
        if(EmptyUtil.isEmpty(dbAdjustCols)) {
            return;
        }
        // Only whether a planeditid has any match matters, so when several rows share one, the
        // merge keeps the later billno instead of throwing on the duplicate key.
        Map<Long, String> dbMap = dbAdjustCols.stream().collect(Collectors.toMap(r -> r.getLong("planeditid"), r -> r.getString("billno"), (r1, r2) -> r2));
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject planAdjust = extData.getDataEntity();
            String dbBillNo = dbMap.get(planAdjust.getLong("planeditid"));
            if(!EmptyUtil.isEmpty(dbBillNo)){
                this.addErrorMessage(extData, ResManager.loadKDString("已经存在在途的计划调整单，请检查。",
                        "PlanAdjustSaveSubmitValidator_1", "tmc-ifp-business", new Object[0]));
            }
        }
    }
}
