/*
 * All four values are fixed in the constructor and exposed through getters only; the modify time
 * and the cycle are returned as passed, not copied.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Date;

/**
 * 剩余编制查询所属的人力编制方案：方案id、业务单元、最后修改时间及编制周期
 */
public class RemainStaffBO {

    private final long staffId;

    private final long orgId;

    private final Date modifyTime;

    private final StaffCycle staffCycle;

    public RemainStaffBO(long staffId, long orgId, Date modifyTime, StaffCycle staffCycle) {
        this.staffId = staffId;
        this.orgId = orgId;
        this.modifyTime = modifyTime;
        this.staffCycle = staffCycle;
    }

    public long getStaffId() {
        return staffId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public StaffCycle getStaffCycle() {
        return staffCycle;
    }
}
