/*
 * Save of a plan adjust bill: the bill is stored and its plan edit marked adjusting.
 */
package kd.tmc.ifp.business.opservice.planadjust;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Each check reloads the bills from storage after the operation, so it tests what the save service
 * persisted and not the objects built here.
 */
class PlanAdjustSaveServiceTest {

    @Test
    void savedAdjustMarksItsPlanEditAdjusting() {
        DynamicObject edit = planEdits()[0];
        DynamicObject adjust = TmcDataServiceHelper.newDynamicObject("ifp_planadjust");
        // The adjust bill is linked to its plan edit only through the edit's primary key in
        // planeditid; plantpl is copied so both bills name the same template.
        adjust.set("planeditid", edit.getPkValue());
        adjust.set("plantpl", edit.get("plantpl"));
        adjust.set("bizdate", date("2026-03-20"));

        OperationResult result = OperationServiceHelper.executeOperate("save", "ifp_planadjust",
                new DynamicObject[]{adjust}, OperateOption.create());

        // The error list is the failure message, so a refused save shows the validator texts
        // instead of a bare false.
        assertTrue(result.isSuccess(), result.getAllErrorInfo().toString());
        assertEquals("A", load("ifp_planadjust", adjust.getPkValue()).getString("billstatus"));
        // The edit is loaded again by its key because the in-memory edit object is not the one the
        // save service changes.
        assertEquals("ingadjust", load("ifp_planedit", edit.getPkValue()).getString("adjuststatus"));
    }
}
