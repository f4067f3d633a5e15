/*
 * Finds plan edit bills of a template's current period, and keeps each plan edit bill's adjustment
 * status in step with the plan adjust bills bound to it. The max-date lookups return, per plan
 * edit, the latest business date among its other adjust bills in a given bill status. Adjust-bill
 * handling runs in two steps that share one map: dealAdjustBillBeforeProcess records each adjust
 * bill's stored planeditid, then dealAdjustBillProcess marks newly bound edits as adjusting and
 * recomputes the status of edits an adjust bill was moved away from. getEntryMustInputValidMsg
 * checks entry rows against the template's must-input columns.
 */
package kd.tmc.ifp.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.common.bean.PlanCycleBean;
import kd.tmc.ifp.common.enums.PlanEditAdjustStatusEnum;

public class PlanEditHelper {

    /**
     * Comma-separated field list: the twelve dim_ fields plus the currency and business entity ids
     * of an entry row.
     */
    public static final String ENTRY_PROP = "dim_1,dim_2,dim_3,dim_4,dim_5,dim_6,dim_7,dim_8,dim_9,dim_10,dim_11,dim_12,ecurrency.id,bizentity.id";

    public static DynamicObjectCollection getCurrentPeriodPlanEditBills(DynamicObject planTpl) {
        // The cycle is derived only from the template's cycle type, rolling settings, start and
        // end dates and difdays; its end date then picks out the edit bills of that period.
        PlanCycleBean currentCycle = PlanCycleBean.getCurrentPeriodFromNextPeriod(planTpl.getString("plancycle"), planTpl.getBoolean("isroll"), planTpl.getInt("rollnum"), planTpl.getDate("startdate"), planTpl.getDate("enddate"), planTpl.getInt("difdays"));

        QFilter qFilter = new QFilter("plantpl", "=", planTpl.getPkValue());
        qFilter.and(new QFilter("thisenddate", "=", currentCycle.getThisenddate()));

        return QueryServiceHelper.query("ifp_planedit", "company,billstatus,bizstatus,adjuststatus", new QFilter[]{qFilter});
    }

    /**
     * 计划编制ID_非暂存调整单最大业务日期
     */
    public static Map<Long, Date> getDbPlanEditMaxAdjustDateMap(ExtendedDataEntity[] dataEntity) {
        // Adjust bills in SAVE status are ignored, so only submitted or later bills set the date.
        QFilter statusQfilter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        return getDbPlanEditByQfilter(dataEntity, statusQfilter);
    }

    public static Map<Long, Date> getDbPlanEditMaxAuditAdjust(ExtendedDataEntity[] dataEntity) {
        QFilter statusQfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return getDbPlanEditByQfilter(dataEntity, statusQfilter);
    }

    private static Map<Long, Date> getDbPlanEditByQfilter(ExtendedDataEntity[] dataEntity, QFilter statusQfilter) {
        // Result maps planeditid to the latest bizdate; edits with no matching adjust bill get no
        // entry.
        Map<Long, Date> dbAdjustMap = new HashMap<>(dataEntity.length);
        // Empty planeditid values are dropped so unbound adjust bills add nothing to the IN list.
        Object[] planEditIds = Arrays.stream(dataEntity).map(r -> r.getDataEntity())
                .map(r -> r.getLong("planeditid"))
                .filter(EmptyUtil::isNoEmpty).toArray();

        Object[] currentAdjustIds = Arrays.stream(dataEntity).map(r -> r.getDataEntity())
                .map(r -> r.getLong("id")).toArray();

        QFilter qFilter = new QFilter("planeditid", "in", planEditIds);
        // The bills being processed are excluded so their own dates never count against them.
        qFilter.and(new QFilter("id", "not in", currentAdjustIds));
        qFilter.and(statusQfilter);
        DynamicObjectCollection dbPlanAdjustCols = QueryServiceHelper.query("ifp_planadjust", "id,planeditid,bizdate", new QFilter[]{qFilter}, "");

        // Groups the other adjust bills by edit and keeps the one with the greatest bizdate, e.g.
        // edit 10 with bizdates d1 < d2 ends as 10 → d2; every group is non-empty, so each
        // Optional holds a value.
        Map<Long, Optional<DynamicObject>> dbMap = dbPlanAdjustCols.stream()
                .collect(Collectors.groupingBy(r -> r.getLong("planeditid"), Collectors.maxBy(Comparator.comparing(r -> r.getDate("bizdate")))));
        for (Map.Entry<Long, Optional<DynamicObject>> entry : dbMap.entrySet()) {
            entry.getValue().ifPresent(dynamicObject -> {
                dbAdjustMap.put(entry.getKey(), dynamicObject.getDate("bizdate"));
            });
        }
        return dbAdjustMap;
    }

