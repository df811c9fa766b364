/*
 * Staffing-occupancy check by labor relation type. The constructor loads labor-relation-type
 * staffing results into the inherited staffOccupyResultMap and logs them. The overrides key each
 * request by organisation team and labor relation type id, and the occupy key also carries the
 * year of the effective date.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 用工关系类型占用service
 *
 */
public class LaborRelTypeOccupyChain extends AbstractMultiOccupyService {

    public LaborRelTypeOccupyChain(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        this.staffOccupyResultMap = staffOccupyService.queryLaborRelTypeStaffInfo();
        logger.info("LaborRelTypeOccupyService.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }

    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        // keyFormat 年份-编制组织-维度组合
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        int year = HRDateTimeUtils.getYear(staffQueryInParam.getEffDate());
        // For orgTeamId 1001, labor relation type 3 and an effective date in year Y the key is
        // "Y-1001-3"; the combination key below drops the year, giving "1001-3".
        return year + "-" + orgTeamId + "-" + staffQueryInParam.getLaborRelTypeId();
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        // 维度组合key 编制组织-用工关系类型
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        return orgTeamId + "-" + staffQueryInParam.getLaborRelTypeId();
    }

    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        return String.format(ResManager.loadKDString("用工关系类型“%1$s”编制不足，空余编制人数：%2$s。", "LaborRelTypeOccupyChain_0", "hrmp-haos-business"),
                name, remainStaffNum);
    }
}
