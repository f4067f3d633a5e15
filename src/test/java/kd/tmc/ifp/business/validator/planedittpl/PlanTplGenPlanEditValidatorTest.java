/*
 * The refusals of genplanedit on a plan template: the current period generated but not audited,
 * audited but still summing or adjusting, and an org added to the scope whose parent's summary bill
 * is already submitted.
 */
package kd.tmc.ifp.business.validator.planedittpl;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PlanTplGenPlanEditValidatorTest {

    /** Generates the template's second run and checks it is refused with these messages. */
    private static void assertRefused(DynamicObject tpl, String... messages) {
        assertEquals(List.of(messages), run("genplanedit", "ifp_planedittpl", tpl.getPkValue()).getAllErrorInfo());
        assertEquals(date("2026-04-01"), load("ifp_planedittpl", tpl.getPkValue()).getDate("startdate"));
        assertEquals(1, bills("ifp_plansum", tpl).length);
    }

    @Test
    void refusesASecondRunWhileBillsAreNotAudited() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());

        assertRefused(tpl, "已有当期计划数据，请勿重复执行“生成计划单据”。");
        assertEquals(3, bills("ifp_planedit", tpl).length);
    }

    @Test
    void refusesWhileAuditedBillsAreSummingOrAdjusting() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject[] edits = bills("ifp_planedit", tpl);
        Object[] ids = {edits[0].getPkValue(), edits[1].getPkValue(), edits[2].getPkValue()};
        run("submit", "ifp_planedit", ids);
        run("audit", "ifp_planedit", ids);
        DynamicObject edit = load("ifp_planedit", ids[1]);
        edit.set("adjuststatus", "ingadjust");
        save(edit);

        assertRefused(tpl, "当期计划还未处理完成，不能生成下期计划。", "当期计划存在未完成的计划调整单，不能生成下期计划。");
    }

    @Test
    void refusesToAddAnOrgUnderASubmittedSummary() {
        DynamicObject orgSet = orgSet(true);
        DynamicObject tpl = template(orgSet, false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        addOrgRow(orgSet, orgSet.getDynamicObjectCollection("treeentry").get(0).getLong("id"), false);
        DynamicObject sum = bills("ifp_plansum", tpl)[0];
        sum.set("billstatus", "B");
        save(sum);

        assertRefused(tpl, "操作失败，汇总编报处理单“" + sum.getString("billno") + "”的单据状态应为“暂存”。");
        assertEquals(3, bills("ifp_planedit", tpl).length);
        assertEquals(3, load("ifp_plansum", sum.getPkValue()).getInt("undonum"));
    }
}
