/*
 * When plan adjustment bills are unaudited, each referenced ifp_planedit bill is put back to the
 * state held in its change history. unAuditProcess loads the plan edits in one call and asks
 * BillChangeHistoryHelper.genDelChangeHistory for a history bill for each. It copies that bill's
 * HEAD_FIELDS header values and its entry and subentry rows onto the plan edit, sets adjuststatus
 * to INGADJUST, and saves all changed plan edits together. The copy source is the history bill,
 * not the adjustment, which is why getSelector asks only for planeditid.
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
 * @description 预算调整单反审核的时候更新最新预算申请单
 */
public class PlanAdjustUnAuditService extends AbstractTmcBizOppService {

    /** 单据头需要的引用 */
    public static List<String> HEAD_FIELDS = Arrays.asList(
        "company", "bizdate", "plantpl", "currency", "startdate", "enddate", "parentorg", "exratetable", "thisenddate", "thisperiodyear", "thisperiod", "description"
    );

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(1);
        selector.add("planeditid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        unAuditProcess(dataEntities);
    }

    /**
     * 反审核处理
     * @param dataEntities
     */
    private void unAuditProcess(DynamicObject[] dataEntities) {
        // Same batch load as in the audit service: plan edits keyed by primary key, with ids that
        // EmptyUtil treats as empty left out.
        Map<Object, DynamicObject> planEditDataMap = loadPlanEditDataMap(Arrays.asList(dataEntities));
        List<DynamicObject> waitPlanEdits = new ArrayList<>();
        for (DynamicObject planAdjust : dataEntities) {
            Long planEditId = planAdjust.getLong("planeditid");
            DynamicObject planEdit = planEditDataMap.get(planEditId);
            // No plan edit was loaded for this id, so there is nothing to restore and the
            // adjustment is passed over.
            if (planEdit == null) {
                continue;
            }
            // The plan edit id and entity name select the history; a null result leaves the plan
            // edit untouched and unsaved.
            DynamicObject historyBill = BillChangeHistoryHelper.genDelChangeHistory(planEditId, planEdit.getDataEntityType().getName());
            if (historyBill != null) {
                // 抬头
                copyValue(historyBill, planEdit, HEAD_FIELDS);
                // 金额分录
                copyEntry(historyBill, planEdit);
                // 预算调整状态更改为调整中
                planEdit.set("adjuststatus", PlanEditAdjustStatusEnum.INGADJUST.getValue());
                // Only plan edits that received history values are queued for the single save
                // below.
                waitPlanEdits.add(planEdit);
            }
        }
        // 保存预算申请单
        if (EmptyUtil.isNoEmpty(waitPlanEdits)) {
            SaveServiceHelper.save(waitPlanEdits.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 加载预算申请单
     * @param planAdjusts
     * @return
     */
    private Map<Object, DynamicObject> loadPlanEditDataMap(List<DynamicObject> planAdjusts) {
        // Collects the plan edit ids, skipping empty ones, and loads them as ifp_planedit in one
        // call.
        Object[] ids = planAdjusts.stream().map(v -> v.getLong("planeditid")).filter(EmptyUtil::isNoEmpty).toArray();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("ifp_planedit");
        DynamicObject[] planEditBills = TmcDataServiceHelper.load(ids, type);

        if (EmptyUtil.isNoEmpty(planEditBills)) {
            return Arrays.stream(planEditBills).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        } else {
            // An empty map makes every lookup in unAuditProcess return null, so each adjustment is
            // skipped.
            return Collections.emptyMap();
        }
    }

    /**
     * 复制值
     * @param oldPlanEdit
     * @param planEdit
     * @param fields
     */
    private void copyValue(DynamicObject oldPlanEdit, DynamicObject planEdit, List<String> fields) {
        // Overwrites each named header field with the history bill's value, null included.
        for (String field : fields) {
            planEdit.set(field, oldPlanEdit.get(field));
        }
    }

    /**
     * 复制分录
     * @param oldPlanEdit
     * @param planEdit
     */
    private void copyEntry(DynamicObject oldPlanEdit, DynamicObject planEdit) {
        DynamicObjectCollection oldEditEntryEntities = oldPlanEdit.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection editEntryEntities = planEdit.getDynamicObjectCollection("entryentity");
        // Clearing first means the plan edit ends with exactly the history bill's rows, in the
        // history's order; rows added since are dropped.
        editEntryEntities.clear();

        for (DynamicObject oldEditEntryEntity : oldEditEntryEntities) {
            DynamicObject editEntryEntity = editEntryEntities.addNew();
            editEntryEntity.set("bizentity", oldEditEntryEntity.get("bizentity"));
            // 12个维度
            for (int i = 1; i <= 12; i++) {
                String dimProp = "dim_" + i;
                editEntryEntity.set(dimProp, oldEditEntryEntity.get(dimProp));
            }

            editEntryEntity.set("ecurrency", oldEditEntryEntity.get("ecurrency"));
            editEntryEntity.set("quotation", oldEditEntryEntity.get("quotation"));
            editEntryEntity.set("exrate", oldEditEntryEntity.get("exrate"));
            // 预算申请13期字段
            // 13期调整字段
            for (int i = 1; i <= 13; i++) {
                String amtProp = "amt_" + i;
                String chgAmtProp = "chgamt_" + i;
                editEntryEntity.set(amtProp, oldEditEntryEntity.get(amtProp));
                editEntryEntity.set(chgAmtProp, oldEditEntryEntity.get(chgAmtProp));
            }
            // 调整后金额
            editEntryEntity.set("amttotal", oldEditEntryEntity.get("amttotal"));
            editEntryEntity.set("chgamttotal", oldEditEntryEntity.get("chgamttotal"));
            editEntryEntity.set("otherremark", oldEditEntryEntity.get("otherremark"));
            // seq is restored too, keeping the old row numbering.
            editEntryEntity.set("seq", oldEditEntryEntity.get("seq"));

            // 历史预算申请单
            DynamicObjectCollection oldSubEntryEntities = oldEditEntryEntity.getDynamicObjectCollection("subentryentity");
            // 预算申请单
            DynamicObjectCollection subEntryEntities = editEntryEntity.getDynamicObjectCollection("subentryentity");
            // Each restored row's subentries are cleared and refilled from the history row, six
            // fields per subentry.
            subEntryEntities.clear();
            for (DynamicObject oldSubEntryEntity : oldSubEntryEntities)  {
                DynamicObject subEntryEntity = subEntryEntities.addNew();
                subEntryEntity.set("subdimtype", oldSubEntryEntity.get("subdimtype"));
                subEntryEntity.set("subquerydata", oldSubEntryEntity.get("subquerydata"));
                subEntryEntity.set("subfieldtype", oldSubEntryEntity.get("subfieldtype"));
                subEntryEntity.set("subbasedatetype", oldSubEntryEntity.get("subbasedatetype"));
                subEntryEntity.set("subfieldprop", oldSubEntryEntity.get("subfieldprop"));
                subEntryEntity.set("subfieldval", oldSubEntryEntity.get("subfieldval"));
            }
        }
    }

}
