/*
 * Bitback on a plan summary: the edit named in const_bitback_var is unaudited and the one named in
 * const_bitback_var_noplan undiscarded, both back to editing and saved.
 */
package kd.tmc.ifp.business.opservice.plansum;

import static kd.tmc.ifp.business.Fixture.bills;
import static kd.tmc.ifp.business.Fixture.load;
import static kd.tmc.ifp.business.Fixture.orgSet;
import static kd.tmc.ifp.business.Fixture.run;
import static kd.tmc.ifp.business.Fixture.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The target is the summary's id, while the edits to send back reach the operation only through
 * the option's variables.
 */
class PlanSumBitBackServiceTest {

    @Test
    void sendsBackTheAuditedAndTheDiscardedEdit() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject[] edits = bills("ifp_planedit", tpl);
        // One edit is audited and one discarded, one for each variable the bitback reads.
        assertTrue(run("audit", "ifp_planedit", edits[0].getPkValue()).isSuccess());
        assertTrue(run("discard", "ifp_planedit", edits[1].getPkValue()).isSuccess());
        OperateOption option = OperateOption.create();
        // Each variable is a JSON string mapping ifp_planedit to an array of ids: the audited edit
        // in const_bitback_var, the discarded one in const_bitback_var_noplan.
        option.getVariables().put("const_bitback_var", "{\"ifp_planedit\":[" + edits[0].getPkValue() + "]}");
        option.getVariables().put("const_bitback_var_noplan", "{\"ifp_planedit\":[" + edits[1].getPkValue() + "]}");

        // executeOperate is called with the option built above, so the two variables go with the
        // bitback on the summary.
        assertTrue(OperationServiceHelper.executeOperate("bitback", "ifp_plansum",
                new Object[]{bills("ifp_plansum", tpl)[0].getPkValue()}, option).isSuccess());

        // Only the two sent-back edits are checked; edits[2] is left out.
        for (int i = 0; i < 2; i++) {
            DynamicObject edit = load("ifp_planedit", edits[i].getPkValue());
            assertEquals("editing", edit.getString("bizstatus"));
            assertEquals("A", edit.getString("billstatus"));
        }
    }
}
