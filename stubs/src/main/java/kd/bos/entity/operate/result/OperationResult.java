/* Stand-in of the platform class, written from its callers in this project: whether an operation
 * succeeded. */
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
