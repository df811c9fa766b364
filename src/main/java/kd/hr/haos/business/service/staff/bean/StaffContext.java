/*
 * Builds lookup maps for a batch of use orgs and persons: person to staff-info id, use org to
 * current detail id, detail id to bo, use org to its multi-dimension details, and detail id to bo.
 * init must run once before any getter, because the maps start empty and are filled only there.
 * Each kind is loaded with a single query, and use-org data is limited to records with enable and
 * datastatus 1 whose effdt to leffdt span includes the moment of the query.
 */
package kd.hr.haos.business.service.staff.bean;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.staff.PersonStaffInfoRepository;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 生成控制主属时共用的映射：使用组织 → 当前使用组织明细及其bo、多维度明细及其bo，人员 → 人员编制信息
 */
public class StaffContext {

    /**
     * Dimensions always read for multi-dimension details; configured basicdata dimensions are
     * appended to these.
     */
    private static final List<String> FIXED_DIMENSIONS = Lists.newArrayList("dutyworkrole", "job", "laborreltype");

    private final List<Long> useOrgIdList;
    private final List<Long> personIdList;

    private final Map<Long, Long> personAndStaffPersonMapping = Maps.newHashMap();
    private final Map<Long, Long> useOrgDetailMapping = Maps.newHashMap();
    private final Map<Long, Long> useOrgBOMapping = Maps.newHashMap();
    private final Map<Long, List<MulDimDetailBo>> mulDimMapping = Maps.newHashMap();
    private final Map<Long, Long> mulDimBOMapping = Maps.newHashMap();

    public StaffContext(List<Long> useOrgIdList, List<Long> personIdList) {
        this.useOrgIdList = useOrgIdList;
        this.personIdList = personIdList;
    }

    public void init() {
        initPersonMapping();
        initUseOrgMapping();
        initMulDimMapping();
    }

    private void initPersonMapping() {
        DynamicObject[] staffPersons = PersonStaffInfoRepository.getInstance()
                .queryBaseInfoByPersonIdsOrCandidateId(personIdList, Lists.newArrayList());
        for (DynamicObject staffPerson : staffPersons) {
            // putIfAbsent keeps the first staff-info id returned when a person has several.
            personAndStaffPersonMapping.putIfAbsent(staffPerson.getLong("person_id"), staffPerson.getLong("id"));
        }
    }

    /**
     * Both use-org queries share this filter, with now taken once per call: effdt on or before it
     * and leffdt on or after it.
     */
    private QFilter currentFilter(String useOrgProp) {
        Date now = new Date();
        QFilter filter = new QFilter(useOrgProp, "in", useOrgIdList);
        filter.and("enable", "=", "1");
        filter.and("datastatus", "=", "1");
        filter.and("effdt", "<=", now);
        filter.and("leffdt", ">=", now);
        return filter;
    }

    private void initUseOrgMapping() {
        DynamicObject[] useOrgDetails = new HRBaseServiceHelper("haos_useorgdetail")
                .query("id, bo, useorg.boid", new QFilter[]{currentFilter("useorg.boid")});
        for (DynamicObject useOrgDetail : useOrgDetails) {
            // The first detail per use org wins here, while every detail id still gets its bo
            // entry.
            useOrgDetailMapping.putIfAbsent(useOrgDetail.getLong("useorg.boid"), useOrgDetail.getLong("id"));
            useOrgBOMapping.put(useOrgDetail.getLong("id"), useOrgDetail.getLong("bo"));
        }
    }

    private void initMulDimMapping() {
        List<String> dimensions = Lists.newArrayList(FIXED_DIMENSIONS);
        for (DynamicObject dimension : StaffDimensionRepository.getInstance().listAllDimension()) {
            String staffDimension = dimension.getString("staffdimension");
            // Only configured keys starting with basicdata are added; other keys are ignored and a
            // null key is skipped.
            if (staffDimension != null && staffDimension.startsWith("basicdata")) {
                dimensions.add(staffDimension);
            }
        }
        DynamicObject[] mulDimDetails = new HRBaseServiceHelper("haos_muldimendetail")
                .query("id, bo, useorg.boid, " + String.join(", ", dimensions), new QFilter[]{currentFilter("useorg.boid")});
        for (DynamicObject mulDimDetail : mulDimDetails) {
            Map<String, Long> dimensionValueMap = Maps.newHashMapWithExpectedSize(dimensions.size());
            // getLong per key fills the value map that MulDimDetailBo.mapping later matches on.
            dimensions.forEach(dimension -> dimensionValueMap.put(dimension, mulDimDetail.getLong(dimension)));
            long id = mulDimDetail.getLong("id");
            // Details keep query order within each use org's list.
            mulDimMapping.computeIfAbsent(mulDimDetail.getLong("useorg.boid"), key -> Lists.newArrayList())
                    .add(new MulDimDetailBo(id, mulDimDetail.getLong("bo"), dimensionValueMap));
            mulDimBOMapping.put(id, mulDimDetail.getLong("bo"));
        }
    }

    /**
     * The getters return the live maps, so callers see and can change the shared state.
     */
    public Map<Long, Long> getPersonAndStaffPersonMapping() {
        return personAndStaffPersonMapping;
    }

    public Map<Long, Long> getUseOrgDetailMapping() {
        return useOrgDetailMapping;
    }

    public Map<Long, Long> getUseOrgBOMapping() {
        return useOrgBOMapping;
    }

    public Map<Long, List<MulDimDetailBo>> getMulDimMapping() {
        return mulDimMapping;
    }

    public Map<Long, Long> getMulDimBOMapping() {
        return mulDimBOMapping;
    }
}
