/*
 * Unaudit of a plan summary: a top summary goes back to summing and restores the edits' amounts
 * from history; a lower one moves the upper's counters back, and summed lower ones go back to
 * waiting when the upper one is unaudited. The validator's refusals: lower summary already summed,
 * upper summary not saved, an adjust bill or a next-period summary.
 */
package kd.tmc.ifp.business.opservice.plansum;

import static kd.tmc.ifp.business.Fixture.twoLevelSummaries;
import static kd.tmc.ifp.business.Fixture.bills;
import static kd.tmc.ifp.business.Fixture.date;
import static kd.tmc.ifp.business.Fixture.load;
import static kd.tmc.ifp.business.Fixture.orgSet;
import static kd.tmc.ifp.business.Fixture.run;
import static kd.tmc.ifp.business.Fixture.save;
import static kd.tmc.ifp.business.Fixture.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Each test builds fresh bills through the fixture helpers, runs a named operation with run, and
 * then reloads the bills with load to check the fields that were stored.
 */
class PlanSumUnAuditServiceTest {

    @Test
    void topSummaryGoesBackToSumingAndRestoresTheEdits() {
        DynamicObject[] sumAndEdit = auditedTop();
        Object sumId = sumAndEdit[0].getPkValue();

        // The summary comes from auditedTop, so it starts audited and carries one row that points
        // at the edit's only row.
        assertTrue(run("unaudit", "ifp_plansum", sumId).isSuccess());

        // Unaudit takes the top summary back to "suming", so it can be summed again.
        assertEquals("suming", load("ifp_plansum", sumId).getString("bizstatus"));
        DynamicObject edit = load("ifp_planedit", sumAndEdit[1].getPkValue());
        // The source edit follows the summary back to "suming".
        assertEquals("suming", edit.getString("bizstatus"));
        // The edit row was saved with 100 and the audit wrote 80 onto it from auditamt_1, so
        // reading 100 here shows that the amount came back from history and not from the audited
        // value.
        assertEquals(new BigDecimal(100), edit.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amt_1"));
    }

    @Test
    void topSummaryIsRefusedWhileAnAdjustBillOrANextPeriodSummaryExists() {
        DynamicObject sum = auditedTop()[0];
        DynamicObject adjust = TmcDataServiceHelper.newDynamicObject("ifp_planadjust");
        // The adjust bill points at the same edit that the summary's first row names through
        // planeditid, and that link is what triggers the first refusal.
        adjust.set("planeditid", sum.getDynamicObjectCollection("entryentity").get(0).getLong("planeditid"));
        save(adjust);
        DynamicObject next = TmcDataServiceHelper.newDynamicObject("ifp_plansum");
        // The second summary uses the same template with a thisenddate of 2026-04-30, and that
        // makes it count as a next-period summary.
        next.set("plantpl", sum.getDynamicObject("plantpl"));
        next.set("thisenddate", date("2026-04-30"));
        save(next);

        // Both refusals come from one run, in this order: the adjust bill first, quoting its bill
        // number, then the next-period summary. The list comparison makes the order part of the
        // check.
        assertEquals(List.of("操作失败，存在计划调整单“" + adjust.getString("billno") + "”，请先删除计划调整单。",
                        "操作失败，已有下期计划汇总，该汇总编报处理单不能反审核。"),
                run("unaudit", "ifp_plansum", sum.getPkValue()).getAllErrorInfo());
        // A refused unaudit leaves the summary at "sumed".
        assertEquals("sumed", load("ifp_plansum", sum.getPkValue()).getString("bizstatus"));
    }

    @Test
    void lowerSummaryGoesBackAndTheUpperCountersFollow() {
        // Below, ids[0] is used as the upper summary and ids[1] as the lower one.
        Object[] ids = twoLevelSummaries();
        // The lower summary is audited first so that the unaudit has a state to reverse.
        assertTrue(run("audit", "ifp_plansum", ids[1]).isSuccess());

        assertTrue(run("unaudit", "ifp_plansum", ids[1]).isSuccess());

        assertEquals("suming", load("ifp_plansum", ids[1]).getString("bizstatus"));
        // After the unaudit the upper's donenum is back to 0 and its undonum is 3, which are the
        // upper's counters with the lower summary no longer done.
        assertEquals(0, load("ifp_plansum", ids[0]).getInt("donenum"));
        assertEquals(3, load("ifp_plansum", ids[0]).getInt("undonum"));
    }

    @Test
    void lowerSummaryIsRefusedUntilTheUpperOneIsUnaudited() {
        Object[] ids = twoLevelSummaries();
        // The result is not checked here, but both refusals below depend on this audit having put
        // the lower summary at "C".
        run("audit", "ifp_plansum", ids[1]);
        DynamicObject upper = load("ifp_plansum", ids[0]);
        // Saving billstatus "B" directly makes the upper summary non-temporary without auditing
        // it, and that triggers the first refusal.
        upper.set("billstatus", "B");
        save(upper);
        assertEquals(List.of("操作失败，上级汇总组织的汇总编报处理单已是非暂存状态，请检查。"),
                run("unaudit", "ifp_plansum", ids[1]).getAllErrorInfo());
        // Once the upper summary is audited, the refusal changes to asking for the upper one to be
        // unaudited first.
        run("audit", "ifp_plansum", ids[0]);
        assertEquals(List.of("操作失败，请先反审核上级汇总组织的汇总编报处理单。"),
                run("unaudit", "ifp_plansum", ids[1]).getAllErrorInfo());
        // Neither refusal touches the lower summary, which stays at "C".
        assertEquals("C", load("ifp_plansum", ids[1]).getString("billstatus"));

        assertTrue(run("unaudit", "ifp_plansum", ids[0]).isSuccess());

        assertEquals("supersuming", load("ifp_plansum", ids[1]).getString("bizstatus"));
    }

    /**
     * [summary, edit]: an audited top summary that set the edit's only row from 100 to 80.
     */
    private static DynamicObject[] auditedTop() {
        // The genplanedit run creates the edit and summary bills that bills(...) reads back, so it
        // has to come before those lookups.
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject edit = bills("ifp_planedit", tpl)[0];
        DynamicObject src = edit.getDynamicObjectCollection("entryentity").addNew();
        src.set("amt_1", 100);
        // The edit is saved before the summary row refers to it and its row by key.
        save(edit);
        DynamicObject sum = bills("ifp_plansum", tpl)[0];
        DynamicObject row = sum.getDynamicObjectCollection("entryentity").addNew();
        row.set("planeditid", edit.getPkValue());
        row.set("planeditentryid", src.getPkValue());
        // An auditamt_1 of 80, different from the row's 100, makes both the audit's overwrite and
        // the unaudit's restore visible.
        row.set("auditamt_1", 80);
        save(sum);
        // Every test that calls this starts from an audited summary, so the helper fails at once
        // if the audit is refused.
        assertTrue(run("audit", "ifp_plansum", sum.getPkValue()).isSuccess());
        return new DynamicObject[]{sum, edit};
    }
}
