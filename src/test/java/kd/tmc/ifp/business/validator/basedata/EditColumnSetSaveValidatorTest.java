/*
 * Save of a column set: a visible row needs a view name, a hidden one does not.
 */
package kd.tmc.ifp.business.validator.basedata;

import static kd.tmc.ifp.business.Fixture.load;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class EditColumnSetSaveValidatorTest {

    /** Saves a column set whose dim_1 row is named and whose dim_2 row has no name. */
    private static OperationResult save(DynamicObject set, boolean dim2Hidden) {
        DynamicObject row = set.getDynamicObjectCollection("dimentry").addNew();
        row.set("editdim", "dim_1");
        row.set("viewname", "Subject");
        row = set.getDynamicObjectCollection("dimentry").addNew();
        row.set("editdim", "dim_2");
        row.set("unvisible", dim2Hidden);
        return OperationServiceHelper.executeOperate("save", "ifp_editcolumnset", new DynamicObject[]{set}, OperateOption.create());
    }

    @Test
    void namelessRowIsSavedOnlyWhenHidden() {
        DynamicObject hidden = TmcDataServiceHelper.newDynamicObject("ifp_editcolumnset");
        DynamicObject visible = TmcDataServiceHelper.newDynamicObject("ifp_editcolumnset");

        assertTrue(save(hidden, true).isSuccess());
        OperationResult refused = save(visible, false);

        assertNotNull(load("ifp_editcolumnset", hidden.getPkValue()));
        assertEquals(List.of("字段配置第2行非隐藏，“显示名称”不能为空。"), refused.getAllErrorInfo());
        assertNull(load("ifp_editcolumnset", visible.getPkValue()));
    }
}
