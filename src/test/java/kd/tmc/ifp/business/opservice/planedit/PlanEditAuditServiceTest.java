/*
 * Audit of plan edit bills: on a gathering org set they wait for summing and move the summary's
 * done and undone counts, one bill alone or several at once; otherwise, or when the template has no
 * edit org set, they take effect.
 */
package kd.tmc.ifp.business.opservice.planedit;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PlanEditAuditServiceTest {

    @Test
    void gatheringBillsGoSumingAndCountAsDone() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject[] b = bills("ifp_planedit", tpl);

        assertTrue(run("audit", "ifp_planedit", b[0].getPkValue()).isSuccess());
        assertCounts(tpl, 1, 2);
        assertTrue(run("audit", "ifp_planedit", b[1].getPkValue(), b[2].getPkValue()).isSuccess());
        assertCounts(tpl, 3, 0);

        for (DynamicObject bill : bills("ifp_planedit", tpl)) {
            assertEquals("suming", bill.getString("bizstatus"));
            assertEquals("C", bill.getString("billstatus"));
        }
    }

    @Test
    void nonGatheringBillTakesEffect() {
        Object editId = planEdits()[0].getPkValue();

        assertTrue(run("audit", "ifp_planedit", editId).isSuccess());

        assertEquals("effect", load("ifp_planedit", editId).getString("bizstatus"));
    }

    @Test
    void billOfATemplateWithoutAnEditOrgSetTakesEffect() {
        DynamicObject edit = planEdits()[0];
        DynamicObject tpl = load("ifp_planedittpl", edit.getLong("plantpl.id"));
        tpl.set("editorgset", null);
        save(tpl);

        assertTrue(run("audit", "ifp_planedit", edit.getPkValue()).isSuccess());

        assertEquals("effect", load("ifp_planedit", edit.getPkValue()).getString("bizstatus"));
    }

    private static void assertCounts(DynamicObject tpl, int done, int undone) {
        DynamicObject sum = bills("ifp_plansum", tpl)[0];
        assertEquals(done, sum.getInt("donenum"));
        assertEquals(undone, sum.getInt("undonum"));
    }
}
