// Stand-in of the HR platform's history-model response.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {
    private String code;
    private String errorMessage;
    private T data;

    public HisResponse() {
    }

    public HisResponse(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}
