/*
 * Save of a plan summary: an audit amount above 10^13 is refused, exactly 10^13 is saved (the
 * ceiling of PlanSumHelper.isAmtBiggerThanMax).
 */
package kd.tmc.ifp.business.validator.plansum;

import static kd.tmc.ifp.business.Fixture.bills;
import static kd.tmc.ifp.business.Fixture.load;
import static kd.tmc.ifp.business.Fixture.orgSet;
import static kd.tmc.ifp.business.Fixture.run;
import static kd.tmc.ifp.business.Fixture.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The ceiling is checked from both sides on the same row: first just above it, then exactly at it.
 */
class PlanSumSaveOrSubmitValidatorTest {

    @Test
    void auditAmountAboveTheCeilingIsRefusedAndTheCeilingItselfSaved() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        // The genplanedit run creates the summary bill that bills(...) returns.
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject sum = bills("ifp_plansum", tpl)[0];
        DynamicObject row = sum.getDynamicObjectCollection("entryentity").addNew();
        BigDecimal max = BigDecimal.TEN.pow(13);
        // 10^13 + 0.01 is the smallest two-decimal amount above the ceiling.
        row.set("auditamt_1", max.add(new BigDecimal("0.01")));

        OperationResult result = save(sum);

        assertEquals(List.of("录入的金额值过大，请检查。"), result.getAllErrorInfo());
        // The refused save stored no row, so the reloaded summary's entry is empty.
        assertTrue(load("ifp_plansum", sum.getPkValue()).getDynamicObjectCollection("entryentity").isEmpty());

        // The same in-memory row is reset to the ceiling and saved again.
        row.set("auditamt_1", max);
        assertTrue(save(sum).isSuccess());
        DynamicObject saved = load("ifp_plansum", sum.getPkValue()).getDynamicObjectCollection("entryentity").get(0);
        // compareTo ignores scale, so the check passes whatever decimal places the stored amount
        // comes back with.
        assertEquals(0, max.compareTo(saved.getBigDecimal("auditamt_1")));
    }

    private static OperationResult save(DynamicObject sum) {
        return OperationServiceHelper.executeOperate("save", "ifp_plansum", new DynamicObject[]{sum}, OperateOption.create());
    }
}
