/*
 * When plan adjustment bills are audited, each one's contents are written onto the ifp_planedit
 * bill it points to through planeditid. process hands the batch to updatePlanEdit, which loads
 * every referenced plan edit in one call. For each adjustment it then records change history,
 * copies the HEAD_FIELDS header values with copyValue, rebuilds the entry and subentry rows with
 * copyEntry, and marks the plan edit as YETADJUST. All changed plan edits are saved together in
 * one SaveServiceHelper call at the end, so none is persisted before the whole batch has been
 * copied. Field names read in HEAD_FIELDS and copyEntry are also listed in getSelector.
 */
package kd.tmc.ifp.business.opservice.planadjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.common.enums.PlanEditAdjustStatusEnum;

/**
 * @description 预算调整单审核的时候更新最新预算申请单
 */
public class PlanAdjustAuditService extends AbstractTmcBizOppService {

    /** 单据头需要的引用 */
    public static List<String> HEAD_FIELDS = Arrays.asList(
            "company", "bizdate", "plantpl", "currency", "startdate", "enddate", "parentorg", "exratetable", "thisenddate", "thisperiodyear", "thisperiod", "description"
    );


    /**
     * Builds the field list for the adjustment bills: planeditid to find the target, the header
     * names matching HEAD_FIELDS, and every entry and subentry field that copyEntry reads. Keep it
     * in step with HEAD_FIELDS and copyEntry when a field is added.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(64);
        selector.add("planeditid");
        selector.add("company");
        selector.add("bizdate");
        selector.add("plantpl");
        selector.add("currency");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("parentorg");
        selector.add("exratetable");
        selector.add("thisenddate");
        selector.add("thisperiodyear");
        selector.add("thisperiod");
        selector.add("description");
        selector.add("entryentity");
        selector.add("entryentity.bizentity");
        // 12个维度
        for (int i = 1; i <= 12; i++) {
            // Adds entryentity.dim_1 through entryentity.dim_12, the same twelve names copyEntry
            // copies.
            String dimProp = "dim_" + i;
            selector.add("entryentity." + dimProp);
        }

        selector.add("entryentity.ecurrency");
        selector.add("entryentity.quotation");
        selector.add("entryentity.exrate");
        // 预算申请13期字段
        // 13期调整字段
        for (int i = 1; i <= 13; i++) {
            // Each pass adds one amt_ and one chgamt_ name, so periods 1 to 13 give 26 entry
            // fields.
            String amtProp = "amt_" + i;
            String chgAmtProp = "chgamt_" + i;
            selector.add("entryentity." + amtProp);
            selector.add("entryentity." + chgAmtProp);
        }
        // 调整后金额
        selector.add("entryentity.amttotal");
        selector.add("entryentity.chgamttotal");
        selector.add("entryentity.otherremark");
        selector.add("entryentity.seq");
        // 维度数据值
        selector.add("subentryentity");
        selector.add("subentryentity.subdimtype");
        selector.add("subentryentity.subquerydata");
        selector.add("subentryentity.subfieldtype");
        selector.add("subentryentity.subbasedatetype");
        selector.add("subentryentity.subfieldprop");
        selector.add("subentryentity.subfieldval");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 审核调整预算申请单
        updatePlanEdit(dataEntities);
    }

    /**
     * @description 调整单审核的时候更新预算申请单
     * @param dataEntities
     */
    private void updatePlanEdit(DynamicObject[] dataEntities) {
        // One load for the whole batch instead of one per bill; the keys are the plan edit primary
        // keys.
        Map<Object, DynamicObject> planEditDataMap = loadPlanEditDataMap(Arrays.asList(dataEntities));
        List<DynamicObject> waitPlanEdits = new ArrayList<>();
        for (DynamicObject planAdjust : dataEntities) {
            // getLong returns a boxed Long, used as the lookup key into the map built from
            // getPkValue.
            Object planEditId = planAdjust.getLong("planeditid");
            DynamicObject planEdit = planEditDataMap.get(planEditId);
            // A null here means the id was dropped as empty or no plan edit with that id was
            // loaded; such adjustments are skipped without error. If two adjustments in the batch
            // name the same plan edit, both write into the same loaded object and the later one's
            // values are what get saved.
            if (planEdit != null) {
                // 保存历史
                saveHistory(planEdit, planAdjust);
                // 抬头
                copyValue(planAdjust, planEdit, HEAD_FIELDS);
                // 金额分录
                copyEntry(planAdjust, planEdit);
                // 预算调整状态更改为已调整
                planEdit.set("adjuststatus", PlanEditAdjustStatusEnum.YETADJUST.getValue());
                waitPlanEdits.add(planEdit);
            }
        }
        // 保存预算申请单
        if (EmptyUtil.isNoEmpty(waitPlanEdits)) {
            // Saving only when something changed avoids an empty save call.
            SaveServiceHelper.save(waitPlanEdits.toArray(new DynamicObject[0]));
        }
    }

