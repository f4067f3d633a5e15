/*
 * When plan adjustment bills are deleted, this resets the adjuststatus of the ifp_planedit bills
 * they point to. process loads the referenced plan edits and, separately, counts the
 * ifp_planadjust bills stored per planeditid. A plan edit keeps YETADJUST only while the count
 * shows another adjustment besides the one being deleted; otherwise it becomes NOADJUST. The count
 * is lowered after each deletion so later bills in the same batch see what remains, and the plan
 * edits are saved in one call.
 */
package kd.tmc.ifp.business.opservice.planadjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.common.enums.PlanEditAdjustStatusEnum;

/**
 * @description 预算调整单删除的时候更新预算申请单的调整状态
 */
public class PlanAdjustDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(1);
        selector.add("planeditid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 逻辑:1、需要要去查询对应单据是否有其他预算调整单存在,如果有,预算调整状态还是已调整,如果没有,预算调整状态为未调整

        // 加载预算申请单
        Map<Object, DynamicObject> planEditDataMap = loadPlanEditDataMap(Arrays.asList(dataEntities));
        // 获取调整单的总个数
        Map<Long, Long> planAdjustDataMap = loadPlanAdjustDataMap(Arrays.asList(dataEntities));
        // A set, so a plan edit reached by several deleted adjustments is saved once, with the
        // status set by the last of them.
        Set<DynamicObject> waitPlanEdits = new HashSet<>();
        for (DynamicObject planAdjust : dataEntities) {
            Long planEditId = planAdjust.getLong("planeditid");
            DynamicObject planEdit = planEditDataMap.get(planEditId);

            // Looked up with the boxed Long from getLong, matching the Long keys built in
            // loadPlanAdjustDataMap.
            Long planAdjustNum = planAdjustDataMap.get(planEditId);
            if (planEdit != null) {
                // 预算调整状态更改为已调整:如果预算调整除了当前删除的调整单,还有其他的预算调整单,预算调整状态为已调整,没有剩余的则为未调整
                planEdit.set("adjuststatus", (planAdjustNum != null && planAdjustNum > 1) ? PlanEditAdjustStatusEnum.YETADJUST.getValue() : PlanEditAdjustStatusEnum.NOADJUST.getValue());
                if (planAdjustNum != null) {
                    // 更新调整单的个数
                    planAdjustDataMap.put(planEditId, planAdjustDataMap.get(planEditId) - 1);
                }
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
        Object[] ids = planAdjusts.stream().map(v -> v.getLong("planeditid")).filter(EmptyUtil::isNoEmpty).toArray();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("ifp_planedit");
        DynamicObject[] planEditBills = TmcDataServiceHelper.load(ids, type);

        if (EmptyUtil.isNoEmpty(planEditBills)) {
            return Arrays.stream(planEditBills).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 按预算申请单统计预算调整单的个数
     * @param planAdjusts
     * @return
     */
    private Map<Long, Long> loadPlanAdjustDataMap(List<DynamicObject> planAdjusts) {
        // Reads only id and planeditid of the adjustment bills whose planeditid is among the
        // batch's ids, then tallies them per plan edit. process treats a count of 1 as the deleted
        // bill alone.
        Object[] ids = planAdjusts.stream().map(v -> v.getLong("planeditid")).filter(EmptyUtil::isNoEmpty).toArray();
        DynamicObject[] dbPlanAdjusts = TmcDataServiceHelper.load("ifp_planadjust", "id,planeditid", new QFilter[] { new QFilter("planeditid", "in", ids) });

        if (EmptyUtil.isNoEmpty(dbPlanAdjusts)) {
            Map<Long, Long> map = new HashMap<>(8);
            for (DynamicObject planAdjust : dbPlanAdjusts) {
                Long planEditId = planAdjust.getLong("planeditid");
                if (map.get(planEditId) == null) {
                    map.put(planEditId, 1L);
                } else {
                    map.put(planEditId, map.get(planEditId) + 1);
                }
            }
            return map;
        } else {
            return Collections.emptyMap();
        }
    }

}
