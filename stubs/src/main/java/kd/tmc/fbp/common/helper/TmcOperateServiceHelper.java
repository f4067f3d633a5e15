/*
 * Stand-in for the treasury base library's TmcOperateServiceHelper: runs an operation through the
 * platform and hands back its result.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entity, objects, option);
    }

    public static OperationResult execOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, option);
    }
}
