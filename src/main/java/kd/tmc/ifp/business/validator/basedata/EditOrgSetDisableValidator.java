/*
 * Blocks disabling an org set while work on it is in progress. It finds enabled plan templates
 * whose editorgset is one of the org sets being disabled. It then finds plan edit and plan summary
 * bills on those templates whose billstatus is not audited, and groups their ids by the template's
 * org set. Each org set with at least one such bill gets an error. When no enabled template
 * matches, the check ends before any bill query.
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
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 禁用校验：存在在途的计划编制单或汇总编报处理单时，不允许禁用
 *
 */
public class EditOrgSetDisableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        
        // Ids of all org sets in this batch, so one template query covers the whole batch.
        List<Long> orgSetIdList = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .map(r -> r.getLong("id"))
                .collect(Collectors.toList());
        QFilter qFilter = new QFilter("editorgset", "in", orgSetIdList);
        qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        List<Object> planTplList = QueryServiceHelper.queryPrimaryKeys("ifp_planedittpl", new QFilter[] {qFilter}, "", -1);
        if (EmptyUtil.isEmpty(planTplList)) {
            return;
        }
        // Keys are org set ids taken from plantpl.editorgset, so they match the ids looked up
        // below; org sets with no open bill have no key and pass.
        Map<Long, List<Long>> map = getDoingBizBill(planTplList);
        for(ExtendedDataEntity extData : dataEntity){
            DynamicObject orgSet = extData.getDataEntity();
            if(EmptyUtil.isNoEmpty(map.get(orgSet.getLong("id")))){
                addErrorMessage(extData, ResManager.loadKDString("禁用失败，存在在途的计划编制单或汇总编报处理单。", "EditOrgSetDisableValidator_1", "tmc-ifp-business"));
            }
        }
    }
    
    /**
     * 获取在途的业务单
     * 
     * @param planTplList
     * @return
     */
    private Map<Long, List<Long>> getDoingBizBill(List<Object> planTplList) {
        // Sized by template count, although the keys are org set ids.
        Map<Long, List<Long>> map = new HashMap<>(planTplList.size());
        QFilter bizQfilter = new QFilter("plantpl", "in", planTplList);
        // Both bill queries share this filter, so a bill in any status other than AUDIT counts as
        // in progress.
        bizQfilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        // 计划编制单
        DynamicObjectCollection planEditCols = QueryServiceHelper.query("ifp_planedit", "id,plantpl.editorgset as orgsetid",
                new QFilter[] {bizQfilter});
        fillMapData(planEditCols, map);
        // 汇总编报处理单
        DynamicObjectCollection planSumCols = QueryServiceHelper.query("ifp_plansum", "id,plantpl.editorgset as orgsetid",
                new QFilter[] {bizQfilter});
        fillMapData(planSumCols, map);
        return map;
    }

    /**
     * Ids from both queries go into the same per-org-set list; validate only checks whether that
     * list exists and is not empty.
     */
    private void fillMapData(DynamicObjectCollection bizBillCols, Map<Long, List<Long>> map) {
        if (EmptyUtil.isEmpty(bizBillCols)) {
            return;
        }
        for (DynamicObject bizBill : bizBillCols) {
            // The list is created on the first bill seen for an org set, and later bills for that
            // org set are appended to it.
            List<Long> idList = map.computeIfAbsent(bizBill.getLong("orgsetid"), r -> new ArrayList<>());
            idList.add(bizBill.getLong("id"));
        }
    }
}
