package kd.hr.haos.business.domain.service.staff;

import java.util.List;

/**
 * 人员编制报表数据服务
 */
public interface IStaffReportService {

    /**
     * 删除并重新生成编制方案的报表数据
     *
     * @param staffIdList 编制方案id列表
     */
    void saveReportData(List<Long> staffIdList);
}
