/*
 * Staffing-occupancy check by job. The constructor loads job staffing results into the inherited
 * staffOccupyResultMap and logs them. The overrides key each request by organisation team and job
 * id, and the occupy key also carries the year of the effective date.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 职位占用service
 *
 */
public class JobOccupyChain extends AbstractMultiOccupyService {

    public JobOccupyChain(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        this.staffOccupyResultMap = staffOccupyService.queryJobStaffInfo();
        logger.info("JobOccupyService.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }


    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        // keyFormat 年份-编制组织-维度组合
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        int year = HRDateTimeUtils.getYear(staffQueryInParam.getEffDate());
        // For orgTeamId 1001, job 7 and an effective date in year Y the key is "Y-1001-7"; a null
        // job id is written as "null".
        return year + "-" + orgTeamId + "-" + staffQueryInParam.getJobId();
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        // 维度组合key 编制组织-职位
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        return orgTeamId + "-" + staffQueryInParam.getJobId();
    }

    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        return String.format(ResManager.loadKDString("职位“%1$s”编制不足，空余编制人数：%2$s。", "JobOccupyChain_0", "hrmp-haos-business"),
                name, remainStaffNum);
    }

}
