/*
 * Declares save, enable, disable and delete of staff position records.
 */
package kd.hr.haos.business.application.staff;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Each method takes an array of records.
 */
public interface IStaffInfoApplication {
    // 保存人员岗位信息
    void saveStaffInfo(DynamicObject[] staffInfos);
    // 启用员工（人员岗位）
    void enableStaff(DynamicObject[] staffInfos);
    // 停用员工（人员岗位）
    void disableStaffInfo(DynamicObject[] staffInfos);
    // 删除岗位信息
    void deleteStaffInfo(DynamicObject[] staffInfos);
}
