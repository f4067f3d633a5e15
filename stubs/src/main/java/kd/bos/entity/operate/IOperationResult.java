/*
 * Stand-in for the platform's IOperationResult: what an operation hands back.
 */
package kd.bos.entity.operate;

public interface IOperationResult {

    boolean isSuccess();

    void setMessage(String message);

    void setShowMessage(boolean showMessage);
}
