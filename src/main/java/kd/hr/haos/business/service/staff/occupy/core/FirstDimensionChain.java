package kd.hr.haos.business.service.staff.occupy.core;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 维度一占用service
 *
 */
public class FirstDimensionChain extends AbstractMultiOccupyService {

    public FirstDimensionChain(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        // The dimension-1 map is loaded after super(). The log call below dereferences it.
        this.staffOccupyResultMap = staffOccupyService.queryLaborFirstDimensionStaffInfo();
        logger.info("FirstDimensionChain.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }

    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        // keyFormat 年份-编制组织-维度组合
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        int year = HRDateTimeUtils.getYear(staffQueryInParam.getEffDate());
        // For example, a year of 2024, orgTeamId 100 and basicdata1 value 9 give "2024-100-9". The
        // format must match the keys of staffOccupyResultMap.
        return year + "-" + orgTeamId + "-" + getDimensionId(staffQueryInParam);
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        // 维度组合key 编制组织-维度id
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        // Has no year, so requests in different years with the same org and dimension are counted
        // together. For example, orgTeamId 100 with value 9 gives "100-9".
        return orgTeamId + "-" + getDimensionId(staffQueryInParam);
    }

    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        // The display name is looked up on each message. If dimension 1 is not configured, the
        // localized "维度1" label is used instead.
        DynamicObject dimensionByIdentify = StaffDimensionRepository.getInstance().getDimensionByIdentify(DynamicDimensionEnum.basicData1.getDimenSionIdentity());
        String disPlayName;
        if (dimensionByIdentify == null) {
            disPlayName = ResManager.loadKDString("维度1", "FirstDimensionChain_1", "hrmp-haos-business");
        }else {
            disPlayName = dimensionByIdentify.getString("name");
        }

        // %1$s is the dimension display name, %2$s is the name passed in and %3$s is the remaining
        // count.
        return String.format(ResManager.loadKDString("%1$s（%2$s)编制不足（空余编制：%3$s人）。", "FirstDimensionChain_0", "hrmp-haos-business",
                new Object[0]), disPlayName, name, remainStaffNum);
    }

    /**
     * If "basicdata1" is missing, 0L is used, so keys end in "-0". A non-Long value throws
     * ClassCastException on the cast.
     */
    private Long getDimensionId(StaffQueryInParam staffQueryInParam) {
        // A null other map throws NullPointerException.
        Map<String, Object> other = staffQueryInParam.getOther();
        // A key present with a null value returns null, not 0L, so such keys end in "-null".
        return (Long) other.getOrDefault("basicdata1", 0L);
    }
}
