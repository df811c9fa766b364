/*
 * Staffing-occupancy check for the fourth dynamic dimension, whose value each request carries
 * under the "basicdata4" key of its other map. The constructor fills the inherited
 * staffOccupyResultMap from the fourth-dimension staffing query and logs it. The class then
 * overrides the occupy key, the dimension-combination key and the shortage message of
 * AbstractMultiOccupyService. Both keys use the same organisation team and dimension id; only the
 * occupy key adds the year.
 */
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
 * 维度四占用service
 *
 */
public class FourthDimensionChain extends AbstractMultiOccupyService {

    public FourthDimensionChain(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        this.staffOccupyResultMap = staffOccupyService.queryLaborFourthDimensionStaffInfo();
        logger.info("FourthDimensionChain.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }

    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        // keyFormat 年份-编制组织-维度组合
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        int year = HRDateTimeUtils.getYear(staffQueryInParam.getEffDate());
        // With orgTeamId 1001, dimension id 55 and an effective date in year Y this gives
        // "Y-1001-55".
        return year + "-" + orgTeamId + "-" + getDimensionId(staffQueryInParam);
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        // 维度组合key 编制组织-维度id
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        return orgTeamId + "-" + getDimensionId(staffQueryInParam);
    }

    /**
     * The label comes from the configured fourth dimension's name, or the localized default when
     * no such dimension is found.
     */
    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        DynamicObject dimensionByIdentify = StaffDimensionRepository.getInstance().getDimensionByIdentify(DynamicDimensionEnum.basicData4.getDimenSionIdentity());
        String disPlayName;
        if (dimensionByIdentify == null) {
            disPlayName = ResManager.loadKDString("维度4", "FourthDimensionChain_1", "hrmp-haos-business");
        }else {
            disPlayName = dimensionByIdentify.getString("name");
        }

        return String.format(ResManager.loadKDString("%1$s（%2$s)编制不足（空余编制：%3$s人）。", "FourthDimensionChain_0", "hrmp-haos-business",
                new Object[0]), disPlayName, name, remainStaffNum);
    }



    private Long getDimensionId(StaffQueryInParam staffQueryInParam) {
        Map<String, Object> other = staffQueryInParam.getOther();
        // A request without a basicdata4 entry gets 0, so its keys end in "-0"; a present value
        // must be a Long or the cast fails.
        return (Long) other.getOrDefault("basicdata4", 0L);
    }
}
