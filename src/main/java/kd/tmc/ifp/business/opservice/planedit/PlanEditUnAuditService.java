/*
 * Reverses an audit by returning every plan edit bill to EDITING business status. It then calls
 * PlanSumHelper.writeBackPlanSumUnDoOrgsNum with false, the same helper the audit service calls
 * with true. Unlike the discard services, it does not save the bills itself.
 */
package kd.tmc.ifp.business.opservice.planedit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifp.business.helper.PlanSumHelper;
import kd.tmc.ifp.common.enums.EditStatusEnum;

public class PlanEditUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("parentorg");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("company");
        selector.add("plantpl");
        selector.add("thisenddate");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject planEdit : dataEntities) {
            planEdit.set("bizstatus", EditStatusEnum.EDITING.getValue());
        }
        // Called only after every status in the batch has been set.
        PlanSumHelper.writeBackPlanSumUnDoOrgsNum(dataEntities, false);
    }
}
