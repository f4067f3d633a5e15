/*
 * On audit of plan summary bills, loads the header fields plus every per-period audit amount
 * field. It then sets each bill's status from its parent org and passes the bill, with true for
 * the audit direction, to the helpers. The helpers update lower-org bills, the higher-org summary
 * and the edit plan data.
 */
package kd.tmc.ifp.business.opservice.plansum;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.business.helper.PlanSumHelper;
import kd.tmc.ifp.common.enums.SumStatusEnum;

public class PlanSumAuditService extends AbstractTmcBizOppService {
    
    /**
     * Comma-separated keys for the audit and audit-change amounts of periods 1 to 13 and their two
     * totals; getEntryAuditProp splits it so getSelector loads them all.
     */
    private static final String AUDITAMT_PROP = "auditamt_1,auditchgamt_1,auditamt_2,auditchgamt_2,auditamt_3,auditchgamt_3,"
            +"auditamt_4,auditchgamt_4,auditamt_5,auditchgamt_5,auditamt_6,auditchgamt_6,auditamt_7,auditchgamt_7,"
            +"auditamt_8,auditchgamt_8,auditamt_9,auditchgamt_9,auditamt_10,auditchgamt_10,auditamt_11,auditchgamt_11,"
            +"auditamt_12,auditchgamt_12,auditamt_13,auditchgamt_13,auditamttotal,auditchgamttotal";
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("parentorg");
        selector.add("company");
        selector.add("bizstatus");
        selector.add("plantpl");
        selector.add("entryentity");
        selector.add("srcform");
        selector.add("srcbillid");
        selector.add("planeditid");
        selector.add("planeditentryid");
        //汇总日期
        selector.add("thisenddate");
        selector.addAll(getEntryAuditProp());
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        // A bill with no parent org becomes SUMED, otherwise SUPERSUMING; each bill is updated and
        // written back on its own, one after another.
        for(DynamicObject planSum : dataEntitys){
            //无上级组织时为已汇总，否则为待上级汇总
            planSum.set("bizstatus", EmptyUtil.isEmpty(planSum.getDynamicObject("parentorg")) ? SumStatusEnum.SUMED.getValue() : SumStatusEnum.SUPERSUMING.getValue());
            // 更新下级组织单据的上一级汇总编报单
            PlanSumHelper.updateLowerOrg(planSum,true);
            // 更新上一级的汇总编报单业务信息
            PlanSumHelper.updateHigherOrg(planSum,true);
            // 单据审核回写编制主数据
            PlanSumHelper.writeBackEditPlan(planSum,true);
        }
    }
    
    private  List<String> getEntryAuditProp(){
        // Arrays.asList gives a fixed-size list, which is enough because getSelector only copies
        // it with addAll.
        return Arrays.asList(AUDITAMT_PROP.split(","));
    }

}
