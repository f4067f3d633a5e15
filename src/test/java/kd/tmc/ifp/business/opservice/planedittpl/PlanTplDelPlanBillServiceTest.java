/*
 * Delplanbill on a plan template: the current period's saved edit and summary bills are deleted and
 * the template's dates are set back to that period.
 */
package kd.tmc.ifp.business.opservice.planedittpl;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class PlanTplDelPlanBillServiceTest {

    @Test
    void deletesTheSavedBillsAndSetsTheTemplateBack() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());

        OperationResult result = run("delplanbill", "ifp_planedittpl", tpl.getPkValue());

        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        assertEquals(0, bills("ifp_planedit", tpl).length);
        assertEquals(0, bills("ifp_plansum", tpl).length);
        DynamicObject saved = load("ifp_planedittpl", tpl.getPkValue());
        assertEquals(date("2026-03-01"), saved.getDate("startdate"));
        assertEquals(date("2026-03-31"), saved.getDate("enddate"));
    }
}
