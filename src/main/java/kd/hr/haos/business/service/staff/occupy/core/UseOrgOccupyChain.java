/*
 * Staffing-occupancy check for an organisation team's direct staffing. The constructor loads the
 * direct staffing results into the inherited staffOccupyResultMap. It also caches each requested
 * team's name in the inherited useOrgBoIdOrDutyOrgIdVsBoNameMap, which getKeyFieldName later
 * reads. Unlike the dimension chains it overrides occupyCalc itself, skipping a request that
 * matches a special rule, finds no loaded results or no result for its key, or has control
 * strategy "4". Otherwise the inherited commonStaffNumValid decides.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDetailBO;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 直属组织占用service
 *
 */
public class UseOrgOccupyChain extends AbstractStaffOccupyService  {

    /**
     * Serial numbers of special rules that exempt a request; set after construction through
     * setSerialNumbers and read only by checkSpecialRule.
     */
    private List<String> serialNumbers;

    /**
     * 构造函数
     *
     * @param staffQueryInParams
     */
    public UseOrgOccupyChain(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        staffOccupyResultMap = staffOccupyService.queryUseStaffInfo();
        // A set, so requests that share an organisation team lead to one name lookup per id.
        Set<Long> adminOrgBoIdSet = Sets.newHashSetWithExpectedSize(staffQueryInParams.size());
        for (StaffQueryInParam staffQueryInParam : staffQueryInParams) {
            Long orgTeamId = staffQueryInParam.getOrgTeamId();
            adminOrgBoIdSet.add(orgTeamId);
        }
        initKeyFieldIdVsNameMap(adminOrgBoIdSet);
        logger.info("UseOrgOccupyChain.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }

    /**
     * Ids the query does not return still get an entry, mapped to a null name.
     */
    private void initKeyFieldIdVsNameMap(Set<Long> adminOrgBoIdSet) {
        // 查询行政组织名称
        QFilter idFilter = new QFilter("id", "in", adminOrgBoIdSet);
        DynamicObject[] adminOrgDyns = AdOrgRepository.getInstance().queryOriginalArray("id, name", new QFilter[]{idFilter});
        Map<Long, String> adminOrgBoIdVsNameMap = Arrays.stream(adminOrgDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"),
                dyn -> dyn.getString("name")));
        for (Long adminOrgBoId : adminOrgBoIdSet) {
            String name = adminOrgBoIdVsNameMap.get(adminOrgBoId);
            useOrgBoIdOrDutyOrgIdVsBoNameMap.put(adminOrgBoId, name);
        }
    }

    public void setSerialNumbers(List<String> serialNumbers) {
        this.serialNumbers = serialNumbers;
    }

    /**
     * Returns false on every skip path; only commonStaffNumValid can return true.
     */
    @Override
    protected boolean occupyCalc(StaffQueryInParam staffQueryInParam, StaffQueryOutParam staffQueryOutParam) {
        // 特殊规则跳过校验
        if (checkSpecialRule(staffQueryInParam)) {
            // The exemption is recorded on the output because the false return alone does not tell
            // it apart from the other skips.
            staffQueryOutParam.setSpecialRule(true);
            return false;
        }

        if (CollectionUtils.isEmpty(staffOccupyResultMap)) {
            // 占用结果为空，说明无编制
            return false;
        }

        String occupyKey = getOccupyKey(staffQueryInParam);

        StaffDetailBO staffDetailBO = staffOccupyResultMap.get(occupyKey);
        if (staffDetailBO != null) {
            // 控制策略为"4"时不校验
            String controlStrategy = staffDetailBO.getControlStrategy();
            if ("4".equals(controlStrategy)) {
                return false;
            }
            // 校验编制数
            return commonStaffNumValid(staffQueryInParam, staffQueryOutParam, staffDetailBO);
        }
        return false;
    }

    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        // keyFormat 年份-编制组织
        Date effDate = staffQueryInParam.getEffDate();
        int year = HRDateTimeUtils.getYear(effDate);
        // Team 1001 with an effective date in year Y gives "Y-1001", the key occupyCalc looks up
        // in staffOccupyResultMap.
        return year + "-" + staffQueryInParam.getOrgTeamId();
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        // 维度组合key 编制组织
        return String.valueOf(staffQueryInParam.getOrgTeamId());
    }

    @Override
    protected String getKeyFieldName(StaffDetailBO staffDetailBO) {
        // Reads the name cached by the constructor; a team not among the requests gives null.
        long useOrgBoId = staffDetailBO.getUseOrgBOId();
        return useOrgBoIdOrDutyOrgIdVsBoNameMap.get(useOrgBoId);
    }

    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        return String.format(ResManager.loadKDString("“%1$s”编制不足（空余直属编制：%2$s）。", "UseOrgOccupyChain_0", "hrmp-haos-business",
                new Object[0]), name, remainStaffNum);
    }

    /**
     * 特殊规则校验，流程有指定的特殊规则，则跳过校验
     * @param staffQueryInParam
     * @return
     */
    private boolean checkSpecialRule(StaffQueryInParam staffQueryInParam) {
        // An empty serial-number list turns the exemption off. Otherwise the request's
        // specialRuleSerialKey value must be a String.
        if (!CollectionUtils.isEmpty(serialNumbers)) {
            Map<String, Object> other = staffQueryInParam.getOther();
            String serialNumber = (String) other.get("specialRuleSerialKey");
            return serialNumbers.contains(serialNumber);
        }
        return false;
    }
}
