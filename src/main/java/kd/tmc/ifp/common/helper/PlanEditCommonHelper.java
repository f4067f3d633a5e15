/*
 * Shared lookups of plan edit bills: the plan summary bill a plan edit reports to, and the org
 * tree of an edit org set, whose tree entry rows point at their parent row by pid (0 for a root).
 */
package kd.tmc.ifp.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class PlanEditCommonHelper {

    /**
     * The summary bill of the plan edit's parent org for the same template and period, loaded
     * whole; null when the plan edit has no parent org or there is no such summary.
     */
    public static DynamicObject getSumPlanByPlanEdit(DynamicObject planEdit) {
        DynamicObject parentOrg = planEdit.getDynamicObject("parentorg");
        if (parentOrg == null) {
            return null;
        }
        QFilter qFilter = new QFilter("company", "=", parentOrg.getPkValue());
        qFilter.and("plantpl", "=", planEdit.getLong("plantpl.id"));
        qFilter.and("thisenddate", "=", planEdit.getDate("thisenddate"));
        return TmcDataServiceHelper.loadSingle("ifp_plansum", "id,billno,billstatus,donenum,undonum,noneednum,entryentity", qFilter.toArray());
    }

    /**
     * A node per enabled row (eisenable), with the row id as text for its id, under the row its
     * pid names; disabled rows file no bill and get no node. Root rows hang under one root node
     * of id "0".
     */
    public static TreeNode getOrgTree(DynamicObjectCollection treeEntry) {
        Map<String, TreeNode> nodes = new HashMap<>(treeEntry.size() + 1);
        TreeNode root = new TreeNode("0");
        nodes.put(root.getId(), root);
        List<DynamicObject> enabled = treeEntry.stream().filter(row -> row.getBoolean("eisenable")).collect(Collectors.toList());
        enabled.forEach(row -> nodes.put(row.getString("id"), new TreeNode(row.getString("id"))));
        enabled.forEach(row -> nodes.getOrDefault(row.getString("pid"), root).addChild(nodes.get(row.getString("id"))));
        return root;
    }

    /**
     * Walking up from the row whose id is pid, the org of the first gather row; null when there is
     * none.
     */
    public static DynamicObject getParentOrgInLoop(DynamicObjectCollection treeEntry, long pid) {
        Map<Long, DynamicObject> rows = new HashMap<>(treeEntry.size());
        treeEntry.forEach(row -> rows.put(row.getLong("id"), row));
        for (DynamicObject row = rows.get(pid); row != null; row = rows.get(row.getLong("pid"))) {
            if (row.getBoolean("eisgather")) {
                return row.getDynamicObject("eorg");
            }
        }
        return null;
    }
}
