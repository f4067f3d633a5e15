/*
 * Undoes a plan summary audit. Each bill goes back to SUMING whatever its parent org, and the same
 * three helpers as on audit run with false to update lower-org bills, the higher-org summary and
 * the edit plan data in the reverse direction.
 */
package kd.tmc.ifp.business.opservice.plansum;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifp.business.helper.PlanSumHelper;
import kd.tmc.ifp.common.enums.SumStatusEnum;

public class PlanSumUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Unlike the audit service, this selector loads neither the per-period audit amounts nor
        // srcform and srcbillid.
        List<String> selector = super.getSelector();
        selector.add("parentorg");
        selector.add("company");
        selector.add("bizstatus");
        selector.add("plantpl");
        selector.add("entryentity");
        selector.add("planeditid");
        selector.add("planeditentryid");
        //汇总日期
        selector.add("thisenddate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        for(DynamicObject planSum :dataEntitys){
            planSum.set("bizstatus", SumStatusEnum.SUMING.getValue());
            // 更新下级组织单据的上一级汇总编报单
            PlanSumHelper.updateLowerOrg(planSum,false);
            // 更新上一级的汇总编报单业务信息
            PlanSumHelper.updateHigherOrg(planSum,false);
            // 单据反审核回写编制主数据
            PlanSumHelper.writeBackEditPlan(planSum,false);
        }
    }
}
