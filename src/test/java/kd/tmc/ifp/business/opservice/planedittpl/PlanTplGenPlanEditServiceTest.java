/*
 * Genplanedit on a plan template: bills for the next period, summaries where the org set gathers,
 * rolling columns moved back one period, and the back-fill of an org added to the scope, also of a
 * gather org that has no summary of its own yet.
 */
package kd.tmc.ifp.business.opservice.planedittpl;

import static kd.tmc.ifp.business.Fixture.addOrgRow;
import static kd.tmc.ifp.business.Fixture.bills;
import static kd.tmc.ifp.business.Fixture.date;
import static kd.tmc.ifp.business.Fixture.load;
import static kd.tmc.ifp.business.Fixture.orgSet;
import static kd.tmc.ifp.business.Fixture.run;
import static kd.tmc.ifp.business.Fixture.save;
import static kd.tmc.ifp.business.Fixture.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test runs genplanedit on a fresh template and reads the bills back by template, so the
 * counts and dates checked are what the runs stored.
 */
class PlanTplGenPlanEditServiceTest {

    @Test
    void gatheringOrgSetGivesEditBillsAndOneSummaryAndMovesTheTemplateOn() {
        // The first treeentry row's eorg of this set is what every edit bill gets as parentorg.
        DynamicObject orgSet = orgSet(true);
        DynamicObject tpl = template(orgSet, false, 0);

        OperationResult result = run("genplanedit", "ifp_planedittpl", tpl.getPkValue());

        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        // The message counts only what this run made: three edit bills and one summary.
        assertEquals("生成计划编制单数量：3；生成汇总编报处理单数量：1。", result.getMessage());
        DynamicObject rootOrg = orgSet.getDynamicObjectCollection("treeentry").get(0).getDynamicObject("eorg");
        DynamicObject[] edits = bills("ifp_planedit", tpl);
        assertEquals(3, edits.length);
        for (DynamicObject edit : edits) {
            // A first run on this template makes March 2026 bills: end 2026-03-31, year 2026,
            // period 3.
            assertEquals(date("2026-03-31"), edit.getDate("thisenddate"));
            assertEquals(2026, edit.getInt("thisperiodyear"));
            assertEquals(3, edit.getInt("thisperiod"));
            assertEquals(rootOrg.getPkValue(), edit.getDynamicObject("parentorg").getPkValue());
            assertEquals("A", edit.getString("billstatus"));
        }
        DynamicObject[] sums = bills("ifp_plansum", tpl);
        assertEquals(1, sums.length);
        assertEquals(3, sums[0].getInt("undonum"));
        // The summary itself is stored without a parentorg.
        assertNull(sums[0].getDynamicObject("parentorg"));
        DynamicObject savedTpl = load("ifp_planedittpl", tpl.getPkValue());
        // After the run the template's dates move on one month, to April.
        assertEquals(date("2026-04-01"), savedTpl.getDate("startdate"));
        assertEquals(date("2026-04-30"), savedTpl.getDate("enddate"));
    }

