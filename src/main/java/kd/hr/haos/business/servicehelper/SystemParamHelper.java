/*
 * Reads staffing system parameters of a business unit through the staff common service.
 */
package kd.hr.haos.business.servicehelper;

import kd.hr.haos.business.service.staff.service.StaffCommonService;

/**
 * 编制系统参数
 */
public class SystemParamHelper {

    private SystemParamHelper() {
    }

    /**
     * 是否允许修改以往月份（含以往年度）的编制数，未设置时不允许
     */
    public static Boolean getStaffPastMonthModifyParameter(long orgId) {
        // Boolean.FALSE is passed as the default, so an unset parameter yields false.
        return (Boolean) StaffCommonService.getSystemParamBooleanValue(orgId, "staffpastmonthmodify", Boolean.FALSE);
    }
}