    /**
     * Fills dbMap with adjust id → planeditid as stored; it must run while the database still
     * holds the previous binding, because dealAdjustBillProcess compares these values with the new
     * ones. Bills not yet in the database get no entry.
     */
    public static void dealAdjustBillBeforeProcess(List<ExtendedDataEntity> dataEntities, Map<Long, Long> dbMap) {
        Object[] adjustIds = dataEntities.stream().map(r -> r.getDataEntity()).map(r -> r.getLong("id")).toArray();
        DynamicObjectCollection dbAdjustBills = QueryServiceHelper.query("ifp_planadjust", "id,planeditid", new QFilter[]{new QFilter("id", "in", adjustIds)});
        for (DynamicObject dbBill : dbAdjustBills) {
            dbMap.put(dbBill.getLong("id"), dbBill.getLong("planeditid"));
        }
    }


    /**
     * dbMap must come from dealAdjustBillBeforeProcess for the same bills; without it, edits an
     * adjust bill was moved away from keep a stale status.
     */
    public static void dealAdjustBillProcess(DynamicObject[] dataEntities, Map<Long, Long> dbMap) {
        List<DynamicObject> waitPlanEdits = new ArrayList<>(dataEntities.length);
        Set<Long> dbEditSet = new HashSet<>(dataEntities.length);

        Map<Long, DynamicObject> planEditDataMap = getCurrentBindingEditBills(dataEntities);
        for (DynamicObject planAdjust : dataEntities) {
            Long planEditId = planAdjust.getLong("planeditid");
            DynamicObject planEdit = planEditDataMap.get(planEditId);
            if (planEdit != null) {
                // Any edit now bound to an adjust bill is marked INGADJUST regardless of that
                // bill's status.
                planEdit.set("adjuststatus", PlanEditAdjustStatusEnum.INGADJUST.getValue());
                waitPlanEdits.add(planEdit);
            }

            // 如果数据库中已绑定其他计划编制,需要进行处理
            Long dbEditId = dbMap.get(planAdjust.getLong("id"));
            // Example: adjust 5 stored with edit 7 but now bound to edit 8 puts 7 in dbEditSet; an
            // unchanged binding or a bill with no stored binding adds nothing.
            if (EmptyUtil.isNoEmpty(dbEditId) && !dbEditId.equals(planEditId)) {
                dbEditSet.add(dbEditId);
            }
        }

        if (EmptyUtil.isNoEmpty(waitPlanEdits)) {
            SaveServiceHelper.update(waitPlanEdits.toArray(new DynamicObject[0]));
        }

        // 处理数据库中已绑定的计划, 需要进行维护
        if (EmptyUtil.isNoEmpty(dbEditSet)) {
            QFilter qFilter = new QFilter("planeditid", "in", dbEditSet);
            List<Long> curAdjIdList = Arrays.stream(dataEntities).map(r -> r.getLong("id")).collect(Collectors.toList());
            // Only adjust bills outside this batch decide the old edit's new status.
            qFilter.and("id", "not in", curAdjIdList);
            DynamicObjectCollection otherAdjusts = QueryServiceHelper.query("ifp_planadjust", "id,planeditid,billstatus,bizdate", new QFilter[]{qFilter});
            Map<Long, Optional<DynamicObject>> dbEditMap = otherAdjusts.stream().collect(Collectors.groupingBy(r -> r.getLong("planeditid"), Collectors.maxBy(Comparator.comparing(r -> r.getDate("bizdate")))));

            // Edits with no other adjust bill have no entry in dbEditMap and fall back to
            // NOADJUST.
            DynamicObject[] dbEditBills = TmcDataServiceHelper.load("ifp_planedit", "id,adjuststatus", new QFilter[]{new QFilter("id", "in", dbEditSet)});
            setDbEditPlanAdjustStat(dbEditBills, dbEditMap);
            SaveServiceHelper.update(dbEditBills);
        }

    }

