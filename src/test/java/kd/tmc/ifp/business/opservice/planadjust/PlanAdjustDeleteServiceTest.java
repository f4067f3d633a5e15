/*
 * Delete of plan adjust bills: the plan edit stays adjusted while another bill stays and goes back
 * to not adjusted after its last one.
 */
package kd.tmc.ifp.business.opservice.planadjust;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class PlanAdjustDeleteServiceTest {

    /**
     * Stores a bill for the plan edit with the given status through a direct save and returns its
     * id.
     */
    private static Object adjust(DynamicObject edit, String status) {
        DynamicObject adjust = TmcDataServiceHelper.newDynamicObject("ifp_planadjust");
        adjust.set("planeditid", edit.getPkValue());
        adjust.set("billstatus", status);
        return save(adjust).getPkValue();
    }

    @Test
    void planEditStaysAdjustedWhileAnotherBillStaysAndIsResetAfterTheLast() {
        Object editId = planEdits()[0].getPkValue();
        // Two bills on the same plan edit, one in status C and one in status A. The plan edit is
        // reloaded each time so that it is taken from the store.
        Object audited = adjust(load("ifp_planedit", editId), "C");
        Object saved = adjust(load("ifp_planedit", editId), "A");

        // Deleting the A bill leaves the C bill behind, so the plan edit is expected to read
        // yetadjust. Neither direct save ran an operation, so that status has to come from the
        // delete.
        assertTrue(run("delete", "ifp_planadjust", saved).isSuccess());
        assertNull(load("ifp_planadjust", saved));
        assertEquals("yetadjust", load("ifp_planedit", editId).getString("adjuststatus"));
        assertTrue(run("delete", "ifp_planadjust", audited).isSuccess());
        // With its last bill deleted, the plan edit goes back to noadjust.
        assertEquals("noadjust", load("ifp_planedit", editId).getString("adjuststatus"));
    }
}
