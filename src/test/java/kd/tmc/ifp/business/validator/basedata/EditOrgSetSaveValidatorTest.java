/*
 * Save of an org set: a valid tree is stored; no rows and broken gather rules are refused.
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

class EditOrgSetSaveValidatorTest {

    /** A new org set with one root row per flag, each row's eisgather set to the flag. */
    private static DynamicObject newSet(boolean gather, boolean... roots) {
        DynamicObject set = TmcDataServiceHelper.newDynamicObject("ifp_editorgset");
        set.set("plangather", gather);
        for (int i = 0; i < roots.length; i++) {
            DynamicObject row = set.getDynamicObjectCollection("treeentry").addNew();
            // Ids 1, 2, ... with pid 0 make every row a root, and a child row links to a root by
            // giving that id as its pid.
            row.set("id", i + 1L);
            row.set("pid", 0L);
            row.set("eorg", baseData("bos_org", "ORG"));
            row.set("eisgather", roots[i]);
        }
        return set;
    }

    private static OperationResult saveOp(DynamicObject... sets) {
        return OperationServiceHelper.executeOperate("save", "ifp_editorgset", sets, OperateOption.create());
    }

    @Test
    void savesAGatherTreeWithOneGatheringRoot() {
        DynamicObject set = newSet(true, true);
        // The child hangs under root id 1 with eisgather unset, so the tree has exactly one
        // gathering root.
        DynamicObject child = set.getDynamicObjectCollection("treeentry").addNew();
        child.set("pid", 1L);
        child.set("eorg", baseData("bos_org", "ORG"));

        assertTrue(saveOp(set).isSuccess());
        // Both the root and the child are stored.
        assertEquals(2, load("ifp_editorgset", set.getPkValue()).getDynamicObjectCollection("treeentry").size());
    }

    @Test
    void refusesNoRowsAndBrokenGatherRules() {
        // Four sets are saved: gather with no rows, gather with two gathering roots, gather with
        // one non-gathering root, and no gather but a gathering second root.
        DynamicObject[] sets = {newSet(true), newSet(true, true, true), newSet(true, false), newSet(false, false, true)};

        OperationResult result = saveOp(sets);

        // There is one message per set in array order, and the two-root set is reported as a
        // structure error.
        assertEquals(List.of("分录数据不能为空，请检查。", "分录数据组织结构错误，请检查。",
                "开启“计划汇总”时，最顶级的汇总组织应开启“汇总审批节点”。",
                "当“计划汇总”关闭时，分录数据的“汇总审批节点”都应关闭。"), result.getAllErrorInfo());
        // None of the four sets is stored.
        for (DynamicObject set : sets) {
            assertNull(load("ifp_editorgset", set.getPkValue()));
        }
    }
}
