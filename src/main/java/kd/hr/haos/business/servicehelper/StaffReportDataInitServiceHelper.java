/*
 * Initializes staff report data: it loads the ids of enabled staff records and passes them as one
 * list to the report service.
 */
package kd.hr.haos.business.servicehelper;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.service.impl.staff.StaffReportService;
import kd.hr.haos.business.domain.service.staff.IStaffReportService;

/**
 * @desc 报表数据初始化
 */
public class StaffReportDataInitServiceHelper {

    public void datainit() {
        // 获取所有启用的编制id
        DynamicObject[] staffDyn = StaffRepository.getInstance().queryEnabledStaffIds();

        IStaffReportService staffReportSaveService = new StaffReportService();
        staffReportSaveService.saveReportData(
                Arrays.stream(staffDyn)
                        .map(dyn -> dyn.getLong("id"))
                        .collect(Collectors.toList())
        );
    }

}
