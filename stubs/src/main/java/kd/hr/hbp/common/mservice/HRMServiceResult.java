// Stand-in of the HR platform's remote service result: success flag, message and data.
package kd.hr.hbp.common.mservice;

public class HRMServiceResult {
    private boolean success;
    private String message;
    private Object data;

    public HRMServiceResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
