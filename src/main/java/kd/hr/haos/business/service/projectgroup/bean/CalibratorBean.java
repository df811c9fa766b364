/*
 * Result of one check, a message and a pass flag, both set only through the constructor because
 * the class has no setters.
 */
package kd.hr.haos.business.service.projectgroup.bean;

/**
 * 校验器结果：提示信息及是否通过
 */
public class CalibratorBean {
    private String message;
    private boolean success;

    public CalibratorBean(String message, boolean success) {
        this.message = message;
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
