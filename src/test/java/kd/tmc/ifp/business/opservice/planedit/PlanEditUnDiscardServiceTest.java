/*
 * Undiscard of plan edit bills: back to editing and saved, the summary's count moved back from
 * no-need to undone; refused for a bill not discarded and once the summary is submitted.
 */
package kd.tmc.ifp.business.opservice.planedit;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One test walks through success and both refusals in order, each step relying on the state the
 * last one left.
 */
class PlanEditUnDiscardServiceTest {

    @Test
    void undiscardRestoresTheBillAndTheSummaryCountOrIsRefused() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject[] b = bills("ifp_planedit", tpl);
        // b[0] and b[1] are discarded, leaving the summary at undone 1 and no-need 2.
        run("discard", "ifp_planedit", b[0].getPkValue(), b[1].getPkValue());

        assertTrue(run("undiscard", "ifp_planedit", b[0].getPkValue()).isSuccess());

        DynamicObject bill = load("ifp_planedit", b[0].getPkValue());
        assertEquals("editing", bill.getString("bizstatus"));
        assertEquals("A", bill.getString("billstatus"));
        DynamicObject sum = bills("ifp_plansum", tpl)[0];
        // One bill moved back: undone 1 to 2, no-need 2 to 1.
        assertEquals(2, sum.getInt("undonum"));
        assertEquals(1, sum.getInt("noneednum"));

        // b[2] was never discarded, so it is refused.
        assertEquals(List.of("业务状态不为零申报，不允许取消零申报，请检查。"),
                run("undiscard", "ifp_planedit", b[2].getPkValue()).getAllErrorInfo());
        // A summary set to B blocks undiscard of b[1], which keeps noplan and leaves noneednum at
        // 1.
        sum.set("billstatus", "B");
        save(sum);
        assertEquals(List.of("上级汇总组织汇总编报处理单已提交，不允许取消零申报。"),
                run("undiscard", "ifp_planedit", b[1].getPkValue()).getAllErrorInfo());
        assertEquals("noplan", load("ifp_planedit", b[1].getPkValue()).getString("bizstatus"));
        assertEquals(1, load("ifp_plansum", sum.getPkValue()).getInt("noneednum"));
    }
}
