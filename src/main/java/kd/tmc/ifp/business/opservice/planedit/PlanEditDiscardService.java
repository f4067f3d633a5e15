/*
 * Discards plan edit bills. Each bill's business status becomes NOPLAN and its bill status becomes
 * AUDIT. Every entry row has its current declared amount and change amount cleared, and both are
 * taken out of the row's totals. The bills are saved before PlanSumHelper.writeBackPlanSumOrgNum
 * is called with true; the undiscard service makes the same call with false.
 */
package kd.tmc.ifp.business.opservice.planedit;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.ifp.business.helper.PlanSumHelper;
import kd.tmc.ifp.common.enums.EditStatusEnum;

public class PlanEditDiscardService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("billstatus");
        selector.add("parentorg");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("company");
        selector.add("entryentity");
        selector.add("thisenddate");
        selector.add("plantpl");
        selector.add("amt_1");
        selector.add("chgamt_1");
        selector.add("amttotal");
        selector.add("chgamttotal");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject planEdit : dataEntities) {
            planEdit.set("bizstatus", EditStatusEnum.NOPLAN.getValue());
            planEdit.set("billstatus", BillStatusEnum.AUDIT.getValue());

            // 单据废弃时清空申报数
            DynamicObjectCollection entry = planEdit.getDynamicObjectCollection("entryentity");
            // Current values are read before clearing so the totals can drop by them. For example,
            // amttotal 500 with amt_1 120 becomes 380, and amt_1 becomes null.
            for (DynamicObject row : entry) {
                BigDecimal curAmt = row.getBigDecimal("amt_1");
                BigDecimal curChgAmt = row.getBigDecimal("chgamt_1");
                row.set("amt_1", null);
                row.set("chgamt_1", null);
                row.set("amttotal", row.getBigDecimal("amttotal").subtract(curAmt));
                row.set("chgamttotal", row.getBigDecimal("chgamttotal").subtract(curChgAmt));
            }
        }
        // Stores the header statuses and the cleared entry rows before the summary write-back
        // runs.
        SaveServiceHelper.save(dataEntities);
        PlanSumHelper.writeBackPlanSumOrgNum(dataEntities, true);
    }
}