    @Test
    void rollingBillMovesItsColumnsBackOnePeriod() {
        // With rolling on and 3 as last argument, a March bill's enddate reaches 2026-05-31, three
        // months out.
        DynamicObject tpl = template(orgSet(false), true, 3);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject[] march = bills("ifp_planedit", tpl);
        assertEquals(date("2026-05-31"), march[0].getDate("enddate"));
        // One row with 100 in amt_1, 50 in amt_2 and total 150.
        DynamicObject row = march[0].getDynamicObjectCollection("entryentity").addNew();
        row.set("dim_1", "rent");
        row.set("amt_1", 100);
        row.set("amt_2", 50);
        row.set("amttotal", 150);
        SaveServiceHelper.save(new DynamicObject[]{march[0]});
        Object[] ids = new Object[]{march[0].getPkValue(), march[1].getPkValue(), march[2].getPkValue()};
        // All three March bills are submitted and then audited before the second run.
        assertTrue(run("submit", "ifp_planedit", ids).isSuccess());
        assertTrue(run("audit", "ifp_planedit", ids).isSuccess());

        OperationResult result = run("genplanedit", "ifp_planedittpl", tpl.getPkValue());

        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        DynamicObject[] all = bills("ifp_planedit", tpl);
        // Six bills, three of March then three of April, with index 3 taken as the first April
        // bill.
        assertEquals(6, all.length);
        DynamicObject april = all[3];
        assertEquals(date("2026-04-30"), april.getDate("thisenddate"));
        DynamicObject copied = april.getDynamicObjectCollection("entryentity").get(0);
        // Columns move back one period: March's amt_2 of 50 becomes April's amt_1 and the 100 is
        // dropped, so the total is 50; compareTo ignores scale.
        assertEquals(0, new BigDecimal(50).compareTo(copied.getBigDecimal("amt_1")));
        assertEquals(0, new BigDecimal(50).compareTo(copied.getBigDecimal("amttotal")));
        assertEquals("rent", copied.getString("dim_1"));
    }

    @Test
    void orgAddedToTheScopeGetsItsBillInTheCurrentPeriodAndRaisesTheSummaryUndoneCount() {
        DynamicObject orgSet = orgSet(true);
        DynamicObject tpl = template(orgSet, false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject root = orgSet.getDynamicObjectCollection("treeentry").get(0);
        // A non-gathering child row under the root is added after the March bills already exist.
        DynamicObject added = addOrgRow(orgSet, root.getLong("id"), false);

        OperationResult result = run("genplanedit", "ifp_planedittpl", tpl.getPkValue());

        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        // Only the added org gets a bill; no summary is made.
        assertEquals("生成计划编制单数量：1。", result.getMessage());
        DynamicObject[] edits = bills("ifp_planedit", tpl);
        assertEquals(4, edits.length);
        // edits[3] is taken as the new bill: for the added org, in March, under the root org.
        assertEquals(added.getLong("eorg.id"), edits[3].getLong("company.id"));
        assertEquals(date("2026-03-31"), edits[3].getDate("thisenddate"));
        assertEquals(root.getLong("eorg.id"), edits[3].getLong("parentorg.id"));
        DynamicObject[] sums = bills("ifp_plansum", tpl);
        assertEquals(1, sums.length);
        // The summary now waits for one more bill: undone 3 to 4.
        assertEquals(4, sums[0].getInt("undonum"));
        // The back-fill does not move the template on; startdate stays April.
        assertEquals(date("2026-04-01"), load("ifp_planedittpl", tpl.getPkValue()).getDate("startdate"));
    }

    @Test
    void gatherOrgAddedToTheScopeGetsItsBillThoughItHasNoSummaryYet() {
        DynamicObject orgSet = orgSet(true);
        DynamicObject tpl = template(orgSet, false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        // The added row is a gather org, which has no summary for March.
        addOrgRow(orgSet, orgSet.getDynamicObjectCollection("treeentry").get(0).getLong("id"), true);

        OperationResult result = run("genplanedit", "ifp_planedittpl", tpl.getPkValue());

        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        assertEquals(4, bills("ifp_planedit", tpl).length);
        // Its bill is made, but the existing summary's undone count stays at 3.
        assertEquals(3, bills("ifp_plansum", tpl)[0].getInt("undonum"));
    }

    @Test
    void disabledChildFilesNoBillAndIsNotAwaitedBySummary() {
        DynamicObject orgSet = orgSet(true);
        // The added row is disabled and saved before the template is built on the set.
        addOrgRow(orgSet, orgSet.getDynamicObjectCollection("treeentry").get(0).getLong("id"), false).set("eisenable", false);
        save(orgSet);
        DynamicObject tpl = template(orgSet, false, 0);

        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());

        assertEquals(3, bills("ifp_planedit", tpl).length);
        // The disabled child gets no bill and is not counted: 3 bills, undone 3.
        assertEquals(3, bills("ifp_plansum", tpl)[0].getInt("undonum"));
    }
}