    /**
     * Loads only id and adjuststatus of the bound edits, keyed by id; an id not found in the
     * database simply has no entry.
     */
    private static Map<Long, DynamicObject> getCurrentBindingEditBills(DynamicObject[] dataEntities) {
        Object[] ids = Arrays.stream(dataEntities).map(v -> v.getLong("planeditid"))
                .filter(EmptyUtil::isNoEmpty).toArray();
        DynamicObject[] planEditBills = TmcDataServiceHelper.load("ifp_planedit", "id,adjuststatus", new QFilter[]{new QFilter("id", "in", ids)});
        return Arrays.stream(planEditBills).collect(Collectors.toMap(r -> r.getLong("id"), Function.identity()));
    }


    /**
     * Status comes from the latest other adjust bill by bizdate: none gives NOADJUST, audited
     * gives YETADJUST, any other bill status gives INGADJUST.
     */
    private static void setDbEditPlanAdjustStat(DynamicObject[] dbEditBills, Map<Long, Optional<DynamicObject>> dbEditMap) {
        for (DynamicObject dbEdit : dbEditBills) {
            String adjustStat = PlanEditAdjustStatusEnum.NOADJUST.getValue();

            Optional<DynamicObject> adjustOp = dbEditMap.get(dbEdit.getLong("id"));
            if (EmptyUtil.isNoEmpty(adjustOp) && adjustOp.isPresent()) {
                String billStatus = adjustOp.get().getString("billstatus");
                if (BillStatusEnum.isAudit(billStatus)) {
                    adjustStat = PlanEditAdjustStatusEnum.YETADJUST.getValue();
                } else {
                    adjustStat = PlanEditAdjustStatusEnum.INGADJUST.getValue();
                }
            }
            dbEdit.set("adjuststatus", adjustStat);
        }
    }


    /**
     * Returns the message for the first empty must-input field, or null when the bill has no
     * template, the template has no edit column set, no column is must-input, or every row is
     * filled.
     */
    public static String getEntryMustInputValidMsg(DynamicObject planEdit) {
        DynamicObject planTpl = planEdit.getDynamicObject("plantpl");
        if (EmptyUtil.isEmpty(planTpl))
            return null;
        DynamicObject editColumnDO = planTpl.getDynamicObject("editcolumn");
        if (EmptyUtil.isEmpty(editColumnDO))
            return null;

        // Querying entry fields returns one flat row per dimentry of the column set.
        DynamicObjectCollection columnSets = QueryServiceHelper.query("ifp_editcolumnset"
                , "dimentry.editdim,dimentry.mustinput,dimentry.viewname"
                , new QFilter("id", "=", editColumnDO.getPkValue()).toArray());

        Map<String, String> compareMap = new HashMap<>(16);
        for (DynamicObject columnSet : columnSets) {
            boolean mustInput = columnSet.getBoolean("dimentry.mustinput");
            if (mustInput) {
                String viewName = columnSet.getString("dimentry.viewname");
                String editDim = columnSet.getString("dimentry.editdim");
                // Maps the entry property to its display name; a repeated editdim keeps the last
                // view name.
                compareMap.put(editDim, viewName);
            }
        }
        if (EmptyUtil.isEmpty(compareMap)) {
            return null;
        }

        DynamicObjectCollection entrys = planEdit.getDynamicObjectCollection("entryentity");
        // Rows are checked in order and the first gap wins; i + 1 turns the index into the
        // one-based row number shown, e.g. index 2 reports row 3.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            if (EmptyUtil.isEmpty(entry)) {
                // 空行忽略
                continue;
            }

            for (Map.Entry<String, String> dimEntry : compareMap.entrySet()) {
                String dim = dimEntry.getKey();
                String dimVal = entry.getString(dim);
                if (EmptyUtil.isEmpty(dimVal)) {
                    return String.format(ResManager.loadKDString("第%1$s行“%2$s”属性不能为空。", "PlanEditSubmitValidator_3", "tmc-ifp-business", new Object[0]), i + 1, compareMap.get(dim));
                }
            }
        }
        return null;

    }


}
