/*
 * Stand-in for the treasury base library's AbstractTmcBizOppValidator: the base of an operation
 * validator, which records error messages per object for the platform to read.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractTmcBizOppValidator {

    private OperateOption option = OperateOption.create();

    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    /**
     * The fields the validator reads; the in-memory platform loads whole objects anyway.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
