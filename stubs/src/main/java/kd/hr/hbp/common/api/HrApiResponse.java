// Stand-in of the HR platform's remote API response (success flag, error message, data).
package kd.hr.hbp.common.api;

import java.io.Serializable;

public class HrApiResponse<T> implements Serializable {
    private boolean success = true;
    private String errorMessage;
    private T data;

    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.setData(data);
        return response;
    }

    public boolean isSuccess() { return success; }
    public String getErrorMessage() { return errorMessage; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
}
