/*
 * Builds load, query and delete calls against the haos_adminorgstructure entity, whose rows link
 * an org team (orgteam) to a structure project (structproject) with a structlongnumber path and
 * bsed/bsled dates. Each method assembles QFilter objects from the team ids, project ids, path
 * prefixes or dates it receives. It adds the QFilterHelper version, init-finished or date filters
 * it needs and passes them to the inherited serviceHelper. Cascade queries find subtrees by
 * matching structlongnumber against a prefix followed by "%". The class holds no state of its own,
 * and callers reach its one instance through getInstance.
 */
package kd.hr.haos.business.domain.repository.orgteam;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.IRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;

/**
 * @Description 项目组架构
 **/
public class OTStructRepository extends HAOSBaseRepository implements IRepository {

    /**
     * Field list read by the path and cascade queries below, so each result row carries its team,
     * parent team, path and date range.
     */
    public static final String SELECT_FIELD_4_CASCADE_TREE = "id, boid, orgteam.id, parentorgteam.id, structlongnumber, bsed, bsled";

    private OTStructRepository() {
        super("haos_adminorgstructure");
    }

    /**
     * Holder class: INSTANCE is created once, when Instance is first initialized on the first
     * getInstance call.
     */
    private static class Instance {
        private static OTStructRepository INSTANCE = new OTStructRepository();
    }

    public static OTStructRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * Limits rows to the views chosen by ORG_STRUCTURE_FILTER and the current-data history filter;
     * the three-argument overload below uses explicit projects and a date instead.
     */
    public DynamicObject[] loadCurrentByOTBo(Set<Long> boSet) {
        // 根据项目组id集合加载最新版本项目组
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        // 行政组织架构视图
        otBoFilter.and(StructProjectConstants.ORG_STRUCTURE_FILTER.get());
        return serviceHelper.loadDynamicObjectArray(otBoFilter, QFilterHelper.createHisCurrentDataFilter());
    }

    /**
     * Differs from loadByOrgTeam only in that the caller names the structure projects instead of
     * relying on ORG_STRUCTURE_FILTER.
     */
    public DynamicObject[] loadHisByOTBo(Set<Long> boSet, List<Long> structProjectIdList) {
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        otBoFilter.and("structproject", "in", structProjectIdList);
        return serviceHelper.loadDynamicObjectArray(otBoFilter, QFilterHelper.createValidHisVersionFilter(),
                QFilterHelper.createInitFinishedFilter());
    }

    public DynamicObject[] loadByOrgTeam(Set<Long> set) {
        QFilter filter = new QFilter("orgteam.id", "in", set);
        filter.and(StructProjectConstants.ORG_STRUCTURE_FILTER.get());
        return serviceHelper.loadDynamicObjectArray(filter, QFilterHelper.createValidHisVersionFilter(),
                QFilterHelper.createInitFinishedFilter());
    }

    /**
     * Returns raw rows holding only the caller's selectFields, under the same conditions as
     * loadByOrgTeam.
     */
    public DynamicObjectCollection queryHisColByBoId(String selectFields, Set<Long> set) {
        QFilter boFilter = new QFilter("orgteam.id", "in", set);
        // 行政组织架构视图
        boFilter.and(StructProjectConstants.ORG_STRUCTURE_FILTER.get());
        return serviceHelper.queryOriginalCollection(selectFields, boFilter, QFilterHelper.createValidHisVersionFilter(), QFilterHelper.createInitFinishedFilter());
    }

    /**
     * 根据项目组id 和有效的生效日期区间 查询最新的所有项目组架构数据，并且需要在生效截止日期内生效的
     */
    public DynamicObject[] loadCurrentByOTBo(Set<Long> boSet, Date bsed, List<Long> structProjectIdList) {
        // 根据项目组id集合加载最新版本项目组
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        otBoFilter.and("structproject", "in", structProjectIdList);
        // Passing bsed into createValidHisVersionFilter ties the version condition to that date
        // rather than to the plain valid-version filter used elsewhere.
        return serviceHelper.loadDynamicObjectArray(otBoFilter, QFilterHelper.createValidHisVersionFilter(bsed),
                QFilterHelper.createInitFinishedFilter());
    }

    /**
     * Single-team variant that pairs the init-finished filter with the effecting-version filter.
     */
    public DynamicObject loadCurrentHisVersionByOTBo(Long bo, List<Long> structProjectIdList) {
        QFilter otBoFilter = new QFilter("orgteam.id", "=", bo);
        otBoFilter.and("structproject", "in", structProjectIdList);
        return serviceHelper.loadDynamicObject(otBoFilter, QFilterHelper.createInitFinishedFilter(),
                QFilterHelper.createEffectingHisVersionFilter());
    }

