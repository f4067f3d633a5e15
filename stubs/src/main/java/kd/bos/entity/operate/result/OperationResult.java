/*
 * Stand-in for the platform's OperationResult: success, the message a service set, and every
 * error message of the run.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;

public class OperationResult implements IOperationResult {

    private boolean success;

    private boolean showMessage;

    private String message;

    private final List<String> allErrorInfo = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    @Override
    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /**
     * Every error message of the run: the validators' and an exception's.
     */
    public List<String> getAllErrorInfo() {
        return allErrorInfo;
    }
}
