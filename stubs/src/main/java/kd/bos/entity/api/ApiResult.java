// Stand-in of the platform's open-API result (success flag, message, data).
package kd.bos.entity.api;

import java.util.HashMap;
import java.util.Map;

public class ApiResult {
    private boolean success;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static Map<String, Object> toMap(ApiResult result) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("success", result.success);
        map.put("message", result.message);
        map.put("data", result.data);
        return map;
    }

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
