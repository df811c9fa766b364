// Stand-in of the platform's operation result.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success;
    private String message;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public void setMessage(String message) { this.message = message; }
    public java.util.List<String> getAllErrorOrValidateInfo() {
        return success || message == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.Collections.singletonList(message));
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + "}";
    }
}
