/*
 * PlanSumHelper.writeBackPlanSumOrgNum when several edits of one summary go at once: the changes
 * stack. (The 10^13 ceiling is covered by the plan summary save test, the audit write-back and
 * the restore from history by the plan summary audit and unaudit tests.)
 */
package kd.tmc.ifp.business.helper;

import static kd.tmc.ifp.business.Fixture.bills;
import static kd.tmc.ifp.business.Fixture.orgSet;
import static kd.tmc.ifp.business.Fixture.run;
import static kd.tmc.ifp.business.Fixture.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PlanSumHelperTest {

    @Test
    void discardingTwoEditsOfOneSummaryTogetherMovesBothOrgs() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject[] edits = bills("ifp_planedit", tpl);

        assertTrue(run("discard", "ifp_planedit", edits[0].getPkValue(), edits[1].getPkValue()).isSuccess());

        DynamicObject sum = bills("ifp_plansum", tpl)[0];
        assertEquals(1, sum.getInt("undonum"));
        assertEquals(2, sum.getInt("noneednum"));
    }
}
