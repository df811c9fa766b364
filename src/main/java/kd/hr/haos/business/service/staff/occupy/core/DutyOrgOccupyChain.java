/*
 * Checks each staffing request against the headcount left on the duty org of the request's use-org
 * setup row. The constructor indexes the use-org chain's rows by year and duty org and loads the
 * duty org names. occupyCalc then finds the row for a request, fetches the duty-org roll-up once
 * per plan and date, counts the batch's requests on the same key and compares the two. When the
 * remaining figure falls short, it marks overstaffing and, unless the duty org's control strategy
 * is "1", refuses the request with a reason.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.staff.DutyOrgDetailRepository;
import kd.hr.haos.business.service.staff.bean.OccupyStaffResult;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDetailBO;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 责任组织占用service
 * The duty org of the request's use-org setup row is checked against the duty org's staff count, with the
 * occupation of its whole use-org subtree (queryUseAndDutyStaffInfo). It relies on the use-org chain's setup
 * rows, so it is built around that chain.
 */
public class DutyOrgOccupyChain extends AbstractStaffOccupyService {

    private final UseOrgOccupyChain useOrgOccupyChain;

    /**
     * The whole batch; occupyCalc counts how many of these share a request's key.
     */
    private final List<StaffQueryInParam> staffQueryInParams;

