/*
 * Staffing-occupancy check by position. The constructor loads position staffing results into the
 * inherited staffOccupyResultMap. The overrides key each request by position id alone, so unlike
 * the other chains the organisation team plays no part in matching.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 岗位占用service
 *
 */
public class PositionOccupyChain extends AbstractMultiOccupyService {

    public PositionOccupyChain(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        this.staffOccupyResultMap = staffOccupyService.queryPositionStaffInfo();
        logger.info("PositionOccupyService.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }


    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        // keyFormat 年份-岗位
        int year = HRDateTimeUtils.getYear(staffQueryInParam.getEffDate());
        // Position 88 with an effective date in year Y gives "Y-88"; the combination key below is
        // just "88".
        return year + "-" + staffQueryInParam.getDutyWorkRoleId();
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        return String.valueOf(staffQueryInParam.getDutyWorkRoleId());
    }

    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        return String.format(ResManager.loadKDString("岗位“%1$s”编制不足，空余编制人数：%2$s。", "PositionOccupyChain_0", "hrmp-haos-business"),
                name, remainStaffNum);
    }

}
