/*
 * Disable of an org set: allowed once its template's bills are all audited, refused while one is
 * open.
 */
package kd.tmc.ifp.business.validator.basedata;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Both tests build an org set with a template, generate its bills, then set billstatus by hand
 * before disabling.
 */
class EditOrgSetDisableValidatorTest {

    @Test
    void disablesWhenAllBillsAreAudited() {
        DynamicObject orgSet = orgSet(true);
        DynamicObject tpl = template(orgSet, false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        // Every edit and summary bill gets "C" through a plain save, without an audit run, and
        // that is enough for the disable to pass.
        for (String entity : new String[]{"ifp_planedit", "ifp_plansum"}) {
            for (DynamicObject bill : bills(entity, tpl)) {
                bill.set("billstatus", "C");
                save(bill);
            }
        }

        assertTrue(run("disable", "ifp_editorgset", orgSet.getPkValue()).isSuccess());
        // A successful disable clears enable.
        assertFalse(load("ifp_editorgset", orgSet.getPkValue()).getBoolean("enable"));
    }

    @Test
    void refusesWhileASummaryIsOpen() {
        DynamicObject orgSet = orgSet(true);
        DynamicObject tpl = template(orgSet, false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        // Only the edits are set to "C". The generated summaries keep their status, and that is
        // what keeps the org set from being disabled.
        for (DynamicObject edit : bills("ifp_planedit", tpl)) {
            edit.set("billstatus", "C");
            save(edit);
        }

        OperationResult result = run("disable", "ifp_editorgset", orgSet.getPkValue());

        assertEquals(List.of("禁用失败，存在在途的计划编制单或汇总编报处理单。"), result.getAllErrorInfo());
        // After the refusal, enable is still true.
        assertTrue(load("ifp_editorgset", orgSet.getPkValue()).getBoolean("enable"));
    }
}