    /**
     * key: staffId-effDate, the duty-org roll-up of one staffing plan at one date
     */
    private final Map<String, OccupyStaffResult> occupyStaffResultMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * key: staffId, value: duty org boid vs control strategy
     */
    private final Map<Long, Map<Long, String>> dutyOrgStrategyMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Reads the use-org chain's rows once, at construction, so that chain must already hold them.
     * Rows added to it later are not indexed here.
     */
    public DutyOrgOccupyChain(UseOrgOccupyChain useOrgOccupyChain, List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        this.useOrgOccupyChain = useOrgOccupyChain;
        this.staffQueryInParams = staffQueryInParams;
        // keyFormat 年份-责任组织, one entry per duty org named by the use-org setup rows
        for (StaffDetailBO useOrgDetail : useOrgOccupyChain.staffOccupyResultMap.values()) {
            // Rows without a duty org are left out, so none of them produces a "year-0" key.
            if (useOrgDetail.getDutyOrgId() == 0L) {
                continue;
            }
            // The year comes from the row's year date, so year 2024 and duty org 300 give
            // "2024-300". putIfAbsent keeps the first row met when several use orgs share one duty
            // org.
            staffOccupyResultMap.putIfAbsent(HRDateTimeUtils.getYear(useOrgDetail.getYear()) + "-" + useOrgDetail.getDutyOrgId(), useOrgDetail);
        }
        Set<Long> dutyOrgIds = staffOccupyResultMap.values().stream().map(StaffDetailBO::getDutyOrgId).collect(Collectors.toSet());
        // Skips the name query when no row names a duty org.
        if (!dutyOrgIds.isEmpty()) {
            DynamicObject[] adminOrgDyns = AdOrgRepository.getInstance().queryOriginalArray("id, name",
                    new QFilter[]{new QFilter("id", "in", dutyOrgIds)});
            for (DynamicObject adminOrgDyn : adminOrgDyns) {
                // Names go into the inherited map keyed by duty org id, which getKeyFieldName and
                // the reason messages read later.
                useOrgBoIdOrDutyOrgIdVsBoNameMap.put(adminOrgDyn.getLong("id"), adminOrgDyn.getString("name"));
            }
        }
        logger.info("DutyOrgOccupyChain.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }

    @Override
    protected boolean occupyCalc(StaffQueryInParam staffQueryInParam, StaffQueryOutParam staffQueryOutParam) {
        // Locates the request's use-org row with the use-org chain's own key.
        StaffDetailBO useOrgDetail = useOrgOccupyChain.staffOccupyResultMap.get(useOrgOccupyChain.getOccupyKey(staffQueryInParam));
        // 无责任组织时不校验
        if (useOrgDetail == null || useOrgDetail.getDutyOrgId() == 0L) {
            // A request with no use-org row or no duty org passes and is not marked as controlled.
            return true;
        }
        long dutyOrgId = useOrgDetail.getDutyOrgId();
        Date effDate = staffQueryInParam.getEffDate();
        // Runs one roll-up query per plan and effective date. The key uses Date.toString, so
        // requests with the same plan and the same date text share the result.
        OccupyStaffResult occupyStaffResult = occupyStaffResultMap.computeIfAbsent(useOrgDetail.getStaffId() + "-" + effDate,
                key -> staffOccupyService.queryUseAndDutyStaffInfo(effDate, useOrgDetail.getStaffId(), useOrgDetail.getYear()));
        // The roll-up keys duty orgs by their id as a String.
        Map<String, Object> dutyOrgStaff = occupyStaffResult.getDutyOrgMap().get(String.valueOf(dutyOrgId));
        if (dutyOrgStaff == null) {
            // A duty org absent from the roll-up is not checked.
            return true;
        }
        staffQueryOutParam.setControl(true);
        // Expects an Integer value under "remainStaffNum".
        int remainStaffNum = (Integer) dutyOrgStaff.get("remainStaffNum");
        String dimensionCombKey = getDimensionCombKey(staffQueryInParam);
        // requests of this batch falling on the same duty org
        long requestCount = staffQueryInParams.stream().filter(param -> dimensionCombKey.equals(getDimensionCombKey(param))).count();
        // requestCount includes this request. With 2 remaining and three batch requests on
        // "2024-300", 2 < 3, so each of the three is marked as overstaffed.
        if (remainStaffNum >= requestCount) {
            return true;
        }
        staffQueryOutParam.setOverStaffing(true);
        // Strategies load once per plan. If a plan lists a duty org twice, the later row wins, and
        // a duty org with no row gives null.
        String controlStrategy = dutyOrgStrategyMap.computeIfAbsent(useOrgDetail.getStaffId(), staffId ->
                Arrays.stream(DutyOrgDetailRepository.getInstance().queryOriginalByStaff("controlstrategy, dutyorg.boid", staffId))
                        .collect(Collectors.toMap(dyn -> dyn.getLong("dutyorg.boid"), dyn -> dyn.getString("controlstrategy"),
                                (oldValue, newValue) -> newValue))).get(dutyOrgId);
        // Only strategy "1" lets an overstaffed request through. Null or any other value refuses
        // it and adds the reason.
        if (!"1".equals(controlStrategy)) {
            staffQueryOutParam.setAllow(false);
            staffQueryOutParam.getReasonList().add(buildReasonMessage(remainStaffNum, useOrgBoIdOrDutyOrgIdVsBoNameMap.get(dutyOrgId)));
        }
        // Returns true on every path; the outcome is carried in staffQueryOutParam.
        return true;
    }

    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        // keyFormat 年份-责任组织
        StaffDetailBO useOrgDetail = useOrgOccupyChain.staffOccupyResultMap.get(useOrgOccupyChain.getOccupyKey(staffQueryInParam));
        // The year comes from the request date, so this key matches the constructor's key only
        // when that date lies in the row's year. With no use-org row, the key ends in "-0".
        return HRDateTimeUtils.getYear(staffQueryInParam.getEffDate()) + "-" + (useOrgDetail == null ? 0L : useOrgDetail.getDutyOrgId());
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        // As a result, counting in occupyCalc groups requests by year and duty org.
        return getOccupyKey(staffQueryInParam);
    }

    @Override
    protected String getKeyFieldName(StaffDetailBO staffDetailBO) {
        // Null when the constructor's name query did not return the duty org.
        return useOrgBoIdOrDutyOrgIdVsBoNameMap.get(staffDetailBO.getDutyOrgId());
    }

    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        // %1$s is the duty org name and %2$s the remaining count.
        return String.format(ResManager.loadKDString("“%1$s”编制不足（空余责任组织编制：%2$s）。", "DutyOrgOccupyChain_0", "hrmp-haos-business",
                new Object[0]), name, remainStaffNum);
    }
}
