/*
 * The tests' one shared fixture: base data, org sets, column sets and templates saved to the
 * in-memory store, and short ways to run an operation and read bills back. Each call makes new
 * objects, so tests do not see each other's data.
 */
package kd.tmc.ifp.business;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public final class Fixture {

    private Fixture() {
    }

    public static Date date(String isoDate) {
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static DynamicObject baseData(String entity, String number) {
        DynamicObject object = TmcDataServiceHelper.newDynamicObject(entity);
        object.set("number", number);
        object.set("name", number);
        return save(object);
    }

    /**
     * An org set of a root org with two children; gathering, the root is an edit-and-sum gather
     * node. Rows are [root, child 1, child 2].
     */
    public static DynamicObject orgSet(boolean gather) {
        DynamicObject orgSet = TmcDataServiceHelper.newDynamicObject("ifp_editorgset");
        orgSet.set("number", "OS");
        orgSet.set("enable", true);
        orgSet.set("plangather", gather);
        orgSet.set("exratetable", baseData("bd_exratetable", "RATE"));
        DynamicObject root = addOrgRow(orgSet, 0L, gather);
        addOrgRow(orgSet, root.getLong("id"), false);
        addOrgRow(orgSet, root.getLong("id"), false);
        return save(orgSet);
    }

    /**
     * A row for a new org under the row pid, saved with the org set so that it has its id.
     */
    public static DynamicObject addOrgRow(DynamicObject orgSet, long pid, boolean gather) {
        DynamicObject row = orgSet.getDynamicObjectCollection("treeentry").addNew();
        row.set("pid", pid);
        row.set("eorg", baseData("bos_org", "ORG"));
        row.set("eisenable", true);
        row.set("eisgather", gather);
        row.set("egathercontrol", gather ? "editsum" : null);
        save(orgSet);
        return row;
    }

    /**
     * A column set whose dim_1 row ("Subject") is must-input or not.
     */
    public static DynamicObject columnSet(boolean dim1MustInput) {
        DynamicObject columnSet = TmcDataServiceHelper.newDynamicObject("ifp_editcolumnset");
        columnSet.set("number", "CS");
        DynamicObject row = columnSet.getDynamicObjectCollection("dimentry").addNew();
        row.set("editdim", "dim_1");
        row.set("viewname", "Subject");
        row.set("mustinput", dim1MustInput);
        return save(columnSet);
    }

    /**
     * An enabled monthly template effective 2026-03-10.
     */
    public static DynamicObject template(DynamicObject orgSet, boolean roll, int rollNum) {
        DynamicObject tpl = TmcDataServiceHelper.newDynamicObject("ifp_planedittpl");
        tpl.set("number", "TPL");
        tpl.set("enable", true);
        tpl.set("editorgset", orgSet);
        tpl.set("editcolumn", columnSet(true));
        tpl.set("currency", baseData("bd_currency", "CNY"));
        tpl.set("plancycle", "month");
        tpl.set("isroll", roll);
        tpl.set("rollnum", rollNum);
        tpl.set("effectdate", date("2026-03-10"));
        return save(tpl);
    }

    /**
     * Ids of the [upper, lower] summaries generated on an org set whose first child gathers over a
     * grandchild.
     */
    public static Object[] twoLevelSummaries() {
        DynamicObject orgSet = orgSet(true);
        DynamicObject child = orgSet.getDynamicObjectCollection("treeentry").get(1);
        child.set("eisgather", true);
        child.set("egathercontrol", "editsum");
        addOrgRow(orgSet, child.getLong("id"), false);
        DynamicObject tpl = template(orgSet, false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        DynamicObject[] sums = bills("ifp_plansum", tpl);
        return new Object[]{sums[0].getPkValue(), sums[1].getPkValue()};
    }

    /**
     * The plan edit bills genplanedit makes for a new template on a non-gathering org set.
     */
    public static DynamicObject[] planEdits() {
        DynamicObject tpl = template(orgSet(false), false, 0);
        run("genplanedit", "ifp_planedittpl", tpl.getPkValue());
        return bills("ifp_planedit", tpl);
    }

    public static OperationResult run(String opKey, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create());
    }

    public static DynamicObject load(String entity, Object id) {
        return TmcDataServiceHelper.loadSingleFromCache(id, entity);
    }

    /**
     * The bills of the template in the entity, in the order they were made.
     */
    public static DynamicObject[] bills(String entity, DynamicObject tpl) {
        return TmcDataServiceHelper.load(entity, "", new QFilter("plantpl", "=", tpl.getPkValue()).toArray());
    }
}
