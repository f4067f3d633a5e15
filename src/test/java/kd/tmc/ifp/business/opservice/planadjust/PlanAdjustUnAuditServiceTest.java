/*
 * Unaudit of a plan adjust bill: the plan edit put back as it was before the audit, and the refusal
 * of a second bill of the same plan edit in one batch.
 */
package kd.tmc.ifp.business.opservice.planadjust;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Both tests share the same stored edit and adjust contents, so a restored or unrestored edit can
 * be told apart field by field.
 */
class PlanAdjustUnAuditServiceTest {

    /**
     * Gives the first fixture edit a known before-state, description "old" and one row with dim_1
     * rent, and stores it so the audit has something to overwrite.
     */
    private static DynamicObject edit() {
        DynamicObject edit = planEdits()[0];
        edit.set("description", "old");
        edit.getDynamicObjectCollection("entryentity").addNew().set("dim_1", "rent");
        return save(edit);
    }

    /**
     * The content differs from edit() in header and rows (description "new", rows travel and
     * food), so a restore shows in both; no plantpl is set here.
     */
    private static DynamicObject adjust(DynamicObject edit, String status) {
        DynamicObject adjust = TmcDataServiceHelper.newDynamicObject("ifp_planadjust");
        adjust.set("planeditid", edit.getPkValue());
        adjust.set("bizdate", date("2026-03-20"));
        adjust.set("billstatus", status);
        adjust.set("description", "new");
        adjust.getDynamicObjectCollection("entryentity").addNew().set("dim_1", "travel");
        adjust.getDynamicObjectCollection("entryentity").addNew().set("dim_1", "food");
        return save(adjust);
    }

    @Test
    void unauditRestoresThePlanEditFromItsHistory() {
        DynamicObject edit = edit();
        Object id = adjust(edit, "B").getPkValue();
        // The audit must succeed first, since the unaudit under test undoes what the audit did to
        // the edit.
        assertTrue(run("audit", "ifp_planadjust", id).isSuccess());

        OperationResult result = run("unaudit", "ifp_planadjust", id);

        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        assertEquals("A", load("ifp_planadjust", id).getString("billstatus"));
        DynamicObject saved = load("ifp_planedit", edit.getPkValue());
        assertEquals("old", saved.getString("description"));
        // bizdate and company are compared with the in-memory edit, which still holds the values
        // stored before the audit.
        assertEquals(edit.getDate("bizdate"), saved.getDate("bizdate"));
        assertEquals(edit.getDynamicObject("company").getPkValue(), saved.getDynamicObject("company").getPkValue());
        // adjuststatus stays ingadjust after the restore, so unaudit brings back the content but
        // not an earlier adjust status.
        assertEquals("ingadjust", saved.getString("adjuststatus"));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
        // One row, not the adjust bill's two, shows the rows are replaced by the history and not
        // merged.
        assertEquals(1, rows.size());
        assertEquals("rent", rows.get(0).getString("dim_1"));
    }

    @Test
    void refusesTheSecondBillOfOnePlanEditInABatch() {
        DynamicObject edit = edit();
        // Both bills are stored with status C directly, with no audit run, and both point to the
        // same edit.
        DynamicObject first = adjust(edit, "C");
        DynamicObject second = adjust(edit, "C");

        OperationResult result = run("unaudit", "ifp_planadjust", first.getPkValue(), second.getPkValue());

        // Only the second bill of the edit is refused, with one message.
        assertEquals(List.of("计划编制单已被调整，请检查或重新反审核。"), result.getAllErrorInfo());
        assertEquals("C", load("ifp_planadjust", second.getPkValue()).getString("billstatus"));
        // The first bill of the batch still goes through and is back at A, while the second keeps
        // C.
        assertEquals("A", load("ifp_planadjust", first.getPkValue()).getString("billstatus"));
    }
}
