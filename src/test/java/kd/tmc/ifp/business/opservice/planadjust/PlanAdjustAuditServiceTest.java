/*
 * Audit of a plan adjust bill: its header and rows written onto the plan edit, the plan edit's old
 * state kept in history, and the refusal of a bill dated before another submitted one.
 */
package kd.tmc.ifp.business.opservice.planadjust;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class PlanAdjustAuditServiceTest {

    /** A stored bill (a plan edit when adjust is null) described as text, with one row of dim_1 = text. */
    private static DynamicObject bill(DynamicObject adjust, String text) {
        // With no adjust given, a fresh plan edit from planEdits() is described instead.
        DynamicObject bill = adjust;
        if (bill == null) {
            bill = planEdits()[0];
        }
        bill.set("description", text);
        // One row whose dim_1 is the same text, so that both the header and the row can be traced
        // after the audit.
        bill.getDynamicObjectCollection("entryentity").addNew().set("dim_1", text);
        return save(bill);
    }

    private static DynamicObject adjust(DynamicObject edit, String day) {
        DynamicObject adjust = TmcDataServiceHelper.newDynamicObject("ifp_planadjust");
        adjust.set("planeditid", edit.getPkValue());
        adjust.set("plantpl", edit.get("plantpl"));
        adjust.set("bizdate", date("2026-03-" + day));
        adjust.set("billstatus", "B");
        // The text "new" on the adjust bill, against "old" on the plan edit, shows which values
        // the audit wrote.
        return bill(adjust, "new");
    }

    @Test
    void auditWritesTheAdjustmentOntoThePlanEditAndKeepsItsOldStateInHistory() {
        DynamicObject edit = bill(null, "old");

        OperationResult result = run("audit", "ifp_planadjust", adjust(edit, "20").getPkValue());

        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        DynamicObject saved = load("ifp_planedit", edit.getPkValue());
        assertEquals("new", saved.getString("description"));
        assertEquals(date("2026-03-20"), saved.getDate("bizdate"));
        assertEquals("yetadjust", saved.getString("adjuststatus"));
        // The plan edit had one "old" row and the adjust bill one "new" row. Expecting exactly one
        // row means the audit replaces the rows rather than adding to them.
        assertEquals(1, saved.getDynamicObjectCollection("entryentity").size());
        assertEquals("new", saved.getDynamicObjectCollection("entryentity").get(0).getString("dim_1"));
        // The change history of the plan edit is expected to keep the "old" header and row from
        // before the audit.
        DynamicObject old = BillChangeHistoryHelper.genDelChangeHistory((Long) edit.getPkValue(), "ifp_planedit");
        assertEquals("old", old.getString("description"));
        assertEquals("old", old.getDynamicObjectCollection("entryentity").get(0).getString("dim_1"));
    }

    @Test
    void refusesAnAdjustDatedBeforeAnotherSubmittedOne() {
        DynamicObject edit = bill(null, "old");
        // A bill dated the 25th is stored first, so auditing the bill dated the 20th must be
        // refused.
        adjust(edit, "25");
        DynamicObject adjust = adjust(edit, "20");

        OperationResult result = run("audit", "ifp_planadjust", adjust.getPkValue());

        // The larger-date message must be the only error.
        assertEquals(List.of("存在调整日期更大的计划调整单，请检查。"), result.getAllErrorInfo());
        // After the refusal nothing has moved: the bill keeps status B, and the plan edit keeps
        // "old" and noadjust.
        assertEquals("B", load("ifp_planadjust", adjust.getPkValue()).getString("billstatus"));
        DynamicObject saved = load("ifp_planedit", edit.getPkValue());
        assertEquals("old", saved.getString("description"));
        assertEquals("noadjust", saved.getString("adjuststatus"));
    }
}
