/*
 * Rolls plan templates back to a derived current cycle. For each template,
 * PlanCycleBean.getCurrentPeriodFromNextPeriod works out the cycle from the template's stored
 * dates and cycle settings. That cycle's saved plan edit and plan summary bills are deleted, and
 * the template's start and end dates are set to the cycle. Status is set to AUDIT, and all
 * templates are written in one update at the end. The plan edit delete service invokes this
 * operation once a template has no edit bills left for a period.
 */
package kd.tmc.ifp.business.opservice.planedittpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.common.bean.PlanCycleBean;

public class PlanTplDelPlanBillService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("plancycle");
        selector.add("isroll");
        selector.add("rollnum");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("difdays");
        selector.add("status");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 修改日期
        List<DynamicObject> planTplList = new ArrayList<>(dataEntities.length);
        for (DynamicObject planTpl : dataEntities) {
            planTpl.set("status", BillStatusEnum.AUDIT.getValue());
            PlanCycleBean currentCycle = PlanCycleBean.getCurrentPeriodFromNextPeriod(
                    planTpl.getString("plancycle"),
                    planTpl.getBoolean("isroll"),
                    planTpl.getInt("rollnum"),
                    planTpl.getDate("startdate"),
                    planTpl.getDate("enddate"),
                    planTpl.getInt("difdays")
            );
            // Deletion filters on the cycle's thisenddate and the template id, not on the
            // template's dates, so it does not depend on the assignments below.
            deleteCurrentSavePlanBills(planTpl, currentCycle);
            planTpl.set("startdate", currentCycle.getStartDate());
            planTpl.set("enddate", currentCycle.getEndDate());
            planTplList.add(planTpl);
        }
        // The list is empty only when dataEntities is empty.
        if (EmptyUtil.isNoEmpty(planTplList)) {
            SaveServiceHelper.update(planTplList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 将当期已保存的填报单和汇总单删除
     * @param planTpl   填报基准
     * @param currentCycle  当期周期
     */
    private void deleteCurrentSavePlanBills(DynamicObject planTpl, PlanCycleBean currentCycle) {
        // One filter serves both deletes, so it relies on plan summary bills having the same
        // plantpl, billstatus and thisenddate fields. Only SAVE-status bills of this period are
        // removed; bills in other statuses stay.
        QFilter qFilter = new QFilter("plantpl", "=", planTpl.getPkValue());
        qFilter.and("billstatus", "=", BillStatusEnum.SAVE.getValue());
        qFilter.and("thisenddate", "=", currentCycle.getThisenddate());
        DeleteServiceHelper.delete("ifp_planedit", new QFilter[]{qFilter});
        DeleteServiceHelper.delete("ifp_plansum", new QFilter[]{qFilter});
    }
}
