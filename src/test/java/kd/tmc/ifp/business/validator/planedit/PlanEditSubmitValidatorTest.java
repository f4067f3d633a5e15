/*
 * Submit of plan edit bills: a bill whose rows differ only in their dimensions is submitted; a bill
 * with a second bill of the same company, template and period, and one with repeated dimension rows
 * and too large an amount, are refused and stay.
 */
package kd.tmc.ifp.business.validator.planedit;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class PlanEditSubmitValidatorTest {

    @Test
    void submitsOnlyTheBillWithoutTwinOrRepeatedRows() {
        DynamicObject[] b = planEdits();
        addRow(b[0], "rent");
        addRow(b[0], "rent");
        b[0].getDynamicObjectCollection("entryentity").get(0).set("amt_1", new BigDecimal("10000000000000.01"));
        save(b[0]);
        addRow(b[2], "rent");
        addRow(b[2], "salary");
        DynamicObject twin = TmcDataServiceHelper.newDynamicObject("ifp_planedit");
        for (String field : new String[]{"company", "plantpl", "thisenddate"}) {
            twin.set(field, b[1].get(field));
        }
        save(twin);

        OperationResult result = run("submit", "ifp_planedit", b[0].getPkValue(), b[1].getPkValue(), b[2].getPkValue());

        assertEquals(List.of("录入的金额值过大，请检查。", "存在编制对象、币种、编制列完全相同的计划数据，请检查。",
                "相同编制组织下，相同的计划模板同一计划周期，只允许编制一次。"), result.getAllErrorInfo());
        assertEquals("A", load("ifp_planedit", b[0].getPkValue()).getString("billstatus"));
        assertEquals("A", load("ifp_planedit", b[1].getPkValue()).getString("billstatus"));
        assertEquals("B", load("ifp_planedit", b[2].getPkValue()).getString("billstatus"));
    }

    private static void addRow(DynamicObject bill, String dim1) {
        bill.getDynamicObjectCollection("entryentity").addNew().set("dim_1", dim1);
        save(bill);
    }
}
