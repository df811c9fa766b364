/*
 * Turns staff save and delete requests into calls on a StaffServiceImpl created fresh for each
 * call. Saving writes entry data with the "save" operation before base data, while deleting
 * removes base data before entry data.
 */
package kd.hr.haos.business.application.impl.staff;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.application.staff.IStaffInfoApplication;
import kd.hr.haos.business.domain.service.impl.staff.StaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.IStaffService;

public class StaffInfoApplicationImpl implements IStaffInfoApplication {

    @Override
    public void saveStaffInfo(DynamicObject[] staffDynArr) {
        IStaffService staffService = new StaffServiceImpl();
        // 保存子表
        staffService.saveEntryData(staffDynArr, "save");
        // 保存基本信息
        staffService.saveBaseData(staffDynArr);
    }

    @Override
    public void enableStaff(DynamicObject[] staffDyns) {

    }

    @Override
    public void disableStaffInfo(DynamicObject[] staffDyns) {

    }

    @Override
    public void deleteStaffInfo(DynamicObject[] staffDyns) {
        // Ids are read from each object's id property, and that one list drives both deletions.
        List<Long> staffIdList = Arrays.stream(staffDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        IStaffService staffService = new StaffServiceImpl();
        // 删除基本信息
        staffService.deleteBaseData(staffIdList);
        // 删除子表
        staffService.deleteEntryData(staffIdList);
    }
}