    /**
     * @description 保存历史记录
     * @param planEditBill
     * @param planAdjustBill
     */
    public static void saveHistory(DynamicObject planEditBill, DynamicObject planAdjustBill) {
        // Called before copyValue and copyEntry, so planEditBill still holds its pre-adjustment
        // values when passed in. The adjustment's pk, entity name and billno identify the source,
        // and the literal planadjust tags the kind of change.
        BillChangeHistoryHelper.addChangeHistory((Long) planAdjustBill.getPkValue(), planAdjustBill.getDataEntityType().getName(),
                planAdjustBill.getString("billno"), "planadjust", planEditBill.getString("billno"), planEditBill);
    }

    /**
     * 加载预算申请单
     * @param planAdjusts
     * @return
     */
    private Map<Object, DynamicObject> loadPlanEditDataMap(List<DynamicObject> planAdjusts) {
        // Collects the referenced ids, dropping any that EmptyUtil treats as empty, so adjustments
        // without a plan edit never reach the load.
        Object[] ids = planAdjusts.stream().map(v -> v.getLong("planeditid")).filter(EmptyUtil::isNoEmpty).toArray();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("ifp_planedit");
        DynamicObject[] planEditBills = TmcDataServiceHelper.load(ids, type);

        if (EmptyUtil.isNoEmpty(planEditBills)) {
            // Indexes the loaded bills by primary key so updatePlanEdit can find each one by
            // planeditid.
            return Arrays.stream(planEditBills).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        } else {
            // Returning an empty map instead of null lets the caller use get without a null check;
            // every adjustment is then skipped.
            return Collections.emptyMap();
        }
    }

    /**
     * 复制值
     * @param planAdjust
     * @param planEdit
     * @param fields
     */
    private void copyValue(DynamicObject planAdjust, DynamicObject planEdit, List<String> fields) {
        // Overwrites each named field on the plan edit with the adjustment's value, null included,
        // so a blank header field on the adjustment blanks it on the plan edit.
        for (String field : fields) {
            planEdit.set(field, planAdjust.get(field));
        }
    }

    /**
     * 复制分录
     * @param planAdjust
     * @param planEdit
     */
    private void copyEntry(DynamicObject planAdjust, DynamicObject planEdit) {
        DynamicObjectCollection adjustEntryEntities = planAdjust.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection editEntryEntities = planEdit.getDynamicObjectCollection("entryentity");
        // Clearing first makes the adjustment's rows replace, not merge with, the plan edit's
        // rows. A row present only on the plan edit is dropped, and an adjustment with no rows
        // leaves the plan edit with none.
        editEntryEntities.clear();

        for (DynamicObject adjustEntryEntity : adjustEntryEntities) {
            // addNew appends a fresh row to the cleared collection, so rows come out in the
            // adjustment's order.
            DynamicObject editEntryEntity = editEntryEntities.addNew();
            editEntryEntity.set("bizentity", adjustEntryEntity.get("bizentity"));
            // 12个维度
            for (int i = 1; i <= 12; i++) {
                String dimProp = "dim_" + i;
                editEntryEntity.set(dimProp, adjustEntryEntity.get(dimProp));
            }

            editEntryEntity.set("ecurrency", adjustEntryEntity.get("ecurrency"));
            editEntryEntity.set("quotation", adjustEntryEntity.get("quotation"));
            editEntryEntity.set("exrate", adjustEntryEntity.get("exrate"));
            // 预算申请13期字段
            // 13期调整字段
            for (int i = 1; i <= 13; i++) {
                String amtProp = "amt_" + i;
                String chgAmtProp = "chgamt_" + i;
                editEntryEntity.set(amtProp, adjustEntryEntity.get(amtProp));
                editEntryEntity.set(chgAmtProp, adjustEntryEntity.get(chgAmtProp));
            }
            // 调整后金额
            editEntryEntity.set("amttotal", adjustEntryEntity.get("amttotal"));
            editEntryEntity.set("chgamttotal", adjustEntryEntity.get("chgamttotal"));
            editEntryEntity.set("otherremark", adjustEntryEntity.get("otherremark"));
            // seq is carried over as well, so the row numbering matches the adjustment's.
            editEntryEntity.set("seq", adjustEntryEntity.get("seq"));

            // 预算调整单
            DynamicObjectCollection adjustSubEntryEntities = adjustEntryEntity.getDynamicObjectCollection("subentryentity");
            // 预算申请单
            DynamicObjectCollection subEntryEntities = editEntryEntity.getDynamicObjectCollection("subentryentity");
            // Subentries are rebuilt the same way: cleared, then one new row per adjustment
            // subentry with its six fields copied.
            subEntryEntities.clear();
            for (DynamicObject adjustSubEntryEntity : adjustSubEntryEntities)  {
                DynamicObject subEntryEntity = subEntryEntities.addNew();
                subEntryEntity.set("subdimtype", adjustSubEntryEntity.get("subdimtype"));
                subEntryEntity.set("subquerydata", adjustSubEntryEntity.get("subquerydata"));
                subEntryEntity.set("subfieldtype", adjustSubEntryEntity.get("subfieldtype"));
                subEntryEntity.set("subbasedatetype", adjustSubEntryEntity.get("subbasedatetype"));
                subEntryEntity.set("subfieldprop", adjustSubEntryEntity.get("subfieldprop"));
                subEntryEntity.set("subfieldval", adjustSubEntryEntity.get("subfieldval"));
            }
        }
    }

}
