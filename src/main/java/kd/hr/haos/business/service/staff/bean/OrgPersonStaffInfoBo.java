/*
 * Wraps a person's dimension record with a shared StaffContext so addPersonStaffId can link the
 * record to the person's staff info, changing the record in place.
 */
package kd.hr.haos.business.service.staff.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 人员任职编制维度记录（haos_orgpersonstaffinfo），用于补充其人员编制信息id
 */
public class OrgPersonStaffInfoBo {

    private final DynamicObject dynamicObject;

    private final StaffContext staffContext;

    public OrgPersonStaffInfoBo(DynamicObject dynamicObject, StaffContext staffContext) {
        this.dynamicObject = dynamicObject;
        this.staffContext = staffContext;
    }

    /**
     * 按人员取上下文中的人员编制信息id，设置到记录上（人员无映射时不设置）
     */
    public void addPersonStaffId() {
        // StaffContext.init must have run first; otherwise the mapping is empty and nothing is
        // set.
        Long staffPersonId = staffContext.getPersonAndStaffPersonMapping().get(dynamicObject.getLong("person_id"));
        if (staffPersonId != null) {
            dynamicObject.set("personstaffinfo", staffPersonId);
        }
    }
}
