/*
 * Stand-in for the treasury base library's AbstractTmcBizOppService: the base of an operation
 * service. The platform calls beforeProcess, process, afterProcess and onReturnOperation in that
 * order; each does nothing unless a service overrides it.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;

public abstract class AbstractTmcBizOppService {

    private OperateOption option = OperateOption.create();

    /**
     * The fields the service reads; the in-memory platform loads whole objects anyway.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) {
    }

    public void process(DynamicObject[] dataEntities) {
    }

    public void afterProcess(DynamicObject[] dataEntities) {
    }

    public void onReturnOperation(IOperationResult result) {
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public Map<String, String> getOperationVariable() {
        return option.getVariables();
    }
}
