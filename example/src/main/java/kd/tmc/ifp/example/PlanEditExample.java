/*
 * The start: plays the user and the platform around the plug-ins. It saves the base data a user
 * already has, saves an edit org set, a column set and a monthly template through their save
 * operations, generates the template's plan edit and summary bills, and then runs the permission
 * upgrade step as the platform's upgrade would after its SQL. It prints what each step gives.
 */
package kd.tmc.ifp.example;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.ifp.business.upgrade.ImportAndExportAuthUpgradeService;

/**
 * Runs top to bottom in one pass. Each step needs what the earlier ones saved: the template refers
 * to the org set and the column set, and the generated bills are found again by the template's id.
 */
public class PlanEditExample {

    /**
     * Formats dates as year-month-day for the printed lines. Only day() uses it.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) {
        // Sets the current user before any operation runs. The user is saved first, so the
        // returned object already carries the id read here.
        RequestContext.get().setCurrUserId(baseData("bos_user", "admin").getLong("id"));
        // Group becomes the root org of the tree below, with East and West as its two children.
        DynamicObject group = baseData("bos_org", "Group");
        DynamicObject east = baseData("bos_org", "East");
        DynamicObject west = baseData("bos_org", "West");
        DynamicObject currency = baseData("bd_currency", "CNY");
        // The rate table is referenced by the org set's exratetable field.
        DynamicObject rateTable = baseData("bd_exratetable", "Standard rates");

        DynamicObject orgSet = TmcDataServiceHelper.newDynamicObject("ifp_editorgset");
        orgSet.set("number", "OS-001");
        orgSet.set("name", "Group plan scope");
        orgSet.set("enable", true);
        // Gathering is switched on for the set, and the group row is the only row with eisgather
        // true. Walking up from East or West, as PlanEditCommonHelper.getParentOrgInLoop does,
        // therefore reaches Group.
        orgSet.set("plangather", true);
        orgSet.set("exratetable", rateTable);
        // The form gives each new tree row its id; a child row names its parent row's id as pid.
        addOrgRow(orgSet, 1L, 0L, group, true);
        // A pid of 1 puts East and West under the group row. The group row's pid of 0 names no
        // row, so getOrgTree hangs it under its root node "0".
        addOrgRow(orgSet, 2L, 1L, east, false);
        addOrgRow(orgSet, 3L, 1L, west, false);
        // Goes through the save operation rather than the direct save in baseData, so the result's
        // success, message and errors can be printed.
        print("save ifp_editorgset", operate("save", orgSet));

        DynamicObject columnSet = TmcDataServiceHelper.newDynamicObject("ifp_editcolumnset");
        columnSet.set("number", "CS-001");
        columnSet.set("name", "Cash plan columns");
        // One dimension column: dim_1, shown as Subject and marked must-input.
        DynamicObject column = columnSet.getDynamicObjectCollection("dimentry").addNew();
        column.set("editdim", "dim_1");
        column.set("viewname", "Subject");
        column.set("mustinput", true);
        print("save ifp_editcolumnset", operate("save", columnSet));

        DynamicObject tpl = TmcDataServiceHelper.newDynamicObject("ifp_planedittpl");
        tpl.set("number", "TPL-001");
        tpl.set("name", "Monthly cash plan");
        tpl.set("enable", true);
        tpl.set("editorgset", orgSet);
        tpl.set("editcolumn", columnSet);
        tpl.set("currency", currency);
        tpl.set("plancycle", "month");
        // GregorianCalendar counts months from 0, so month 2 gives 2026-03-10.
        tpl.set("effectdate", new GregorianCalendar(2026, 2, 10).getTime());
        print("save ifp_planedittpl", operate("save", tpl));

        // Passes only the template's id, which save gave it above, so the operation works on the
        // stored template.
        print("genplanedit ifp_planedittpl", OperationServiceHelper.executeOperate("genplanedit", "ifp_planedittpl",
                new Object[]{tpl.getPkValue()}, OperateOption.create()));
        // One filter on plantpl serves both loads, because plan edits and plan summaries both
        // point at their template through plantpl.
        QFilter ofTemplate = new QFilter("plantpl", "=", tpl.getPkValue());
        for (DynamicObject edit : TmcDataServiceHelper.load("ifp_planedit", "", ofTemplate.toArray())) {
            // Reads the referenced orgs' numbers through the dotted paths. day() prints "-" for
            // any date the bill does not have.
            System.out.printf("plan edit %s: company %s, parent org %s, period %d-%02d (%s to %s), bill status %s, business status %s, adjust status %s%n",
                    edit.getString("billno"), edit.getString("company.number"), edit.getString("parentorg.number"),
                    edit.getInt("thisperiodyear"), edit.getInt("thisperiod"), day(edit.getDate("startdate")),
                    day(edit.getDate("thisenddate")), edit.getString("billstatus"), edit.getString("bizstatus"),
                    edit.getString("adjuststatus"));
        }
        // The undonum field is printed as the count of orgs still to report.
        for (DynamicObject sum : TmcDataServiceHelper.load("ifp_plansum", "", ofTemplate.toArray())) {
            System.out.printf("plan summary %s: company %s, period %s to %s, bill status %s, business status %s, orgs to report %d%n",
                    sum.getString("billno"), sum.getString("company.number"), day(sum.getDate("startdate")),
                    day(sum.getDate("thisenddate")), sum.getString("billstatus"), sum.getString("bizstatus"), sum.getInt("undonum"));
        }
        // Reloads the template from the store, because genplanedit was given only the id; the
        // next-period dates printed come from the stored copy, not from tpl.
        DynamicObject saved = TmcDataServiceHelper.loadSingleFromCache(tpl.getPkValue(), "ifp_planedittpl");
        System.out.printf("template %s: next period %s to %s%n", saved.getString("number"),
                day(saved.getDate("startdate")), day(saved.getDate("enddate")));

        // Grants role 1001 a permission on the template entity before the upgrade, so that the
        // upgrade step has an existing grant to work from.
        PermissionServiceHelper.addRolePermission("1001", "ifp_planedittpl", "47156aff000000ac");
        // Called directly, with the arguments the platform's upgrade would pass after running
        // ifp_upgrade.sql for the ifp app.
        UpgradeResult upgrade = new ImportAndExportAuthUpgradeService().afterExecuteSqlWithResult("1.0", "1", "ifp", "ifp_upgrade.sql");
        System.out.printf("upgrade: success %s, level %s, log %s, error %s%n", upgrade.isSuccess(), upgrade.getEl(),
                upgrade.getLog(), upgrade.getErrorInfo());
        // Lists the role's grants after the upgrade, each a pair of strings, so they can be set
        // against the one added above.
        for (String[] grant : PermissionServiceHelper.getRolePermissions("1001")) {
            System.out.printf("role 1001 holds %s / %s%n", grant[0], grant[1]);
        }
    }

    /**
     * Number and name are both set to the given text. The object is saved directly, with no
     * operation or validation, and is returned with its id.
     */
    private static DynamicObject baseData(String entity, String number) {
        DynamicObject object = TmcDataServiceHelper.newDynamicObject(entity);
        object.set("number", number);
        object.set("name", number);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * Sets each row's id by hand, as the form would. Only gather rows get egathercontrol
     * "editsum"; the others get null.
     */
    private static void addOrgRow(DynamicObject orgSet, long id, long pid, DynamicObject org, boolean gather) {
        DynamicObject row = orgSet.getDynamicObjectCollection("treeentry").addNew();
        row.set("id", id);
        row.set("pid", pid);
        row.set("eorg", org);
        row.set("eisenable", true);
        row.set("eisgather", gather);
        row.set("egathercontrol", gather ? "editsum" : null);
    }

    /**
     * Takes the entity name from the object's own type, so one helper serves all three saves.
     */
    private static OperationResult operate(String opKey, DynamicObject object) {
        return OperationServiceHelper.executeOperate(opKey, object.getDataEntityType().getName(),
                new DynamicObject[]{object}, OperateOption.create());
    }

    /**
     * getAllErrorInfo carries the validation errors, so a failed save shows why it failed.
     */
    private static void print(String operation, OperationResult result) {
        System.out.printf("%s: success %s, message %s, errors %s%n", operation, result.isSuccess(),
                result.getMessage(), result.getAllErrorInfo());
    }

    /**
     * A null date prints as "-", so bills without a date can still be printed.
     */
    private static String day(Date date) {
        return date == null ? "-" : DAY.format(date);
    }
}
