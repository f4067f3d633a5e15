/*
 * Discard (zero declaration) of plan edit bills: current amounts cleared and taken out of the
 * totals, the summary's undone count moved to no-need; refused unless saved, and for a row without
 * currency holding a future amount.
 */
package kd.tmc.ifp.business.opservice.planedit;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Amounts and summary counts are read back after the discard, so the test checks stored values.
 */
class PlanEditDiscardServiceTest {

    @Test
    void discardClearsCurrentAmountsAndMovesTheSummaryCount() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject[] b = bills("ifp_planedit", tpl);
        // amt_1 and chgamt_1 are the current-period amounts; amttotal and chgamttotal are set as
        // totals that include them.
        DynamicObject row = b[0].getDynamicObjectCollection("entryentity").addNew();
        row.set("amt_1", 120);
        row.set("chgamt_1", 20);
        row.set("amttotal", 500);
        row.set("chgamttotal", 30);
        save(b[0]);

        // A bill in status A with only current-period amounts passes the discard checks.
        assertTrue(run("discard", "ifp_planedit", b[0].getPkValue()).isSuccess());

        DynamicObject bill = load("ifp_planedit", b[0].getPkValue());
        assertEquals("noplan", bill.getString("bizstatus"));
        assertEquals("C", bill.getString("billstatus"));
        row = bill.getDynamicObjectCollection("entryentity").get(0);
        assertNull(row.get("amt_1"));
        assertNull(row.get("chgamt_1"));
        // The totals lose the cleared amounts: 500 − 120 = 380 and 30 − 20 = 10.
        assertEquals(new BigDecimal(380), row.getBigDecimal("amttotal"));
        assertEquals(BigDecimal.TEN, row.getBigDecimal("chgamttotal"));
        DynamicObject sum = bills("ifp_plansum", tpl)[0];
        // One bill moved out of undone into no-need: undone 3 to 2, noneednum 1.
        assertEquals(2, sum.getInt("undonum"));
        assertEquals(1, sum.getInt("noneednum"));
    }

    @Test
    void refusedWhenNotSavedOrFutureAmountWithoutCurrency() {
        DynamicObject[] b = planEdits();
        // Status B, set directly, takes b[0] out of the status the discard requires and gives the
        // first message.
        b[0].set("billstatus", "B");
        save(b[0]);
        // A row with only amt_3 set and no currency gives the second message.
        b[1].getDynamicObjectCollection("entryentity").addNew().set("amt_3", 5);
        save(b[1]);

        assertEquals(List.of("只有暂存状态的计划编制单才允许执行此操作。", "请录入分录币种或清空未来期计划数金额。"),
                run("discard", "ifp_planedit", b[0].getPkValue(), b[1].getPkValue()).getAllErrorInfo());

        // Neither refused bill changes: both keep bizstatus editing.
        assertEquals("editing", load("ifp_planedit", b[0].getPkValue()).getString("bizstatus"));
        assertEquals("editing", load("ifp_planedit", b[1].getPkValue()).getString("bizstatus"));
    }
}
