/*
 * Reverses operations on related bills as described by operation variables. The variable
 * const_bitback_var holds JSON mapping an entity key to a list of values, and each entry is
 * unaudited. The variable const_bitback_var_noplan has the same shape, and each of its entries is
 * undiscarded. Unaudits always run before undiscards, and either step is skipped when its variable
 * is empty.
 */
package kd.tmc.ifp.business.opservice.plansum;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PlanSumBitBackService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        Map<String, String> varMap = getOperationVariable();
        // 按操作变量对关联单据执行反审核
        dealBitBack(varMap);
        // 按操作变量对关联单据执行反作废
        dealBitBackForNoplan(varMap);
    }
    private void dealBitBack(Map<String, String> varMap){
        String bitBackVar = varMap.get("const_bitback_var");
        if(EmptyUtil.isEmpty(bitBackVar)){
            return;
        }
        // The JSON is read as a raw Map. Each key becomes the entity passed to execOperate and
        // each value list is turned into the array for that call, so the variable must hold
        // exactly that shape.
        Map<String, List<Object>> opMap = SerializationUtils.fromJsonString(bitBackVar, Map.class);
        for(Map.Entry<String, List<Object>> entry : opMap.entrySet()){
            TmcOperateServiceHelper.execOperate("unaudit", entry.getKey(), entry.getValue().toArray(), OperateOption.create());
        }
    }
    private void dealBitBackForNoplan(Map<String, String> varMap){
        String bitBackVar = varMap.get("const_bitback_var_noplan");
        if(EmptyUtil.isEmpty(bitBackVar)){
            return;
        }
        // Same pattern as dealBitBack but with the undiscard operation, again with a fresh
        // OperateOption for every entity.
        Map<String, List<Object>> opMap = SerializationUtils.fromJsonString(bitBackVar, Map.class);
        for(Map.Entry<String, List<Object>> entry : opMap.entrySet()){
            TmcOperateServiceHelper.execOperate("undiscard", entry.getKey(), entry.getValue().toArray(), OperateOption.create());
        }
    }
    

}
