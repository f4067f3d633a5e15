/*
 * Unaudit of plan edit bills: back to editing, the summary's counts moved back and its rows of this
 * bill removed; refused while adjusted, after the summary is submitted, for a zero declaration and
 * once a next period bill exists.
 */
package kd.tmc.ifp.business.opservice.planedit;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Each test works on the three audited March bills from audited(), whose summary starts at done 3
 * and undone 0.
 */
class PlanEditUnAuditServiceTest {

    @Test
    void backToEditingWithSummaryCountsAndRowsBack() {
        DynamicObject tpl = audited();
        DynamicObject bill = bills("ifp_planedit", tpl)[0];
        DynamicObject sum = bills("ifp_plansum", tpl)[0];
        DynamicObjectCollection rows = sum.getDynamicObjectCollection("entryentity");
        // Two summary rows: one sourced from this bill's billno and one from "OTHER", so only the
        // first should be removed.
        rows.addNew().set("srcno", bill.getString("billno"));
        rows.addNew().set("srcno", "OTHER");
        save(sum);

        assertTrue(run("unaudit", "ifp_planedit", bill.getPkValue()).isSuccess());

        assertEquals("editing", load("ifp_planedit", bill.getPkValue()).getString("bizstatus"));
        sum = load("ifp_plansum", sum.getPkValue());
        // The bill moves back: done 3 to 2, undone 0 to 1.
        assertEquals(2, sum.getInt("donenum"));
        assertEquals(1, sum.getInt("undonum"));
        rows = sum.getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        // The row left is the one whose srcno is not this bill's billno.
        assertEquals("OTHER", rows.get(0).getString("srcno"));
    }

    @Test
    void refusedWhenAdjustedSummarySubmittedNoplanOrNextPeriod() {
        DynamicObject tpl = audited();
        DynamicObject[] b = bills("ifp_planedit", tpl);
        // b[0] is marked adjusted and b[1] a zero declaration by setting the fields directly.
        b[0].set("adjuststatus", "ingadjust");
        b[1].set("bizstatus", "noplan");
        save(b[0]);
        save(b[1]);
        // Two bills, two messages, in the order of the ids.
        assertEquals(List.of("计划未调整的编制单才允许反审核。", "零申报单据不允许反审核。"),
                run("unaudit", "ifp_planedit", b[0].getPkValue(), b[1].getPkValue()).getAllErrorInfo());
        DynamicObject sum = bills("ifp_plansum", tpl)[0];
        // A summary set to B blocks unaudit of b[2]; it is set back to A before the next case so
        // only one refusal applies at a time.
        sum.set("billstatus", "B");
        save(sum);
        assertEquals(List.of("上级汇总组织汇总编报处理单已提交，不允许反审核。"),
                run("unaudit", "ifp_planedit", b[2].getPkValue()).getAllErrorInfo());
        sum.set("billstatus", "A");
        save(sum);
        // A bill of the same template ending 2026-04-30, a month after the March bills, is enough
        // to block the unaudit.
        DynamicObject next = TmcDataServiceHelper.newDynamicObject("ifp_planedit");
        next.set("plantpl", tpl);
        next.set("thisenddate", date("2026-04-30"));
        save(next);
        assertEquals(List.of("操作失败，已有下期计划编制单，该计划编制单不能反审核。"),
                run("unaudit", "ifp_planedit", b[2].getPkValue()).getAllErrorInfo());

        // No refusal changes a bill: all three stay C and the summary keeps done count 3.
        for (DynamicObject bill : b) {
            assertEquals("C", load("ifp_planedit", bill.getPkValue()).getString("billstatus"));
        }
        assertEquals(3, load("ifp_plansum", sum.getPkValue()).getInt("donenum"));
    }

    private static DynamicObject audited() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        // The ids are collected into an Object[] so they pass to run as one varargs array.
        run("audit", "ifp_planedit", Arrays.stream(bills("ifp_planedit", tpl)).map(DynamicObject::getPkValue).toArray());
        return tpl;
    }
}
