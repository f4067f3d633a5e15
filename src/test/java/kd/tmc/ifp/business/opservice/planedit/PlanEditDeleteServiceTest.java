/*
 * Delete of plan edit bills: the summary's undone count lowered; once the period has no edit bill
 * left, delplanbill removes the summary and sets the template back, also when one batch holds bills
 * of two periods.
 */
package kd.tmc.ifp.business.opservice.planedit;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Bills come from a real genplanedit run, so each test starts with the edits, the summary and the
 * template dates that run leaves.
 */
class PlanEditDeleteServiceTest {

    @Test
    void deleteLowersUndoneAndTheLastOneRollsThePeriodBack() {
        // One gathering org set and one genplanedit give three March edit bills and one summary,
        // with the template then starting on 2026-04-01.
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject[] b = bills("ifp_planedit", tpl);

        assertTrue(run("delete", "ifp_planedit", b[0].getPkValue()).isSuccess());

        assertEquals(2, bills("ifp_planedit", tpl).length);
        // The undone count falls by one per deleted bill: 3 to 2.
        assertEquals(2, bills("ifp_plansum", tpl)[0].getInt("undonum"));
        // While the period still has an edit bill, the template keeps its moved-on start.
        assertEquals(date("2026-04-01"), load("ifp_planedittpl", tpl.getPkValue()).getDate("startdate"));

        assertTrue(run("delete", "ifp_planedit", b[1].getPkValue(), b[2].getPkValue()).isSuccess());

        assertEquals(0, bills("ifp_planedit", tpl).length);
        assertEquals(0, bills("ifp_plansum", tpl).length);
        // With the last March bill gone the summary is removed too and startdate falls back from
        // April to March.
        assertEquals(date("2026-03-01"), load("ifp_planedittpl", tpl.getPkValue()).getDate("startdate"));
    }

    @Test
    void batchOfTwoPeriodsLowersEachPeriodsSummaryAndRollsBackTheEmptiedOne() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        // March bills are set to C and effect by direct save before the second run; after it, b
        // holds six bills, taken here as three of March then three of April.
        for (DynamicObject march : bills("ifp_planedit", tpl)) {
            march.set("billstatus", "C");
            march.set("bizstatus", "effect");
            save(march);
        }
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject[] b = bills("ifp_planedit", tpl);

        // b[1] is of March and b[4] of April, so one delete lowers two summaries.
        assertTrue(run("delete", "ifp_planedit", b[1].getPkValue(), b[4].getPkValue()).isSuccess());

        // Index 1 is taken as April's summary: its undone count drops from 3 to 2.
        assertEquals(2, bills("ifp_plansum", tpl)[1].getInt("undonum"));

        // b[2] with b[3] and b[5] deletes the rest of April but leaves b[0] in March, so only
        // April is emptied.
        assertTrue(run("delete", "ifp_planedit", b[2].getPkValue(), b[3].getPkValue(), b[5].getPkValue()).isSuccess());

        assertEquals(1, bills("ifp_plansum", tpl).length);
        // Rolling back April moves startdate from May back to April.
        assertEquals(date("2026-04-01"), load("ifp_planedittpl", tpl.getPkValue()).getDate("startdate"));
    }
}
