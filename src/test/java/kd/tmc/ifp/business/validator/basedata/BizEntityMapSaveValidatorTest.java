/*
 * Save of a business entity map: a valid map is stored; a missing column set or entity, and rows
 * lacking a property or fixed value, repeating a property or naming a field of the wrong kind are
 * refused.
 */
package kd.tmc.ifp.business.validator.basedata;

import static kd.tmc.ifp.business.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Each test saves new maps through the platform save operation and then looks them up by key to
 * see whether they were stored.
 */
class BizEntityMapSaveValidatorTest {

    /** A map on ifp_planedit; each row is {editdim, isdefine, bizprop, defval}. */
    private static DynamicObject map(boolean withColumnSet, boolean withEntity, Object[]... rows) {
        DynamicObject map = TmcDataServiceHelper.newDynamicObject("ifp_bizentitymap");
        // A missing column set or entity is stored as null, which is what the header checks
        // refuse.
        map.set("columnset", withColumnSet ? columnSet(true) : null);
        map.set("bizentity", withEntity ? baseData("bos_entityobject", "ifp_planedit") : null);
        // With no row arguments the map has no dimentry rows, as in the first two maps of the
        // refusal test.
        for (Object[] values : rows) {
            DynamicObject row = map.getDynamicObjectCollection("dimentry").addNew();
            row.set("editdim", values[0]);
            row.set("isdefine", values[1]);
            row.set("bizprop", values[2]);
            row.set("defval", values[3]);
        }
        return map;
    }

    private static OperationResult saveOp(DynamicObject... maps) {
        return OperationServiceHelper.executeOperate("save", "ifp_bizentitymap", maps, OperateOption.create());
    }

    @Test
    void savesAValidMap() {
        // The two valid row shapes are a defined row with a fixed value and no property, and a
        // plain row with a property and no fixed value.
        DynamicObject map = map(true, true, new Object[]{"dim_1", true, null, "rent"},
                new Object[]{"dim_2", false, "company", null});

        assertTrue(saveOp(map).isSuccess());
        assertNotNull(load("ifp_bizentitymap", map.getPkValue()));
    }

    @Test
    void refusesMissingHeaderAndBadRows() {
        // The three maps are saved in one call. The third has five rows, each breaking one rule:
        // no property, defined without a fixed value, "company" repeated in rows 3 and 4, and
        // "thisperiod" on dim_4.
        DynamicObject[] maps = {map(false, true), map(true, false), map(true, true,
                new Object[]{"dim_2", false, null, null}, new Object[]{"dim_1", true, null, null},
                new Object[]{"dim_2", false, "company", null}, new Object[]{"dim_3", false, "company", null},
                new Object[]{"dim_4", false, "thisperiod", null})};

        OperationResult result = saveOp(maps);

        // There is one message per header fault in map order, then one per bad row. The repeat is
        // reported once, without a row number.
        assertEquals(List.of("计划维度不能为空。", "业务对象不能为空。",
                "“编制对象属性分录”第1行，“对应业务对象属性”字段不能为空。",
                "“编制对象属性分录”第2行，“固定枚举值”不能为空。",
                "分录中“对应业务对象属性”的值存在重复，请检查。",
                "“编制对象属性分录”第5行中“对应业务对象属性”字段所选字段的类型与“编制维度”不匹配。"), result.getAllErrorInfo());
        // None of the maps is stored, including the third, whose rows 3 and 4 break only the
        // repeat rule.
        for (DynamicObject map : maps) {
            assertNull(load("ifp_bizentitymap", map.getPkValue()));
        }
    }
}
