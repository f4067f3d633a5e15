/*
 * Audit of a plan summary: a top summary is summed and writes its audit amounts onto the matched
 * edit rows, making the edits effective; a lower one waits for the upper summary, moving the
 * upper's counters, and is summed when the upper one is audited.
 */
package kd.tmc.ifp.business.opservice.plansum;

import static kd.tmc.ifp.business.Fixture.twoLevelSummaries;
import static kd.tmc.ifp.business.Fixture.bills;
import static kd.tmc.ifp.business.Fixture.load;
import static kd.tmc.ifp.business.Fixture.orgSet;
import static kd.tmc.ifp.business.Fixture.run;
import static kd.tmc.ifp.business.Fixture.save;
import static kd.tmc.ifp.business.Fixture.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Summaries are audited through run and every effect is read back from storage, on the summary and
 * on the edit bills.
 */
class PlanSumAuditServiceTest {

    @Test
    void topSummaryIsSumedAndWritesItsAuditAmountsOntoTheEdits() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject[] edits = bills("ifp_planedit", tpl);
        DynamicObjectCollection rows = edits[0].getDynamicObjectCollection("entryentity");
        // Two rows on the first edit bill, 100 and 50 in amt_1.
        rows.addNew().set("amt_1", 100);
        rows.addNew().set("amt_1", 50);
        save(edits[0]);
        DynamicObject sum = bills("ifp_plansum", tpl)[0];
        // The summary row names the second edit row by planeditid and planeditentryid and carries
        // an audit amount of 80.
        DynamicObject row = sum.getDynamicObjectCollection("entryentity").addNew();
        row.set("planeditid", edits[0].getPkValue());
        row.set("planeditentryid", rows.get(1).getPkValue());
        row.set("auditamt_1", 80);
        row.set("auditamttotal", 80);
        save(sum);

        assertTrue(run("audit", "ifp_plansum", sum.getPkValue()).isSuccess());

        assertEquals("sumed", load("ifp_plansum", sum.getPkValue()).getString("bizstatus"));
        DynamicObject edit = load("ifp_planedit", edits[0].getPkValue());
        assertEquals("effect", edit.getString("bizstatus"));
        rows = edit.getDynamicObjectCollection("entryentity");
        // The unmatched row keeps its 100; the matched row's amt_1 and amttotal both take the
        // audit amount 80 in place of 50.
        assertEquals(new BigDecimal(100), rows.get(0).getBigDecimal("amt_1"));
        assertEquals(new BigDecimal(80), rows.get(1).getBigDecimal("amt_1"));
        assertEquals(new BigDecimal(80), rows.get(1).getBigDecimal("amttotal"));
        // edits[1] had no summary row and stays editing.
        assertEquals("editing", load("ifp_planedit", edits[1].getPkValue()).getString("bizstatus"));
    }

    @Test
    void lowerSummaryWaitsForTheUpperOneThatThenSumsIt() {
        // Index 0 is used as the upper summary's id and index 1 as the lower one's.
        Object[] sums = twoLevelSummaries();
        Object upper = sums[0];
        Object lower = sums[1];

        // The lower summary is audited first, before the upper one.
        assertTrue(run("audit", "ifp_plansum", lower).isSuccess());

        assertEquals("supersuming", load("ifp_plansum", lower).getString("bizstatus"));
        // The upper summary counts the lower one as done: done 1, undone 2.
        assertEquals(1, load("ifp_plansum", upper).getInt("donenum"));
        assertEquals(2, load("ifp_plansum", upper).getInt("undonum"));

        assertTrue(run("audit", "ifp_plansum", upper).isSuccess());

        // Auditing the upper summary also takes the waiting lower one to sumed.
        assertEquals("sumed", load("ifp_plansum", lower).getString("bizstatus"));
        assertEquals("sumed", load("ifp_plansum", upper).getString("bizstatus"));
    }
}
