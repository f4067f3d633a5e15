/*
 * Restores discarded plan edit bills to EDITING business status and SAVE bill status and saves
 * them. It then calls PlanSumHelper.writeBackPlanSumOrgNum with false, the reverse of the discard
 * service's call with true.
 */
package kd.tmc.ifp.business.opservice.planedit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.ifp.business.helper.PlanSumHelper;
import kd.tmc.ifp.common.enums.EditStatusEnum;

public class PlanEditUnDiscardService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // process writes only the two status fields; the other selected fields are loaded but not
        // read here.
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("billstatus");
        selector.add("parentorg");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("company");
        selector.add("thisenddate");
        selector.add("plantpl");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject planEdit : dataEntities) {
            planEdit.set("bizstatus", EditStatusEnum.EDITING.getValue());
            planEdit.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
        // Saving comes first, so the stored statuses are already updated when the summary
        // write-back runs.
        SaveServiceHelper.save(dataEntities);
        PlanSumHelper.writeBackPlanSumOrgNum(dataEntities, false);
    }
}
