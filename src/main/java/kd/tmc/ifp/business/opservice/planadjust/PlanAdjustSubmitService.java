/*
 * Runs the submit operation of plan adjustment bills through PlanEditHelper. beforeProcess and
 * process both receive the same dbMap, so whatever beforeProcess puts there is visible to process
 * on this service instance.
 */
package kd.tmc.ifp.business.opservice.planadjust;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifp.business.helper.PlanEditHelper;

/**
 * @description 预算调整提交
 */
public class PlanAdjustSubmitService extends AbstractTmcBizOppService {

    private Map<Long, Long> dbMap  = new HashMap<>(16);

    @Override
    public List<String> getSelector() {
        // Extends the inherited selector with planeditid, the link to the plan edit bill.
        List<String> selector = super.getSelector();
        selector.add("planeditid");
        return selector;
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        PlanEditHelper.dealAdjustBillBeforeProcess(dataEntities, dbMap);

    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        PlanEditHelper.dealAdjustBillProcess(dataEntities, dbMap);
    }


}
