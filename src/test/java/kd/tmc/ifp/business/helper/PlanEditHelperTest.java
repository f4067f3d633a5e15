/*
 * PlanEditHelper through the operations: an adjust bill moved to another plan edit, the max-date
 * lookups leaving out the bills in hand, and the row named by the must-input message.
 */
package kd.tmc.ifp.business.helper;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class PlanEditHelperTest {

    /**
     * Stores an adjust bill for the plan edit with the given billstatus through a direct save, so
     * no operation runs for it.
     */
    private static DynamicObject adjust(DynamicObject edit, String status) {
        DynamicObject adjust = TmcDataServiceHelper.newDynamicObject("ifp_planadjust");
        adjust.set("planeditid", edit.getPkValue());
        adjust.set("bizdate", date("2026-03-25"));
        adjust.set("billstatus", status);
        return save(adjust);
    }

    /**
     * Points the bill at the edit before every run, so one bill can be saved against one plan edit
     * and then moved to another.
     */
    private static OperationResult operate(String opKey, DynamicObject adjust, DynamicObject edit) {
        adjust.set("planeditid", edit.getPkValue());
        return OperationServiceHelper.executeOperate(opKey, "ifp_planadjust", new DynamicObject[]{adjust}, OperateOption.create());
    }

    /**
     * Reads adjuststatus from the store, where the operations write it, not from the in-memory
     * edit.
     */
    private static String status(DynamicObject edit) {
        return load("ifp_planedit", edit.getPkValue()).getString("adjuststatus");
    }

    @Test
    void movedAdjustMarksTheNewEditAndRecomputesTheOldOne() {
        DynamicObject[] edits = planEdits();
        DynamicObject adjust = TmcDataServiceHelper.newDynamicObject("ifp_planadjust");
        adjust.set("bizdate", date("2026-03-25"));
        // The first save points the bill at edits[0], which is then expected to be ingadjust.
        assertTrue(operate("save", adjust, edits[0]).isSuccess());
        assertEquals("ingadjust", status(edits[0]));

        // Moving the bill marks edits[1] ingadjust, and edits[0] goes back to noadjust because no
        // bill points at it any more.
        assertTrue(operate("save", adjust, edits[1]).isSuccess());
        assertEquals("ingadjust", status(edits[1]));
        assertEquals("noadjust", status(edits[0]));
        // A stored bill in status C now also points at edits[1]. After the move, edits[1] is
        // therefore expected to be yetadjust rather than noadjust.
        adjust(edits[1], "C");
        assertTrue(operate("save", adjust, edits[2]).isSuccess());
        assertEquals("ingadjust", status(edits[2]));
        assertEquals("yetadjust", status(edits[1]));
    }

    @Test
    void resubmittedBillIsNotMeasuredAgainstItsOwnStoredDate() {
        // The stored bill is dated the 25th. Resubmitting it as the 20th must not be refused by
        // comparing it with its own stored date.
        DynamicObject adjust = adjust(planEdits()[0], "B");
        DynamicObject edit = load("ifp_planedit", adjust.getLong("planeditid"));
        adjust.set("bizdate", date("2026-03-20"));

        OperationResult result = operate("submit", adjust, edit);

        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        assertEquals(date("2026-03-20"), load("ifp_planadjust", adjust.getPkValue()).getDate("bizdate"));
    }

    @Test
    void mustInputMessageNamesTheEmptyRow() {
        DynamicObject edit = planEdits()[0];
        // The first row is filled and the second is left empty. The message should name row 2,
        // counting from 1, by the column set's view name Subject.
        edit.getDynamicObjectCollection("entryentity").addNew().set("dim_1", "rent");
        edit.getDynamicObjectCollection("entryentity").addNew();
        save(edit);

        OperationResult result = run("submit", "ifp_planedit", edit.getPkValue());

        assertTrue(result.getAllErrorInfo().contains("第2行“Subject”属性不能为空。"), result.getAllErrorInfo().toString());
        // A refused submit leaves the plan edit in billstatus A.
        assertEquals("A", load("ifp_planedit", edit.getPkValue()).getString("billstatus"));
    }
}
