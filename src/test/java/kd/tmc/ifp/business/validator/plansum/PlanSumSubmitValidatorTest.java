/*
 * Submit of a plan summary: submitted when all orgs reported and its rows match their source edit
 * rows; refused while orgs have not reported, when the source count differs from donenum +
 * noneednum, or when a source amount changed (not checked from the edit page).
 */
package kd.tmc.ifp.business.validator.plansum;

import static kd.tmc.ifp.business.Fixture.bills;
import static kd.tmc.ifp.business.Fixture.load;
import static kd.tmc.ifp.business.Fixture.orgSet;
import static kd.tmc.ifp.business.Fixture.run;
import static kd.tmc.ifp.business.Fixture.save;
import static kd.tmc.ifp.business.Fixture.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PlanSumSubmitValidatorTest {

    /**
     * The source-count refusal and the source-amount refusal share this message.
     */
    private static final String CHANGED = "来源单的数据已发生变化，请打开此单据在详情界面保存或提交。";

    @Test
    void submittedWhenRowsAreInStepWithTheirSources() {
        DynamicObject sum = inStep()[0];
        assertTrue(run("submit", "ifp_plansum", sum.getPkValue()).isSuccess());
        // A successful submit moves the stored billstatus to "B".
        assertEquals("B", status(sum));
    }

    @Test
    void refusedWhileOrgsHaveNotReportedOrTheSourceCountDiffers() {
        DynamicObject sum = inStep()[0];
        // Any undonum above 0 means a lower org has not reported.
        sum.set("undonum", 1);
        assertRefused(sum, "此汇总组织存在还未上报的下级组织，请检查。");
        sum.set("undonum", 0);
        // With undonum 0, donenum 1 and noneednum 1 the expected source count is 1 + 1 = 2, but
        // the summary has one source row, so the count differs.
        sum.set("noneednum", 1);
        assertRefused(sum, CHANGED);
    }

    @Test
    void refusedWhenASourceAmountChangedUnlessSubmittedFromTheEditPage() {
        DynamicObject[] sumAndEdit = inStep();
        DynamicObject sum = sumAndEdit[0];
        // The edit's row changes from 100 to 90 while the summary row keeps 100, so the two no
        // longer match.
        sumAndEdit[1].getDynamicObjectCollection("entryentity").get(0).set("amt_1", 90);
        save(sumAndEdit[1]);
        assertRefused(sum, CHANGED);

        OperateOption option = OperateOption.create();
        // Setting from_edit_page to "true" skips the source-amount check, so the same data now
        // submits.
        option.getVariables().put("from_edit_page", "true");
        assertTrue(OperationServiceHelper.executeOperate("submit", "ifp_plansum", new Object[]{sum.getPkValue()}, option).isSuccess());
        assertEquals("B", status(sum));
    }

    /**
     * [summary, its source edit]: all orgs done (undonum 0, donenum 1), one row copied from the
     * edit's only row.
     */
    private static DynamicObject[] inStep() {
        DynamicObject tpl = template(orgSet(true), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject edit = bills("ifp_planedit", tpl)[0];
        DynamicObject src = edit.getDynamicObjectCollection("entryentity").addNew();
        DynamicObject sum = bills("ifp_plansum", tpl)[0];
        DynamicObject row = sum.getDynamicObjectCollection("entryentity").addNew();
        // Both rows get the same dim_1, currency and amt_1 of 100, so the summary row matches its
        // source.
        for (DynamicObject r : new DynamicObject[]{src, row}) {
            r.set("dim_1", "rent");
            r.set("ecurrency", tpl.getDynamicObject("currency"));
            r.set("amt_1", 100);
        }
        // The edit is saved before the summary row copies its key, row key and bill number.
        save(edit);
        row.set("srcform", "ifp_planedit");
        row.set("srcbillid", edit.getPkValue());
        row.set("srcentryid", src.getPkValue());
        row.set("srcno", edit.getString("billno"));
        sum.set("undonum", 0);
        // undonum 0 with donenum 1 plus noneednum 0 gives 1, which equals the one source row.
        sum.set("donenum", 1);
        return new DynamicObject[]{save(sum), edit};
    }

    private static void assertRefused(DynamicObject sum, String message) {
        // The summary is saved first so that the changed header counts are stored before the
        // submit reads them, and after the refusal billstatus is still "A".
        save(sum);
        assertEquals(List.of(message), run("submit", "ifp_plansum", sum.getPkValue()).getAllErrorInfo());
        assertEquals("A", status(sum));
    }

    private static String status(DynamicObject sum) {
        return load("ifp_plansum", sum.getPkValue()).getString("billstatus");
    }
}
