/*
 * Save of a plan edit bill: an amount of exactly 10^13 is saved, one just above is refused and the
 * store keeps the bill as it was.
 */
package kd.tmc.ifp.business.validator.planedit;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The test saves the same in-memory bill twice, first at the ceiling and then just above it.
 */
class PlanEditSaveOrSubmitValidatorTest {

    @Test
    void amountUpTo10Pow13IsSavedAboveIsRefused() {
        DynamicObject bill = planEdits()[0];
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        // 10^13 is 10000000000000, and it is accepted, so the ceiling is inclusive.
        BigDecimal max = BigDecimal.TEN.pow(13);
        row.set("chgamt_13", max);
        assertTrue(saveOp(bill).isSuccess());

        // Adding 0.01 exceeds the ceiling by the smallest two-decimal step, so the same row is now
        // refused.
        row.set("chgamt_13", max.add(new BigDecimal("0.01")));
        OperationResult result = saveOp(bill);

        assertFalse(result.isSuccess());
        assertEquals(List.of("录入的金额值过大，请检查。"), result.getAllErrorInfo());
        DynamicObject stored = load("ifp_planedit", bill.getPkValue());
        // The reloaded row still holds max, so the refused save did not overwrite the stored
        // value.
        assertEquals(max, stored.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("chgamt_13"));
    }

    private static OperationResult saveOp(DynamicObject bill) {
        // The save runs with a default option and no variables.
        return OperationServiceHelper.executeOperate("save", "ifp_planedit", new DynamicObject[]{bill}, OperateOption.create());
    }
}
