/*
 * Checks edit organization sets before save: every set must have tree entry rows, and its header
 * plangather flag must agree with the eisgather flags on those rows. validate walks the whole
 * batch and adds an error for a set with no rows. Otherwise it hands the set to
 * validatePlanGatherSwitch. Errors are recorded per entity, so the loop always goes on to the
 * remaining sets.
 */
package kd.tmc.ifp.business.validator.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EditOrgSetSaveValidator extends AbstractTmcBizOppValidator {
    /**
     * Extends the inherited field list with the header flag, the tree entry and the row fields
     * that validate and validatePlanGatherSwitch read.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("plangather");
        selector.add("treeentry");
        selector.add("eisgather");
        selector.add("eorg");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Primary keys of every set in the batch, used as the in-list of the plan template query
        // below.
        Object[] orgSetIds = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).map(r -> r.getPkValue()).toArray();
        //查询已存在的计划模型
        QFilter qFilter = new QFilter("editorgset", "in", orgSetIds);
        DynamicObjectCollection planTpls = QueryServiceHelper.query("ifp_planedittpl", "id,editorgset", new QFilter[]{qFilter});
        Map<Long, List<Long>> idMap = new HashMap<>(dataEntity.length);
        if(EmptyUtil.isNoEmpty(planTpls)){
            for(DynamicObject planTpl : planTpls) {
                List<Long> planModelList = idMap.computeIfAbsent(planTpl.getLong("editorgset"), r -> new ArrayList<>());
                planModelList.add(planTpl.getLong("id"));
            }
        }
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject orgSetDyn = extData.getDataEntity();
            DynamicObjectCollection entry = orgSetDyn.getDynamicObjectCollection("treeentry");
            // A set with no rows gets this single error, and continue skips the gather checks;
            // otherwise, with plangather on, the root-row count of zero would add a second error.
            if(EmptyUtil.isEmpty(entry)) {
                this.addErrorMessage(extData, ResManager.loadKDString("分录数据不能为空，请检查。", "EditOrgSetSaveValidator_1", "tmc-ifp-business", new Object[0]));
                continue;
            }
            //校验分录汇总组织启用逻辑
            this.validatePlanGatherSwitch(extData, orgSetDyn);
        }
    }

    /**
     * 校验分录汇总组织启用逻辑
     * @param extData 扩展字段
     * @param orgSetDyn 组织集
     */
    private void validatePlanGatherSwitch(ExtendedDataEntity extData, DynamicObject orgSetDyn) {
        boolean isGather = orgSetDyn.getBoolean("plangather");
        DynamicObjectCollection entry = orgSetDyn.getDynamicObjectCollection("treeentry");
        if(isGather) {
            //开启时，需要有唯一的顶级分录，且顶级分录开启汇总
            List<DynamicObject> rootRowList = entry.stream().filter(r -> EmptyUtil.isEmpty(r.getString("pid")) || EmptyUtil.isEmpty(Long.parseLong(r.getString("pid")))).collect(Collectors.toList());
            if(rootRowList.size() != 1) {
                this.addErrorMessage(extData, ResManager.loadKDString("分录数据组织结构错误，请检查。", "EditOrgSetSaveValidator_4", "tmc-ifp-business", new Object[0]));
                return;
            }
            // Only the single root row's eisgather is checked; child rows may have it on or off
            // while gathering is enabled.
            boolean isEntryGather = rootRowList.get(0).getBoolean("eisgather");
            if(!isEntryGather) {
                this.addErrorMessage(extData, ResManager.loadKDString("开启“计划汇总”时，最顶级的汇总组织应开启“汇总审批节点”。", "EditOrgSetSaveValidator_2", "tmc-ifp-business", new Object[0]));
            }
        } else {
            // With gathering off, a single row with eisgather set, at any level of the tree, is
            // enough for the error.
            long entryGatherNum = entry.stream().filter(r -> r.getBoolean("eisgather")).count();
            if (entryGatherNum >= 1) {
                this.addErrorMessage(extData, ResManager.loadKDString("当“计划汇总”关闭时，分录数据的“汇总审批节点”都应关闭。", "EditOrgSetSaveValidator_3", "tmc-ifp-business", new Object[0]));
            }
        }
    }
}
