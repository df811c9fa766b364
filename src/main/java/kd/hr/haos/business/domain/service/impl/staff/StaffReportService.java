/*
 * Rebuilds the staffing report rows for a list of staff ids. Existing org and dimension report
 * rows for those ids are deleted first. The enabled staff are then loaded with their staffing
 * cycle and year, together with their duty-org, use-org and dimension detail rows. Each use-org or
 * dimension detail row becomes twelve monthly report rows, and the results are saved in chunks of
 * at most 100000. The `now` field is shared by every row built, so it fixes their createtime.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.staff.DutyOrgDetailRepository;
import kd.hr.haos.business.domain.repository.staff.MuldimDetailRepository;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.domain.repository.staff.StaffReportRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.domain.service.staff.IStaffReportService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 人员编制报表数据加工服务
 */
public class StaffReportService implements IStaffReportService {

    /**
     * Set once when the service object is created, not per call, so every row this instance
     * builds, across all calls, gets the same createtime.
     */
    private Date now  = new Date();
    /**
     * 删除并按人员保存报表数据
     * 1、先删除传入人员的人员组织表、人员维度表报表数据；
     * 2、对其中已启用的人员，按人事周期重新生成并保存报表数据；
     *
     * @param staffIdList 人员id列表
     */
    @Override
    public void saveReportData(List<Long> staffIdList) {
        //删除人员报表
        deleteByStaffId(staffIdList);

        //获取人员的人事周期、所属年份
        DynamicObject[] staffDyn = StaffRepository.getInstance().queryEnabledStaffByStaffId("id,staffcycle,year", staffIdList);
        // Deletion has already run, so when none of the given staff are enabled their old report
        // rows are removed and nothing new is written.
        if (staffDyn.length == 0) {
            return;
        }

        //<人员id，人事周期id>
        Map<Long, Long> staffIdToCycleMap = Arrays.stream(staffDyn)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("staffcycle.id")));
        //<人员id，所属年份>
        Map<Long, String> staffYearMap = Arrays.stream(staffDyn)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> HRDateTimeUtils.format(dyn.getDate("year"), "yyyy")));

        // Detail rows are loaded for the full input list, including staff that are not enabled;
        // the assemblers drop those by checking staffIdToCycleMap.
        QFilter staffIdFilter = new QFilter("staff", "in", staffIdList);
        //人员任职组织信息
        DynamicObject[] dutyOrgDyn = DutyOrgDetailRepository.getInstance().loadDutyOrgDetailByFilter(staffIdFilter);
        //人员使用组织信息
        DynamicObject[] useOrgDyn = UseOrgDetailRepository.getInstance().loadUseOrgDetailByFilter(staffIdFilter);
        //人员维度信息
        DynamicObject[] mulDimDyn = MuldimDetailRepository.getInstance().loadDimensionDetailByFilter(staffIdFilter);

        //<人员id，<任职组织id，任职组织人员信息动态对象>>，后续取人员任职组织人数时，使用到
        Map<Long, Map<Long, DynamicObject>> staffDutyOrgIdToDynMap = Arrays.stream(dutyOrgDyn)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("staff.id"),
                        Collectors.toMap(dyn -> dyn.getLong("dutyorg.id"), dyn -> dyn, (v1, v2) -> v1)));

        //组织报表数据
        List<DynamicObject> orgstaffReportList = assembleOrgstaffReport(useOrgDyn, staffYearMap, staffIdToCycleMap, staffDutyOrgIdToDynMap);
        //维度报表数据
        List<DynamicObject> dimstaffReportList = assembleDimstaffReport(mulDimDyn, staffYearMap, staffIdToCycleMap);

        //100000的一个分页
        List<List<DynamicObject>> orgstaffReportPartitionList = Lists.partition(orgstaffReportList, 100000);
        // Each save call receives at most 100000 rows. For example, 9000 use-org rows expand to
        // 108000 org rows, which are saved in two calls of 100000 and 8000.
        List<List<DynamicObject>> dimstaffReportPartitionList = Lists.partition(dimstaffReportList, 100000);

        for (List<DynamicObject> list : orgstaffReportPartitionList) {
            StaffReportRepository.getInstance().saveOrgData(list.toArray(new DynamicObject[0]));
        }
        // Dimension rows are saved only after every org chunk has been saved.
        for (List<DynamicObject> list : dimstaffReportPartitionList) {
            StaffReportRepository.getInstance().saveDimData(list.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Removes both org and dimension report rows for every id given, enabled or not.
     */
    private void deleteByStaffId(List<Long> staffId) {
        StaffReportRepository.getInstance().deleteOrgDataByStaffId(staffId);
        StaffReportRepository.getInstance().deleteDimDataByStaffId(staffId);
    }

    /**
     * Returns null on ParseException, which leaves the row's year field null.
     */
    private Date getYear(String year) {
        try {
            return HRDateTimeUtils.parseDate(year, "yyyy");
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The month is not zero-padded, so month 3 produces the year string followed by "-3", which is
     * parsed with the "yyyy-MM" pattern; null is returned on ParseException.
     */
    private Date getMonth(String year, int month) {
        String monthStr = year + "-" + month;
        try {
            return HRDateTimeUtils.parseDate(monthStr, "yyyy-MM");
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 组装组织报表数据：
     * 1、人事周期
     * 2、所属年份
     * 3、按月；
     * 4、使用组织
     * @param useOrgDyn 人员使用组织信息
     * @return 组织报表数据
     */
    private List<DynamicObject> assembleOrgstaffReport(DynamicObject[] useOrgDyn, Map<Long, String> staffYearMap, Map<Long, Long> staffIdToCycleMap,
            Map<Long, Map<Long, DynamicObject>> dutyOrgIdToDynMap) {
        // Sized for twelve monthly rows per use-org detail row.
        List<DynamicObject> list = Lists.newArrayListWithExpectedSize(useOrgDyn.length * 12);

        for (DynamicObject useOrg : useOrgDyn) {
            long staffId = useOrg.getLong("staff.id");
            String year = staffYearMap.get(staffId);

            // Staff not returned as enabled are skipped, since detail rows are loaded by the
            // full input id list, not only enabled staff.
            if (!staffIdToCycleMap.containsKey(staffId)) {
                continue;
            }
            // The containsKey check above means this get finds an entry, and Collectors.toMap
            // rejects null values, so unboxing cannot meet null.
            long staffcycleId = staffIdToCycleMap.get(staffId);

            // The report stores the use org's boid, but the duty-org lookup below uses useorg.id,
            // matching the dutyorg.id keys of the grouped map.
            long adminorgId = useOrg.getLong("useorg.boid");

            //取当前人员下与使用组织相同的任职组织的人数，重复时取第一个
            long staffcountwithsub = 0L;
            // A staff member with no duty-org rows gets an empty map and therefore null, so
            // staffcountwithsub stays 0; duplicate duty orgs were already reduced to the first row
            // when the map was built.
            DynamicObject dutyOrg = dutyOrgIdToDynMap.getOrDefault(staffId, new HashMap<>()).get(useOrg.getLong("useorg.id"));
            if (dutyOrg != null) {
                staffcountwithsub = dutyOrg.getLong("staffcount");
            }

            // Produces one row per calendar month, 1 through 12.
            for (int i = 1; i <= 12; i++) {
                DynamicObject orgStaffReport = StaffReportRepository.getInstance().newEmptyOrgstaffReportDyn();
                orgStaffReport.set("staffid", staffId);
                orgStaffReport.set("year", getYear(year));
                orgStaffReport.set("month", getMonth(year, i));
                orgStaffReport.set("adminorg", adminorgId);

                orgStaffReport.set("staffcountwithsub", staffcountwithsub);

                // Under the yearly cycle, the single yearstaff value is copied into all twelve
                // months; otherwise month i reads its own field, for example i = 3 reads
                // monthstaff3.
                if (staffcycleId == OrgStaffConstants.STAFF_CYCLE_YEAR) {
                    orgStaffReport.set("staffcount", useOrg.get("yearstaff"));
                } else {
                    orgStaffReport.set("staffcount", useOrg.get("monthstaff" + i));
                }
                // A missing staff count is stored as 0, so org report rows never carry a null
                // count.
                if (orgStaffReport.get("staffcount") == null) {
                    orgStaffReport.set("staffcount", 0);
                }
                if (orgStaffReport.get("staffcountwithsub") == null) {
                    orgStaffReport.set("staffcountwithsub", 0);
                }

                orgStaffReport.set("createtime", now);
                list.add(orgStaffReport);
            }
        }

        return list;
    }

    /**
     * 组装维度报表数据：
     * 1、人事周期
     * 2、所属年份
     * 3、按月；
     * 4、维度属性（取自人员维度表haos_muldimendetail）
     * 5、使用组织
     * 6、维度
     *
     * @param mulDimDyn 人员维度信息
     * @return 维度报表数据
     */
    private List<DynamicObject> assembleDimstaffReport(DynamicObject[] mulDimDyn, Map<Long, String> staffYearMap, Map<Long, Long> staffIdToCycleMap) {
        // Returning early skips the dimension repository and metadata lookups when there are no
        // dimension detail rows.
        if (mulDimDyn.length == 0) {
            return Lists.newArrayList();
        }
        // Built once per call and reused for every detail row and month.
        Map<String, Long> dimensionKeyIdMap = initDimensionKeys();

        List<DynamicObject> list = Lists.newArrayListWithExpectedSize(mulDimDyn.length * 12);

        for (DynamicObject mulDim : mulDimDyn) {
            long staffId = mulDim.getLong("staff.id");
            // Staff that are not enabled are skipped here just as in the org report.
            if (!staffIdToCycleMap.containsKey(staffId)) {
                continue;
            }
            String year = staffYearMap.get(staffId);

            long staffcycleId = staffIdToCycleMap.get(staffId);

            long adminorgId = mulDim.getLong("useorg.boid");

            for (int i = 1; i <= 12; i++) {
                DynamicObject dimStaffReport = StaffReportRepository.getInstance().newEmptyDimstaffReportDyn();
                dimStaffReport.set("staffid", staffId);
                dimStaffReport.set("year", getYear(year));
                dimStaffReport.set("month", getMonth(year, i));
                dimStaffReport.set("adminorg", adminorgId);

                // Same cycle rule as the org report, but a null count is kept as null here, not
                // replaced by 0.
                if (staffcycleId == OrgStaffConstants.STAFF_CYCLE_YEAR) {
                    dimStaffReport.set("staffcount", mulDim.get("yearstaff"));
                } else {
                    dimStaffReport.set("staffcount", mulDim.get("monthstaff" + i));
                }

                // Every known dimension field is copied, even when null. staffdimension takes the
                // id of a non-null field; when several are non-null, the last one visited wins,
                // and HashMap iteration order is unspecified.
                dimensionKeyIdMap.forEach((key, id) -> {
                    dimStaffReport.set(key, mulDim.get(key));
                    if (mulDim.get(key) != null) {
                        dimStaffReport.set("staffdimension", id);
                    }
                });

                dimStaffReport.set("createtime", now);
                list.add(dimStaffReport);
            }
        }

        return list;
    }


    /**
     * Maps dimension field keys to dimension ids. Three fixed dimensions are always present, and
     * extended dimensions are added only when both entity types define the field.
     */
    private Map<String, Long> initDimensionKeys(){
        Map<String, Long> dimensionKeyIdMap = Maps.newHashMap();
        //固定维度及其维度id
        dimensionKeyIdMap.put("dutyworkrole", 1010L);
        dimensionKeyIdMap.put("job", 1020L);
        dimensionKeyIdMap.put("laborreltype", 1050L);

        //扩展维度：<维度标识，维度id>
        DynamicObject[] dimensions = StaffDimensionRepository.getInstance().listAllDimension();
        // If two dimension records share a staffdimension key, the first one's id is kept.
        Map<String, Long> extendDimesionKeyIdMap = Arrays.stream(dimensions)
                .collect(Collectors.toMap(dyn -> dyn.getString("staffdimension"), dyn -> dyn.getLong("id"), (v1, v2) -> v1));

        //扩展维度需同时存在于人员维度表和维度报表中
        Map<String, IDataEntityProperty> mulDetailAllFields = MetadataServiceHelper.getDataEntityType("haos_muldimendetail").getAllFields();
        Map<String, IDataEntityProperty> dimReportAllFields = MetadataServiceHelper.getDataEntityType("haos_dimstaffreport").getAllFields();

        extendDimesionKeyIdMap.forEach((key, id)->{
            // A field missing from either entity type is left out, because it cannot be read from
            // the detail row or written to the report row. An extended key equal to a fixed one
            // replaces the fixed id.
            if (mulDetailAllFields.containsKey(key) && dimReportAllFields.containsKey(key)) {
                dimensionKeyIdMap.put(key, id);
            }
        });

        // The returned map is freshly built and owned by the caller.
        return dimensionKeyIdMap;
    }

}
