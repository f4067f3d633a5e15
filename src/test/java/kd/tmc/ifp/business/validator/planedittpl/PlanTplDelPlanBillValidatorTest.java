/*
 * The refusals of delplanbill on a plan template: a template whose current period has no bill, and
 * one whose current period has a submitted edit bill.
 */
package kd.tmc.ifp.business.validator.planedittpl;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Each test runs delplanbill on a template and then checks that nothing was removed or changed.
 */
class PlanTplDelPlanBillValidatorTest {

    @Test
    void refusesWhenThePeriodHasNoBill() {
        // No genplanedit is run, so the template's current period has no bills at all.
        DynamicObject tpl = template(orgSet(false), false, 0);

        OperationResult result = run("delplanbill", "ifp_planedittpl", tpl.getPkValue());

        assertFalse(result.isSuccess());
        assertEquals(List.of("删除失败，当期无数据。"), result.getAllErrorInfo());
        // The only check on the template is that its status is not "C".
        assertNotEquals("C", load("ifp_planedittpl", tpl.getPkValue()).getString("status"));
    }

    @Test
    void refusesWhenAnEditBillIsSubmitted() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        // Submitting the first edit makes it non-temporary, and that blocks deleting the period's
        // bills.
        run("submit", "ifp_planedit", bills("ifp_planedit", tpl)[0].getPkValue());

        OperationResult result = run("delplanbill", "ifp_planedittpl", tpl.getPkValue());

        assertEquals(List.of("当期已有非暂存的计划编制单，不能删除当期所有计划单据。"), result.getAllErrorInfo());
        // All three edits and the one summary generated above are still there.
        assertEquals(3, bills("ifp_planedit", tpl).length);
        assertEquals(1, bills("ifp_plansum", tpl).length);
        // The startdate is still 2026-04-01, so the template's period did not move.
        assertEquals(date("2026-04-01"), load("ifp_planedittpl", tpl.getPkValue()).getDate("startdate"));
    }
}
