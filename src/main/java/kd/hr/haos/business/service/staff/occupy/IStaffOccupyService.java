package kd.hr.haos.business.service.staff.occupy;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.staff.bean.OccupyStaffResult;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDetailBO;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;

/**
 * Queries how much staffing quota is occupied, grouped by using organization, position, job, labor
 * relation type or labor relation dimension.
 */
public interface IStaffOccupyService {

    /**
     * 封装在编编制占用信息
     * @return 在编编制占用信息封装类
     */
    public StaffQueryOutParamMap queryStaffOccupyInfo();

    /**
     * 查询使用组织编制占用信息
     */
    public Map<String, StaffDetailBO> queryUseStaffInfo();

    /**
     * 统计含下级编制
     * @param queryDate 查询日期
     * @param includeOrgLongIds 要统计的组织
     */
    public Map<String, Map<String, Object>> queryUseStaffInfo(Date queryDate, List<Long> includeOrgLongIds);

    /**
     * 统计含下级编制
     * @param firstDate 开始日期
     * @param includeOrgLongIds 要统计的组织
     * @param lastDate 结束日期
     */
    public Map<String, Map<String, Object>> queryUseStaffInfo(Date firstDate, List<Long> includeOrgLongIds, Date lastDate);

    /**
     * 不含下级， 按组织查询
     * @param orgId 组织id
     * @param queryDate 查询日期
     */
    public Map<String, Map<String, Object>> queryUseStaffInfo(long orgId, Date queryDate);

    /**
     * 查询使用组织占用信息
     * @param firstDate 时间范围起始时间
     * @param useOrgId 使用组织
     * @param lastDate 时间范围结束时间
     */
    OccupyStaffResult queryUseAndDutyStaffInfo(Date firstDate, long useOrgId, Date lastDate);



    /**
     * 查询岗位占用信息。
     */
    public Map<String, StaffDetailBO> queryPositionStaffInfo();
    /**
     * Position occupancy for the given organizations on a single query date, with the same map
     * shape as the date-based organization queries.
     */
    public Map<String, Map<String,Object>> queryPositionStaffInfo(Date queryDate,List<Long> orgIds);

    /**
     * 查询职位占用信息
     */
    public Map<String, StaffDetailBO> queryJobStaffInfo();

    /**
     * 查询劳动关系类型
     */
    public Map<String, StaffDetailBO> queryLaborRelTypeStaffInfo();

    /**
     * 查询劳动关系的第一维度
     */
    public Map<String, StaffDetailBO> queryLaborFirstDimensionStaffInfo();

    /**
     * 查询劳动关系的第二维度
     */
    public Map<String, StaffDetailBO> queryLaborSecondDimensionStaffInfo();

    /**
     * 查询劳动关系的第三维度
     */
    public Map<String, StaffDetailBO> queryLaborThirdDimensionStaffInfo();

    /**
     * 查询劳动关系的第四维度
     */
    public Map<String, StaffDetailBO> queryLaborFourthDimensionStaffInfo();

    /**
     * 查询劳动关系的第五维度
     */
    public Map<String, StaffDetailBO> queryLaborFifthDimensionStaffInfo();

    /**
     * 过滤编制已占用数据
     * @param staffObjs 需要过滤的对象
     * @param operatedStaffId 扣减的对象id
     */
    void filterUsestaff(List<DynamicObject> staffObjs, long operatedStaffId, Map<Long, String> usedStaffMap);
}
