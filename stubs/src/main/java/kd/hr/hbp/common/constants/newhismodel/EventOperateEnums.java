// Stand-in of the platform's history-model data status values (the before-change status of a version row).
package kd.hr.hbp.common.constants.newhismodel;

public enum EventOperateEnums {

    CHANGE_BEFORE_STATUS_TEMP("0"),
    CHANGE_BEFORE_STATUS_EFFECTING("1"),
    CHANGE_BEFORE_STATUS_INVALIDED("2");

    private final String value;

    EventOperateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
