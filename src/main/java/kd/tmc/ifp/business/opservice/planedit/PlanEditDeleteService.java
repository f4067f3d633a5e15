/*
 * Deletes plan edit bills in two phases. During processing, the undone count on the matching plan
 * summary of each bill's parent org is decremented. After processing, each template is checked for
 * remaining plan edits in the same period, and the template's delplanbill operation runs when none
 * are left. Summary bills are collected in a map keyed by org, template and period, so several
 * edits hitting the same summary adjust one in-memory object, which is then saved in a single
 * batch update.
 */
package kd.tmc.ifp.business.opservice.planedit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PlanEditDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("parentorg");
        selector.add("plantpl");
        selector.add("thisenddate");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // The key is the parentorg id, the template id and the thisenddate, joined by underscores;
        // the value is the summary bill being decremented.
        Map<String, DynamicObject> sumMap = new HashMap<>(dataEntities.length);
        for (DynamicObject planEdit : dataEntities) {
            getEditSumFromDb(planEdit, sumMap);
        }
        // Skips the update when no bill had a parent org or no matching summary was found.
        if (!sumMap.isEmpty()) {
            SaveServiceHelper.update(sumMap.values().toArray(new DynamicObject[0]));
        }
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Groups the deleted bills by template id and thisenddate, so each period is checked.
        Map<String, List<DynamicObject>> tplPeriodMap = Arrays.stream(dataEntities)
                .collect(Collectors.groupingBy(r -> r.getLong("plantpl.id") + "_" + r.getDate("thisenddate")));
        for (List<DynamicObject> periodBills : tplPeriodMap.values()) {
            DynamicObject firstBill = periodBills.get(0);
            QFilter qFilter = new QFilter("plantpl", "=", firstBill.getLong("plantpl.id"));
            qFilter.and(new QFilter("thisenddate", "=", firstBill.getDate("thisenddate")));
            // Runs after the delete, so the bills just removed no longer match; a false result
            // means the template has no edits left for that period.
            boolean exists = QueryServiceHelper.exists("ifp_planedit", new QFilter[]{qFilter});
            if (!exists) {
                TmcOperateServiceHelper.execOperate("delplanbill", "ifp_planedittpl",
                        new Object[]{firstBill.getLong("plantpl.id")}, OperateOption.create());
            }
        }
    }

    /**
     * Does nothing for a bill with no parent org or with no summary matching company, template and
     * thisenddate.
     */
    private void getEditSumFromDb(DynamicObject planEdit, Map<String, DynamicObject> sumMap) {
        DynamicObject parentOrg = planEdit.getDynamicObject("parentorg");
        if (EmptyUtil.isEmpty(parentOrg)) {
            return;
        }
        Object orgId = parentOrg.getPkValue();

        QFilter qFilter = new QFilter("company", "=", orgId);
        long planTplId = planEdit.getLong("plantpl.id");
        qFilter.and(new QFilter("plantpl", "=", planTplId));
        qFilter.and(new QFilter("thisenddate", "=", planEdit.getDate("thisenddate")));
        DynamicObject planSumBill = TmcDataServiceHelper.loadSingle("ifp_plansum", "id, undonum", new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(planSumBill)) {
            String key = orgId + "_" + planTplId + "_" + planEdit.getDate("thisenddate");
            // Reuses the copy already in the map so the decrements add up. For example, three
            // edits of one org, template and period take undonum from 5 to 2 on one object,
            // instead of each writing 4.
            DynamicObject dbSumBill = sumMap.getOrDefault(key, planSumBill);
            dbSumBill.set("undonum", dbSumBill.getInt("undonum") - 1);
            sumMap.put(key, dbSumBill);
        }
    }
}
