/*
 * Submit of plan adjust bills: the bound plan edit marked adjusting, and the refusals of
 * PlanAdjustSaveSubmitValidator and PlanAdjustSubmitValidator in one batch.
 */
package kd.tmc.ifp.business.opservice.planadjust;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Each bill is built and stored through adjust(), then submitted by id with run, so the submit
 * reads stored bills and not in-memory copies.
 */
class PlanAdjustSubmitServiceTest {

    /** A stored adjust bill of the edit (none when null) with one row of dim_1 = subject. */
    private static DynamicObject adjust(DynamicObject edit, String day, String status, String subject) {
        DynamicObject adjust = TmcDataServiceHelper.newDynamicObject("ifp_planadjust");
        // A null edit leaves both planeditid and plantpl unset; the batch test uses this to get
        // the empty-edit refusal.
        if (edit != null) {
            adjust.set("planeditid", edit.getPkValue());
            adjust.set("plantpl", edit.get("plantpl"));
        }
        // day is appended to a fixed March prefix, so it must be a two-digit string; "25" makes a
        // bill later-dated than one of "20".
        adjust.set("bizdate", date("2026-03-" + day));
        // status may be null, which leaves billstatus empty; refused bills are expected to keep
        // that empty value.
        adjust.set("billstatus", status);
        // A null subject leaves dim_1 empty on row 1, which raises the must-input refusal for the
        // "Subject" column.
        adjust.getDynamicObjectCollection("entryentity").addNew().set("dim_1", subject);
        return save(adjust);
    }

    @Test
    void submittedAdjustMarksItsPlanEditAdjusting() {
        DynamicObject edit = planEdits()[0];
        DynamicObject adjust = adjust(edit, "20", "A", "rent");

        OperationResult result = run("submit", "ifp_planadjust", adjust.getPkValue());

        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        assertEquals("B", load("ifp_planadjust", adjust.getPkValue()).getString("billstatus"));
        assertEquals("ingadjust", load("ifp_planedit", edit.getPkValue()).getString("adjuststatus"));
    }

    @Test
    void refusesBillsWithoutEditOrLaterDatedOrRepeatedOrInTransitOrMissingMustInput() {
        DynamicObject[] edits = planEdits();
        // Blocks edits[0]: a stored bill with status C dated the 25th, later than the 20th of the
        // batch bill for the same edit.
        adjust(edits[0], "25", "C", "rent");
        // Blocks edits[2]: a stored bill with status A for the same edit, which the submit treats
        // as in transit.
        adjust(edits[2], "20", "A", "rent");
        // Batch order follows the expected messages: in transit, no edit, later date, empty
        // subject, then a second bill of edits[1]; batch[4] expects the already-adjusted refusal
        // even though batch[3] fails on its subject.
        DynamicObject[] batch = {adjust(edits[2], "20", null, "rent"), adjust(null, "20", null, "rent"),
            adjust(edits[0], "20", null, "rent"), adjust(edits[1], "20", null, null),
            adjust(edits[1], "20", null, "rent")};

        OperationResult result = run("submit", "ifp_planadjust", batch[0].getPkValue(), batch[1].getPkValue(),
                batch[2].getPkValue(), batch[3].getPkValue(), batch[4].getPkValue());

        // The whole list is compared, so each bill must give exactly one message and in batch
        // order.
        assertEquals(List.of("已经存在在途的计划调整单，请检查。", "计划编制单据为空，请检查。",
                "存在调整日期更大的计划调整单，请检查。", "第1行“Subject”属性不能为空。",
                "计划编制单已被调整，请检查或重新提交。"), result.getAllErrorInfo());
        for (DynamicObject adjust : batch) {
            assertNull(load("ifp_planadjust", adjust.getPkValue()).getString("billstatus"));
        }
        // None of the refusals touches a plan edit; all three stay at noadjust.
        for (DynamicObject edit : edits) {
            assertEquals("noadjust", load("ifp_planedit", edit.getPkValue()).getString("adjuststatus"));
        }
    }
}