    /**
     * Every condition is ANDed onto one QFilter: team ids, org-structure view, valid version, init
     * finished, and a version range overlapping startDate to endDate.
     */
    public DynamicObject[] loadHisByBoDate(Set<Long> boSet, Date startDate, Date endDate) {
        QFilter qFilter = new QFilter("orgteam.id", "in", boSet);
        //行政组织架构视图
        qFilter.and(StructProjectConstants.ORG_STRUCTURE_FILTER.get());
        qFilter.and(QFilterHelper.createValidHisVersionFilter())
                .and(QFilterHelper.createInitFinishedFilter())
                .and(QFilterHelper.createOverlapsFilter(startDate, endDate));
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * Defaults the structure project to ADMINORG_STRUCT.
     */
    public DynamicObjectCollection queryHisColByBoDate(Set<Long> boSet, Date startDate, Date endDate) {
        return queryHisColByBoDate(boSet, startDate, endDate, AdminOrgConstants.ADMINORG_STRUCT);
    }

    /**
     * Same date-overlap logic as loadHisByBoDate, but for one explicit project, and it returns
     * only orgteam.id and structlongnumber.
     */
    public DynamicObjectCollection queryHisColByBoDate(Set<Long> boSet, Date startDate, Date endDate, Long structProjectId) {
        QFilter qFilter = new QFilter("orgteam.id", "in", boSet);
        qFilter.and(QFilterHelper.createValidHisVersionFilter())
                .and(QFilterHelper.createInitFinishedFilter())
                .and(QFilterHelper.createOverlapsFilter(startDate, endDate));

        qFilter.and("structproject", "=", structProjectId);

        return serviceHelper.queryOriginalCollection("orgteam.id,structlongnumber", qFilter.toArray());
    }

    /**
     * Defaults the projects to ADMINORG_STRUCT and PROJECT_TEAM.
     */
    public DynamicObjectCollection queryHisColBySLN(Set<String> likeStructLongNumberSet, Set<String> equalsStructLongNumberSet, Date startDate, Date endDate) {
        return queryHisColBySLN(likeStructLongNumberSet, equalsStructLongNumberSet, startDate, endDate, Arrays.asList(AdminOrgConstants.ADMINORG_STRUCT, AdminOrgConstants.PROJECT_TEAM));
    }

    public DynamicObjectCollection queryHisColBySLN(Set<String> likeStructLongNumberSet, Set<String> equalsStructLongNumberSet, Date startDate, Date endDate, List<Long> structProjectList) {
        // The path condition is an OR group of one exact match on the equals set plus one prefix
        // match per like entry. Example: equals {"X"} and like {"A!B"} give structlongnumber in
        // ("X") or structlongnumber like "A!B%".
        QFilter qFilter = new QFilter("structlongnumber", "in", equalsStructLongNumberSet);
        if (!CollectionUtils.isEmpty(likeStructLongNumberSet)) {
            likeStructLongNumberSet.forEach(sln -> qFilter.or("structlongnumber", "like", sln + "%"));
        }

        // Version, init, date and project conditions sit in a separate filter object, so they stay
        // outside the OR group built on qFilter.
        QFilter dateQFilter = QFilterHelper.createValidHisVersionFilter()
                .and(QFilterHelper.createInitFinishedFilter())
                .and(QFilterHelper.createOverlapsFilter(startDate, endDate));
        dateQFilter.and("structproject", "in", structProjectList);

        return serviceHelper.queryOriginalCollection(SELECT_FIELD_4_CASCADE_TREE, qFilter,
                dateQFilter);

    }

    // 只查询启用状态的项目组架构数据
    public DynamicObjectCollection queryAllEnablingDataColBySLN(String selectFields, Set<String> likeStructLongNumberSet, List<Long> structProjectList) {
        // Prefix matches are ORed onto the helper's 1-not-equals-1 filter; with a null or empty
        // prefix set, only that base filter remains.
        QFilter qFilter = QFilterHelper.create1NotEquals1Filter();
        if (!CollectionUtils.isEmpty(likeStructLongNumberSet)) {
            likeStructLongNumberSet.forEach(sln -> qFilter.or("structlongnumber", "like", sln + "%"));
        }
        // No version or date filter is applied here; rows are limited only by the enabling filter
        // and the project list.
        QFilter enablingFilter = QFilterHelper.createEnablingFilter();
        QFilter structProjectFilter = new QFilter("structproject", "in", structProjectList);
        return serviceHelper.queryOriginalCollection(selectFields, qFilter, enablingFilter, structProjectFilter);
    }

    /**
     * Delegates with the fixed structure-project id list 1010, 1020.
     */
    public DynamicObject[] queryOriginalHis4CascadeByOtBo(Set<Long> boSet, Date bsed) {
        return queryOriginalHis4CascadeByOtBoAndStructProject(boSet, bsed, Arrays.asList(1010L, 1020L));
    }

    public DynamicObject[] queryOriginalHis4CascadeByOtBoAndStructProject(Set<Long> boSet, Date bsed, List<Long> structProjectIdList) {
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        otBoFilter.and("structproject", "in", structProjectIdList);
        return serviceHelper.queryOriginalArray("id, orgteam.id, structlongnumber", otBoFilter, QFilterHelper.createValidHisVersionFilter(bsed),
                QFilterHelper.createInitFinishedFilter());
    }

    public DynamicObject[] queryOriginalCurDataCascadeByOtBo(String selectFields, Set<Long> boSet, List<Long> structProjectIdList) {
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        otBoFilter.and("structproject", "in", structProjectIdList);
        return serviceHelper.queryOriginalArray(selectFields, otBoFilter, QFilterHelper.createValidHisCurrentDataFilter(), QFilterHelper.createInitFinishedFilter());
    }


    public DynamicObject[] queryOriginalHisBySLN(Set<String> likeStructLongNumberList,
                                                 Set<String> equalsStructLongNumberList, Date bsed) {
        // Delegates with the fixed structure-project id list 1010, 1020.
        return queryOriginalHisBySLNByStructProject(likeStructLongNumberList, equalsStructLongNumberList, bsed, Arrays.asList(1010L, 1020L));
    }

    public DynamicObject[] queryOriginalHisBySLNByStructProject(Set<String> likeStructLongNumberList,
                                                                Set<String> equalsStructLongNumberList, Date bsed, List<Long> structProjectIdList) {
        // Null sets become empty sets so the stream calls below cannot fail on null; if both sets
        // are empty, an empty array is returned without querying.
        if (CollectionUtils.isEmpty(likeStructLongNumberList)) {
            likeStructLongNumberList = Collections.emptySet();
        }
        if (CollectionUtils.isEmpty(equalsStructLongNumberList)) {
            equalsStructLongNumberList = Collections.emptySet();
        }
        if (CollectionUtils.isEmpty(likeStructLongNumberList)
                && CollectionUtils.isEmpty(equalsStructLongNumberList)) {
            return new DynamicObject[] {};
        }
        // Each set is reduced to an OR chain on a fresh 1-not-equals-1 base, with "=" for exact
        // values and "like value%" for prefixes, and the two chains are then ORed. Example: equals
        // {"X"} and like {"Y"} give (base or like "Y%") or (base or = "X").
        QFilter equalsFilter = equalsStructLongNumberList.stream().map(SLN -> new QFilter("structlongnumber", "=", SLN))
                .reduce(QFilterHelper.create1NotEquals1Filter(),
                        (qFilter, qFilter2) -> qFilter.or(qFilter2));
        QFilter likeQFilter = likeStructLongNumberList.stream().map(SLN -> new QFilter("structlongnumber", "like", SLN + "%"))
                .reduce(QFilterHelper.create1NotEquals1Filter(),
                        (qFilter, qFilter2) -> qFilter.or(qFilter2));
        return serviceHelper.queryOriginalArray(SELECT_FIELD_4_CASCADE_TREE, likeQFilter.or(equalsFilter),
                QFilterHelper.createValidHisVersionFilter(bsed),
                QFilterHelper.createInitFinishedFilter(), new QFilter("structproject", "in", structProjectIdList));
    }

    public DynamicObject[] queryOriginalHisByOtBo(Set<Long> boSet, Date bsed, List<Long> structProjectIdList) {
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        otBoFilter.and("structproject", "in", structProjectIdList);
        return serviceHelper.queryOriginalArray(
                SELECT_FIELD_4_CASCADE_TREE,
                otBoFilter, QFilterHelper.createValidHisVersionFilter(bsed),
                QFilterHelper.createInitFinishedFilter());
    }

    /**
     * Filters on the orgteam field itself and returns at most one row, within ORG_STRUCTURE_FILTER
     * and the current-data filter.
     */
    public DynamicObject queryOriginalByOtBo(String selectFields, long bo) {
        QFilter structProjectFilter = StructProjectConstants.ORG_STRUCTURE_FILTER.get();
        return serviceHelper.queryOriginalOne(selectFields,
                new QFilter("orgteam", "=", bo),
                structProjectFilter,
                QFilterHelper.createHisCurrentDataFilter());
    }

    /**
     * Applies no version, date or init-finished filter, only team and project conditions, and it
     * goes through query rather than queryOriginalArray.
     */
    public DynamicObject[] queryAllDataByOtBo(String selectFields, Set<Long> boSet, List<Long> structProjectIdList) {
        QFilter structProjectFilter = new QFilter("structproject", "in", structProjectIdList);
        return serviceHelper.query(selectFields,
                new QFilter("orgteam", "in", boSet),
                structProjectFilter);
    }

    public DynamicObject[] queryOTStructByOrgTeamBoIdSet(String selectFields, Set<Long> boIdSet) {

        // 行政组织架构视图
        QFilter boFilter = new QFilter("orgteam.id", "in", boIdSet);
        boFilter.and(StructProjectConstants.ORG_STRUCTURE_FILTER.get());

        QFilter hisCurrentDataFilter = QFilterHelper.createHisCurrentDataFilter();
        return serviceHelper.queryOriginalArray(selectFields, boFilter,
                hisCurrentDataFilter,
                QFilterHelper.createInitFinishedFilter());
    }

    public DynamicObject[] queryOTAllCurAndSubDynBySNSet(String selectFields, Set<String> structLongNumberSet, List<String> dataStatusList) {
        // An empty or null path set returns an empty array at once, which also guarantees that
        // snlFilter is non-null below.
        if (ObjectUtils.isEmpty(structLongNumberSet)) {
            return new DynamicObject[] {};
        }

        QFilter currentDataFilter = QFilterHelper.createHisCurrentDataFilter();

        // The first path creates the filter and each later path is ORed onto it. Example: {"A",
        // "A!B"} gives like "A%" or like "A!B%".
        QFilter snlFilter = null;
        for (String sn : structLongNumberSet) {
            if (snlFilter == null) {
                snlFilter = new QFilter("structlongnumber", "like", sn + "%");
            } else {
                snlFilter.or(new QFilter("structlongnumber", "like", sn + "%"));
            }
        }

        // 过滤dataStatusList
        if (!ObjectUtils.isEmpty(dataStatusList)) {
            // The status condition is ANDed onto the current-data filter only when a non-empty
            // list is given.
            currentDataFilter.and(new QFilter("datastatus", "in", dataStatusList));
        }
        return serviceHelper.queryOriginalArray(selectFields, snlFilter,
                currentDataFilter,
                StructProjectConstants.ORG_STRUCTURE_FILTER.get(),
                QFilterHelper.createInitFinishedFilter());
    }



    /**
     * Runs two queries: first it reads the current structlongnumber of each given team in the
     * org-structure view, then it finds current rows whose path starts with one of those numbers.
     */
    public DynamicObject[] queryOriginal4Sub(String selectFields, Set<Long> otBoIdSet, boolean containsSelf) {
        QFilter otBoFilter = new QFilter("orgteam.id", "in", otBoIdSet);

        DynamicObject[] curStructDys = serviceHelper.queryOriginalArray("structlongnumber", otBoFilter,
                QFilterHelper.createHisCurrentDataFilter(),
                QFilterHelper.createInitFinishedFilter(),
                StructProjectConstants.ORG_STRUCTURE_FILTER.get()
        );

        List<String> structLongNumberList = Arrays.stream(curStructDys)
                .map(structDy -> structDy.getString("structlongnumber"))
                .collect(Collectors.toList());

        // With containsSelf, "SLN%" also matches the team's own row. Otherwise, "SLN!%" requires a
        // "!" right after the number, so "A!B" matches "A!B!C" but not "A!B" itself.
        Function<String, QFilter> createSLNFilter;
        if (containsSelf) {
            createSLNFilter = SLN -> new QFilter("structlongnumber", "like", SLN + "%");
        } else {
            createSLNFilter = SLN -> new QFilter("structlongnumber", "like", SLN + "!%");
        }

        // If the first query found no rows, only the 1-not-equals-1 base filter is left.
        QFilter SLNQFilter = structLongNumberList.stream().map(createSLNFilter)
                .reduce(QFilterHelper.create1NotEquals1Filter(),
                        (qFilter, qFilter2) -> qFilter.or(qFilter2));

        return serviceHelper.queryOriginalArray(selectFields,
                SLNQFilter,
                QFilterHelper.createHisCurrentDataFilter(),
                StructProjectConstants.ORG_STRUCTURE_FILTER.get()
        );
    }


    /**
     * Returns the count reported by deleteByFilter for the given teams within the given projects.
     */
    public int deleteDataByOtBo(Set<Long> boSet, List<Long> structProjectIdList) {
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        QFilter structProjectFilter = new QFilter("structproject", "in", structProjectIdList);
        return serviceHelper.deleteByFilter(otBoFilter, structProjectFilter);
    }

    /**
     * Deletes the rows of the given projects except those of orgId; if orgId is null, that
     * exclusion is dropped and all rows of those projects are deleted.
     */
    public void deleteByStructProjectNotOrg(Set<Long> structProjectSet,Long orgId){
        QFilter qFilter = new QFilter("structproject","in",structProjectSet);
        if(orgId != null){
            qFilter.and("orgteam","!=",orgId);
        }
        serviceHelper.deleteByFilter(qFilter.toArray());
    }

    public void deleteByStructProjectOrg(Long structProjectId, Set<Long> orgSet){
        QFilter qFilter = new QFilter("structproject","=",structProjectId);
        qFilter.and("orgteam", "in",orgSet);
        serviceHelper.deleteByFilter(qFilter.toArray());
    }

    /**
     * Reads level and structlongnumber for current valid rows and aliases orgteam as orgteam.id.
     * It uses ORG_STRUCT_FILTER, which is a different constant from ORG_STRUCTURE_FILTER.
     */
    @Override
    public DynamicObject[] queryPerformanceUpdateFields(Collection<Long> adminOrgIds) {
        QFilter orgFilter = new QFilter("orgteam","in",adminOrgIds);
        return this.serviceHelper.queryOriginalArray("orgteam as orgteam.id, level, structlongnumber", orgFilter, QFilterHelper.createValidHisCurrentDataFilter(),
                StructProjectConstants.ORG_STRUCT_FILTER.get());
    }

    /**
     * If orgSet is null or empty, the team condition is skipped and all rows of the listed
     * projects are returned.
     */
    public DynamicObject[] queryByStructProjectAndOrg(String selectFields,Set<Long> structProjectSet, Set<Long> orgSet){
        QFilter qFilter = new QFilter("structproject","in",structProjectSet);
        if(!CollectionUtils.isEmpty(orgSet)){
            qFilter.and(new QFilter("orgteam.id","in",orgSet));
        }
        return serviceHelper.query(selectFields,qFilter.toArray());
    }

    public DynamicObject[] loadByOrgDateStructId(Set<Long> set, Date startDate, Date endDate, Long structProjectId) {
        QFilter orgFilter = new QFilter("orgteam.id", "in", set);
        orgFilter.and(QFilterHelper.createValidHisVersionFilter());
        orgFilter.and(QFilterHelper.createInitFinishedFilter());
        orgFilter.and(QFilterHelper.createOverlapsFilter(startDate, endDate));
        orgFilter.and("structproject", "=", structProjectId);
        return serviceHelper.loadDynamicObjectArray(orgFilter.toArray());
    }

    public DynamicObject[] loadByOrgDateOtherStruct(Set<Long> set, Date startDate, Date endDate) {
        QFilter orgFilter = new QFilter("orgteam.id", "in", set);
        orgFilter.and(QFilterHelper.createValidHisVersionFilter());
        orgFilter.and(QFilterHelper.createInitFinishedFilter());
        orgFilter.and(QFilterHelper.createOverlapsFilter(startDate, endDate));
        // Excludes ADMINORG_STRUCT and PROJECT_TEAM, keeping rows of every other structure
        // project.
        orgFilter.and("structproject", "not in", Arrays.asList(AdminOrgConstants.ADMINORG_STRUCT, AdminOrgConstants.PROJECT_TEAM));
        return serviceHelper.loadDynamicObjectArray(orgFilter.toArray());
    }

    public DynamicObject[] loadHisByStructIdBoDate(Set<Long> boSet, Date startDate, Long structProjectId) {
        QFilter qFilter = new QFilter("orgteam.id", "in", boSet);
        qFilter.and("structproject", "in", structProjectId);
        qFilter.and(QFilterHelper.createValidHisVersionFilter())
                .and(QFilterHelper.createInitFinishedFilter());
        // Only the version end is bounded here: rows qualify if bsled falls on or after startDate,
        // with no upper date limit.
        qFilter.and("bsled", ">=", startDate);
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }
}
