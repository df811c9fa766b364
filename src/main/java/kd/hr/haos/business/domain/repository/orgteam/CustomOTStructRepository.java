/*
 * Reads and deletes custom-team organization structure rows of the "haos_customotstruct" entity
 * through one lazily created shared repository. Each public method builds its own QFilter
 * conditions, combining orgteam ids, structproject ids, structlongnumber codes, data status and
 * the QFilterHelper version, date and init-finished filters, then passes them to the inherited
 * serviceHelper. Some methods load full objects, others query only chosen fields, and a few delete
 * by filter. Descendant lookups depend on prefix matching of structlongnumber with LIKE, so a code
 * and every code that starts with it are returned together. Calls share no mutable state beyond
 * the singleton itself.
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
 * 自定义团队组织架构仓储实现类
 *
 */
public class CustomOTStructRepository extends HAOSBaseRepository implements IRepository {

    /**
     * Field list shared by the cascade-tree queries; callers reading those results can rely on
     * exactly these properties being present.
     */
    public static final String SELECT_FIELD_4_CASCADE_TREE = "id, boid, orgteam.id, parentorgteam.id, structlongnumber, bsed, bsled";

    /**
     * Private so the only instance is the one held by Instance; the entity name passed up fixes
     * which table every inherited serviceHelper call targets.
     */
    private CustomOTStructRepository() {
        super("haos_customotstruct");
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the repository, only on
     * the first getInstance call, and class initialization is thread-safe by the language rules.
     */
    private static class Instance {
        private static CustomOTStructRepository INSTANCE = new CustomOTStructRepository();
    }

    public static CustomOTStructRepository getInstance() {
        return CustomOTStructRepository.Instance.INSTANCE;
    }

    /**
     * 根据 自定义团队BOID 查询 当前版本的自定义团队组织架构
     * @param boSet 团队Boid
     * @return 自定义团队组织架构
     */
    public DynamicObject[] loadCurrentByOTBo(Set<Long> boSet){
        // Restricts by team BO ids and the ORG_STRUCTURE_FILTER project condition; unlike the
        // overload below, the version condition is the helper's current-data filter rather than a
        // date-bound one.
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        otBoFilter.and(StructProjectConstants.ORG_STRUCTURE_FILTER.get());
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{otBoFilter,
                QFilterHelper.createHisCurrentDataFilter()});
    }

    public DynamicObject[] loadHisByOTBo(Set<Long> boSet, List<Long> structProjectIdList){
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        // The caller supplies the project ids here instead of the fixed ORG_STRUCTURE_FILTER used
        // by loadCurrentByOTBo.
        otBoFilter.and("structproject","in",structProjectIdList);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{otBoFilter,
                QFilterHelper.createValidHisVersionFilter(),QFilterHelper.createInitFinishedFilter()});
    }

    /*
     * 根据团队BO查询自定义组织架构
     * */
    public DynamicObject[] loadByOrgTeam(Set<Long> set){
        // Same BO and project conditions as loadCurrentByOTBo, but it returns every valid,
        // init-finished history version rather than only the current one.
        QFilter filter = new QFilter("orgteam.id","in",set);
        filter.and(StructProjectConstants.ORG_STRUCTURE_FILTER.get());
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter,
                QFilterHelper.createValidHisVersionFilter(),QFilterHelper.createInitFinishedFilter()});
    }    

    /*
     * 根据团队BoID获取有效的自定义组织架构历史数据集合
     * */
    public DynamicObjectCollection queryHisColByBoId(String selectFields, Set<Long> set){
        QFilter boFilter = new QFilter("orgteam.id", "in", set);
        boFilter.and(StructProjectConstants.ORG_STRUCTURE_FILTER.get());
        // Returns raw field values for selectFields instead of fully loaded objects, which keeps
        // the read light when only a few columns are needed.
        return this.serviceHelper.queryOriginalCollection(selectFields,
                new QFilter[]{boFilter, QFilterHelper.createValidHisVersionFilter(),QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * Despite sharing the name loadCurrentByOTBo, this overload picks versions through the
     * date-aware valid-version filter built from bsed and takes explicit project ids.
     */
    public DynamicObject[] loadCurrentByOTBo(Set<Long> boSet, Date bsed, List<Long> structProjectIdList){
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        otBoFilter.and("structproject","in",structProjectIdList);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{otBoFilter,
                QFilterHelper.createValidHisVersionFilter(bsed),QFilterHelper.createInitFinishedFilter()});
    }

    public DynamicObject loadCurrentHisVersionByOTBo(Long bo, List<Long> structProjectIdList){
        QFilter otBoFilter = new QFilter("orgteam.id", "=", bo);
        otBoFilter.and("structproject", "in", structProjectIdList);
        // Asks for a single object; the effecting-version filter is meant to narrow the match to
        // the version in force, so callers get one row or null.
        DynamicObject dynamicObject = serviceHelper.loadDynamicObject(new QFilter[]{otBoFilter,
                QFilterHelper.createInitFinishedFilter(), QFilterHelper.createEffectingHisVersionFilter()});
        return dynamicObject;
    }

    /*
     * 根据管理组织BO、日期区间查询在该期间内有效的管理组织
     * */
    public DynamicObject[] loadHisByBoDate(Set<Long> boSet, Date startDate, Date endDate){
        QFilter qFilter = new QFilter("orgteam.id", "in", boSet);
        qFilter.and(StructProjectConstants.ORG_STRUCTURE_FILTER.get());
        // All three helper conditions are ANDed onto the same filter, so a row must be a valid
        // version, have init finished and overlap [startDate, endDate].
        qFilter.and(QFilterHelper.createValidHisVersionFilter())
                .and(QFilterHelper.createInitFinishedFilter())
                .and(QFilterHelper.createOverlapsFilter(startDate, endDate));
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }  

    /**
     * 根据组织BO和日期区间查询 组织历史数据集合
     * @param boSet
     * @param startDate
     * @param endDate
     * @return   结果集 orgteam.id=组织id，structlongnumber=组织层级编码
     */
    public DynamicObjectCollection queryHisColByBoDate(Set<Long> boSet, Date startDate, Date endDate){
        // Defaults the structure project to AdminOrgConstants.ADMINORG_STRUCT and delegates to the
        // four-argument overload.
        return this.queryHisColByBoDate(boSet,startDate,endDate,AdminOrgConstants.ADMINORG_STRUCT);
    }

    /**
     * 根据组织BO、日期区间、组织架构方案id 查询 组织历史数据集合
     * @param boSet                 组织BO
     * @param startDate             生效开始时间
     * @param endDate               生效结束时间
     * @param structProjectId       组织架构方案id
     * @return  结果集 orgteam.id=组织id，structlongnumber=组织层级编码
     */
    public DynamicObjectCollection queryHisColByBoDate(Set<Long> boSet, Date startDate, Date endDate, Long structProjectId){
        QFilter qFilter = new QFilter("orgteam.id", "in", boSet);
        qFilter.and(QFilterHelper.createValidHisVersionFilter())
                .and(QFilterHelper.createInitFinishedFilter())
                .and(QFilterHelper.createOverlapsFilter(startDate, endDate));
        //根据组织架构方案筛选
        qFilter.and("structproject", "=", structProjectId);
        // Only orgteam.id and structlongnumber come back, matching the @return note above.
        return serviceHelper.queryOriginalCollection("orgteam.id,structlongnumber", qFilter.toArray());
    }

    /**
     * 根据组织架构层编码和日期区间查询 组织架构历史数据集合
     * @param likeStructLongNumberSet   查询前缀是likeStructLongNumberSet与的组织架构层编码数据
     * @param equalsStructLongNumberSet 查询等于equalsStructLongNumberSet的组织架构层编码数据
     * @param startDate                 生效开始时间
     * @param endDate                   生效结束时间
     * @return 结果结合，包含的字段为：
     *         id, boid, orgteam.id, parentorgteam.id, structlongnumber, bsed, bsled
     */
    public DynamicObjectCollection queryHisColBySLN(Set<String> likeStructLongNumberSet,Set<String> equalsStructLongNumberSet,Date startDate, Date endDate){
        // Defaults the project list to ADMINORG_STRUCT and PROJECT_TEAM.
        return this.queryHisColBySLN(likeStructLongNumberSet,equalsStructLongNumberSet,startDate,endDate,Arrays.asList(AdminOrgConstants.ADMINORG_STRUCT,AdminOrgConstants.PROJECT_TEAM));
    }

    /**
     * 根据组织架构层编码、日期区间、组织架构方案集合 查询 组织架构历史数据集合
     * @param likeStructLongNumberSet   查询前缀是likeStructLongNumberSet与的组织架构层编码数据
     * @param equalsStructLongNumberSet 查询等于equalsStructLongNumberSet的组织架构层编码数据
     * @param startDate                 生效开始时间
     * @param endDate                   生效结束时间
     * @param structProjectList         组织架构方案集合
     * @return 结果结合，包含的字段为：
     *         id, boid, orgteam.id, parentorgteam.id, structlongnumber, bsed, bsled
     */
    public DynamicObjectCollection queryHisColBySLN(Set<String> likeStructLongNumberSet,Set<String> equalsStructLongNumberSet,Date startDate, Date endDate, List<Long> structProjectList){
        // Exact matches form the base filter and each prefix is ORed onto it below. For example
        // equals {"01"} and like {"01!02"} gives structlongnumber in ("01") OR like "01!02%", and
        // that OR group is then ANDed with dateQFilter in the query.
        QFilter qFilter = new QFilter("structlongnumber","in",equalsStructLongNumberSet);
        if(!CollectionUtils.isEmpty(likeStructLongNumberSet)){
            // The "%" suffix makes each entry a prefix, so a node's own code and every descendant
            // code are matched.
            likeStructLongNumberSet.forEach(sln -> qFilter.or("structlongnumber", "like", sln + "%"));
        }

        // Version, init-finished, date-overlap and project conditions are chained into one AND
        // filter kept separate from the OR group, so the ORs cannot loosen them.
        QFilter dateQFilter = QFilterHelper.createValidHisVersionFilter().and(QFilterHelper.createInitFinishedFilter()).and(QFilterHelper.createOverlapsFilter(startDate, endDate));
        //根据组织架构方案筛选
        dateQFilter.and("structproject", "in", structProjectList);
        return this.serviceHelper.queryOriginalCollection(SELECT_FIELD_4_CASCADE_TREE,qFilter,dateQFilter);
    }

    /**
     * 根据组织架构方案集合查询 启用中的 组织架构数据
     * @param selectFields 指定查询出来的字段
     * @param likeStructLongNumberSet   查询前缀是likeStructLongNumberSet与的组织架构层编码数据
     * @param structProjectList         组织架构方案集合
     * @return 结果结合
     */
    public DynamicObjectCollection queryAllEnablingDataColBySLN(String selectFields, Set<String> likeStructLongNumberSet, List<Long> structProjectList){
        // Seeds the OR chain with the helper's 1-not-equals-1 filter so that each prefix can be
        // ORed on uniformly; with a null or empty prefix set the seed is the only structlongnumber
        // condition.
        QFilter qFilter = QFilterHelper.create1NotEquals1Filter();
        if(!CollectionUtils.isEmpty(likeStructLongNumberSet)){
            likeStructLongNumberSet.forEach(sln -> qFilter.or("structlongnumber", "like", sln + "%"));
        }

        // Uses the helper's enabling filter instead of any version or date filter, so this query
        // is not tied to a point in time.
        QFilter enablingFilter = QFilterHelper.createEnablingFilter();

        //根据组织架构方案筛选
        QFilter structProjectFilter = new QFilter("structproject", "in", structProjectList);
        return this.serviceHelper.queryOriginalCollection(selectFields,qFilter,enablingFilter, structProjectFilter);
    }

    /*
     * 根据团队BO、有效时间查询该时间内有效的自定义组织架构
     * */
    public DynamicObject[] queryOriginalHis4CascadeByOtBo(Set<Long> boSet, Date bsed) {
        // Delegates with a fixed pair of project ids, 1010 and 1020.
        return queryOriginalHis4CascadeByOtBoAndStructProject(boSet, bsed, Arrays.asList(1010L, 1020L));
    }

    /*
     * 根据团队BO、有效时间查询该时间内有效的自定义组织架构
     * */
    public DynamicObject[] queryOriginalHis4CascadeByOtBoAndStructProject(Set<Long> boSet, Date bsed, List<Long> structProjectIdList) {
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        otBoFilter.and("structproject", "in", structProjectIdList);
        // Returns only id, orgteam.id and structlongnumber, the minimum a cascade lookup needs to
        // key rows by team and code.
        return serviceHelper.queryOriginalArray("id, orgteam.id, structlongnumber",
                new QFilter[]{otBoFilter, QFilterHelper.createValidHisVersionFilter(bsed), QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 根据组织bo和组织方案查询当前版自定义组织架构数据
     *
     * @param selectFields
     * @param boSet        组织bo
     * @param structProjectIdList 组织方案id集合
     * @return
     */
    public DynamicObject[] queryOriginalCurDataCascadeByOtBo(String selectFields, Set<Long> boSet, List<Long> structProjectIdList) {
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        otBoFilter.and("structproject", "in", structProjectIdList);
        // Uses the valid-current-data variant of the helper filter, together with init-finished,
        // instead of a date-bound version filter.
        return serviceHelper.queryOriginalArray(selectFields,
                new QFilter[]{otBoFilter, QFilterHelper.createValidHisCurrentDataFilter(),
                        QFilterHelper.createInitFinishedFilter()});
    }

    /*
     * 根据自定义组织架构层级编码、有效时间查询该时间内有效的自定义组织架构
     * likeStructLongNumberSet:获取子分支节点的层级编码
     * equalsStructLongNumberSet:精确匹配的层级编码
     * */
    public DynamicObject[] queryOriginalHisBySLN(Set<String> likeStructLongNumberList, Set<String> equalsStructLongNumberList, Date bsed) {
        // Delegates with the same fixed project ids, 1010 and 1020, as
        // queryOriginalHis4CascadeByOtBo.
        return queryOriginalHisBySLNByStructProject(likeStructLongNumberList, equalsStructLongNumberList, bsed, Arrays.asList(1010L, 1020L));
    }

    /*
     * 根据自定义组织架构层级编码、有效时间查询该时间内有效的自定义组织架构
     * likeStructLongNumberSet:获取子分支节点的层级编码
     * equalsStructLongNumberSet:精确匹配的层级编码
     * */
    public DynamicObject[] queryOriginalHisBySLNByStructProject(Set<String> likeStructLongNumberList, Set<String> equalsStructLongNumberList, Date bsed, List<Long> structProjectIdList) {
        // Null or empty inputs are normalized to empty sets so the streams below never see null.
        if (CollectionUtils.isEmpty(likeStructLongNumberList)) {
            likeStructLongNumberList = Collections.emptySet();
        }
        if (CollectionUtils.isEmpty(equalsStructLongNumberList)) {
            equalsStructLongNumberList = Collections.emptySet();
        }
        // When both sets are empty no query is issued and an empty array is returned, so there is
        // never a query with only the seed filters.
        if (CollectionUtils.isEmpty(likeStructLongNumberList) && CollectionUtils.isEmpty(equalsStructLongNumberList)) {
            return new DynamicObject[0];
        }

        // Builds an OR of equality filters, one per code, starting from the 1-not-equals-1 seed;
        // for {"01","02"} that is seed OR ="01" OR ="02".
        QFilter equalsFilter = equalsStructLongNumberList.stream()
                .map(SLN -> new QFilter("structlongnumber", "=", SLN))
                .reduce(QFilterHelper.create1NotEquals1Filter(), (qFilter, qFilter2) -> qFilter.or(qFilter2));

        // Same reduction for prefixes: {"01!02"} yields seed OR like "01!02%", which covers that
        // node and its subtree.
        QFilter likeQFilter = likeStructLongNumberList.stream()
                .map(SLN -> new QFilter("structlongnumber", "like", SLN + "%"))
                .reduce(QFilterHelper.create1NotEquals1Filter(), (qFilter, qFilter2) -> qFilter.or(qFilter2));

        // The like and equals groups are ORed together and passed as one argument, while the
        // valid-version (bsed), init-finished and project filters are separate arguments the query
        // ANDs with that group.
        return serviceHelper.queryOriginalArray(SELECT_FIELD_4_CASCADE_TREE,
                likeQFilter.or(equalsFilter), QFilterHelper.createValidHisVersionFilter(bsed), QFilterHelper.
                        createInitFinishedFilter(), new QFilter("structproject", "in", structProjectIdList));
    }

    /*
     * 根据团队BO、有效时间查询该时间内有效的自定义组织架构
     * */
    public DynamicObject[] queryOriginalHisByOtBo(Set<Long> boSet, Date bsed, List<Long> structProjectIdList) {
        // Same BO-and-project lookup as queryOriginalHis4CascadeByOtBoAndStructProject, but it
        // returns the full cascade-tree field list, including parent and dates.
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);

        otBoFilter.and("structproject","in", structProjectIdList);
        return serviceHelper.queryOriginalArray(SELECT_FIELD_4_CASCADE_TREE,
                otBoFilter,
                QFilterHelper.createValidHisVersionFilter(bsed),
                QFilterHelper.createInitFinishedFilter());
    }

    /*
     * 根据自定义团队BO查询当前版的自定义组织架构
     * */
    public DynamicObject queryOriginalByOtBo(String selectFields, long bo) {
        // Filters on "orgteam" rather than "orgteam.id", comparing the reference directly to the
        // long BO value.
        QFilter structProjectFilter = StructProjectConstants.ORG_STRUCTURE_FILTER.get();
        // Expects one current row per team within ORG_STRUCTURE_FILTER projects, returned as a
        // single object.
        return this.serviceHelper.queryOriginalOne(selectFields,
                new QFilter("orgteam", "=", bo), structProjectFilter, QFilterHelper.createHisCurrentDataFilter());
    }

    /*
     * 根据团队BOID和组织方案id查询组织架构dy
     * */
    public DynamicObject[] queryAllDataByOtBo(String selectFields, Set<Long> boSet, List<Long> structProjectIdList){
        QFilter structProjectFilter = new QFilter("structproject", "in", structProjectIdList);
        // Applies no version, date or init-finished condition, so every stored version of these
        // teams in the listed projects is returned.
        return this.serviceHelper.query(selectFields, new QFilter("orgteam", "in", boSet),
                structProjectFilter);
    }

    /**
     * 根据组织Bo号集合查询相应的自定义组织架构数据
     *
     * @param selectFields
     * @param boIdSet      组织Bo号集合
     * @return
     */
    public DynamicObject[] queryOTStructByOrgTeamBoIdSet(String selectFields, Set<Long> boIdSet) {
        // Current-version, init-finished rows of the given team BOs within ORG_STRUCTURE_FILTER
        // projects.
        QFilter boFilter = new QFilter("orgteam.id", "in", boIdSet);
        // 过滤组织架构id
        boFilter.and(StructProjectConstants.ORG_STRUCTURE_FILTER.get());
        // 当前生效版本
        QFilter hisCurrentDataFilter = QFilterHelper.createHisCurrentDataFilter();
        // 查询有效数据
        return this.serviceHelper.queryOriginalArray(selectFields, boFilter, hisCurrentDataFilter, QFilterHelper.createInitFinishedFilter());
    }

    /**
     * 根据自定义组织架构层级编码集合查询当前生效的本级及下级数据，可按数据状态过滤
     */
    public DynamicObject[] queryOTAllCurAndSubDynBySNSet(String selectFields, Set<String> structLongNumberSet, List<String> dataStatusList) {
        // An empty code set returns an empty array before snlFilter is built, so snlFilter is
        // never null when the query runs.
        if (ObjectUtils.isEmpty(structLongNumberSet)) {
            return new DynamicObject[0];
        }
        QFilter currentDataFilter = QFilterHelper.createHisCurrentDataFilter();
        QFilter snlFilter = null;
        // The first code creates the filter and later codes are ORed onto it; {"01","03"} gives
        // like "01%" OR like "03%". Each code matches itself as well as its descendants.
        for (String sn : structLongNumberSet) {
            if (snlFilter == null) {
                snlFilter = new QFilter("structlongnumber", "like", sn + "%");
            } else {
                snlFilter.or(new QFilter("structlongnumber", "like", sn + "%"));
            }
        }
        // Data status narrows the AND side only when the caller passes a non-empty list; otherwise
        // every status is kept.
        if (!ObjectUtils.isEmpty(dataStatusList)) {
            currentDataFilter.and(new QFilter("datastatus", "in", dataStatusList));
        }

        // 当前生效版本
        return serviceHelper.queryOriginalArray(selectFields, snlFilter, currentDataFilter,
                // 过滤组织架构id
                StructProjectConstants.ORG_STRUCTURE_FILTER.get(),
                QFilterHelper.createInitFinishedFilter());
    }

    /**
     * 根据团队BO查询当前版的下级自定义组织架构，containsSelf 为 true 时包含自身
     *
     * @param otBoIdSet
     */
    public DynamicObject[] queryOriginal4Sub(String selectFields, Set<Long> otBoIdSet, boolean containsSelf) {
        // First pass: takes each team's current structlongnumber within ORG_STRUCTURE_FILTER
        // projects, to be used as prefixes in the second query.
        QFilter otBoFilter = new QFilter("orgteam.id", "in", otBoIdSet);
        DynamicObject[] curStructDys = serviceHelper.queryOriginalArray("structlongnumber", otBoFilter,
                QFilterHelper.createHisCurrentDataFilter(),
                QFilterHelper.createInitFinishedFilter(),
                StructProjectConstants.ORG_STRUCTURE_FILTER.get());
        List<String> structLongNumberList = Arrays.stream(curStructDys)
                .map(structDy -> structDy.getString("structlongnumber"))
                .collect(Collectors.toList());
        // Chooses the pattern per code. With SLN "01!02", containsSelf true gives "01!02%", which
        // matches "01!02" itself and its children; false gives "01!02!%", which matches "01!02!05"
        // but not "01!02".
        Function<String, QFilter> createSLNFilter = (SLN) -> {
            if (containsSelf) {
                return new QFilter("structlongnumber", "like", SLN + "%");
            }
            //不包含自身时只匹配以 SLN! 开头的下级层级编码
            return new QFilter("structlongnumber", "like", SLN + "!%");
        };

        // ORs every pattern onto the 1-not-equals-1 seed; if the first pass found no rows the seed
        // is the only code condition in the second query.
        QFilter SLNQFilter = structLongNumberList.stream()
                .map(createSLNFilter)
                .reduce(QFilterHelper.create1NotEquals1Filter(), (qFilter, qFilter2) -> qFilter.or(qFilter2));
        // Second pass: current-version rows under those prefixes, again limited to
        // ORG_STRUCTURE_FILTER projects.
        return serviceHelper.queryOriginalArray(selectFields,
                SLNQFilter,
                QFilterHelper.createHisCurrentDataFilter(),
                StructProjectConstants.ORG_STRUCTURE_FILTER.get());
    }

    /*
     * 根据团队BOID和组织方案删除团队组织架构
     * */
    public int deleteDataByOtBo(Set<Long> boSet, List<Long> structProjectIdList){
        // Deletes every row for these teams in the listed projects, whatever the version, and
        // returns the count reported by deleteByFilter.
        QFilter otBoFilter = new QFilter("orgteam.id", "in", boSet);
        QFilter structProjectFilter = new QFilter("structproject", "in", structProjectIdList);
        return this.serviceHelper.deleteByFilter(otBoFilter, structProjectFilter);
    }

    /**
     * 根据组织架构方案集合删除团队组织架构数据，排除指定组织
     * @param structProjectSet 组织架构方案集合，用于filter过滤
     * @param orgId 要排除的组织id
     */
    public void deleteByStructProjectNotOrg(Set<Long> structProjectSet, Long orgId){
        // When orgId is null no team exclusion is added, so every row in the listed projects is
        // deleted.
        QFilter qFilter = new QFilter("structproject", "in", structProjectSet);
        if(orgId != null){
            // Keeps the rows of this one team and deletes the rest of the projects' rows.
            qFilter.and("orgteam", "!=", orgId);
        }
        this.serviceHelper.deleteByFilter(qFilter.toArray());
    }

    /**
     * 根据组织架构方案id、组织id删除团队组织架构数据
     * @param structProjectId 组织架构方案id
     * @param orgSet 需要删除的组织id集合
     */
    public void deleteByStructProjectOrg(Long structProjectId, Set<Long> orgSet){
        // Deletes only rows that are both in this single project and belong to one of the listed
        // teams.
        QFilter qFilter = new QFilter("structproject", "=", structProjectId);
        qFilter.and("orgteam", "in", orgSet);
        this.serviceHelper.deleteByFilter(qFilter.toArray());
    }

    @Override
    public DynamicObject[] queryPerformanceUpdateFields(Collection<Long> adminOrgIds) {
        // Unlike most methods here, this one compares the orgteam reference with "in" directly.
        QFilter orgFilter = new QFilter("orgteam", "in", adminOrgIds);
        // The "orgteam as orgteam.id" alias makes the team id readable under the key orgteam.id;
        // rows are limited to valid current data and the ORG_STRUCT_FILTER projects.
        return this.serviceHelper.queryOriginalArray("orgteam as orgteam.id, level, structlongnumber", orgFilter, QFilterHelper.createValidHisCurrentDataFilter(),
                StructProjectConstants.ORG_STRUCT_FILTER.get());
    }

    /**
     * 根据指定的组织方案id、组织id查询团队组织架构数据
     * @param selectFields 指定查询返回的字段属性
     * @param structProjectSet 组织架构方案id集合
     * @param orgSet 组织id集合
     * @return 查询结果
     */
    public DynamicObject[] queryByStructProjectAndOrg(String selectFields, Set<Long> structProjectSet, Set<Long> orgSet){
        // The project condition is always applied; the team condition is added only when orgSet is
        // non-empty, so an empty orgSet returns all rows of those projects.
        QFilter qFilter = new QFilter("structproject","in", structProjectSet);
        if(!CollectionUtils.isEmpty(orgSet)){
            qFilter.and(new QFilter("orgteam.id", "in", orgSet));
        }
        // No version or date condition is added, so every stored version that matches is returned.
        return this.serviceHelper.query(selectFields, qFilter.toArray());
    }

    /**
     * 查询指定组织id、生效日期段内、组织架构的团队组织架构数据
     *
     * @param set 组织id集合
     * @param startDate 生效开始时间
     * @param endDate 生效结束时间
     * @param structProjectId 组织架构
     * @return 结果集
     */
    public DynamicObject[] loadByOrgDateStructId(Set<Long> set, Date startDate, Date endDate, Long structProjectId){
        // Same conditions as loadHisByBoDate except that a single given project replaces
        // ORG_STRUCTURE_FILTER; all conditions are ANDed onto one filter.
        QFilter orgFilter = new QFilter("orgteam.id", "in", set);
        orgFilter.and(QFilterHelper.createValidHisVersionFilter());
        orgFilter.and(QFilterHelper.createInitFinishedFilter());
        orgFilter.and(QFilterHelper.createOverlapsFilter(startDate, endDate));
        //根据组织架构方案进行筛选
        orgFilter.and("structproject", "=", structProjectId);
        return serviceHelper.loadDynamicObjectArray(orgFilter.toArray());
    }

    /**
     * 查询指定组织id、生效日期段内、非行政组织架构/项目团队的团队组织架构数据
     *
     * @param set 组织id集合
     * @param startDate 生效开始时间
     * @param endDate 生效结束时间
     * @return 结果集
     */
    public DynamicObject[] loadByOrgDateOtherStruct(Set<Long> set, Date startDate, Date endDate){
        QFilter orgFilter = new QFilter("orgteam.id", "in", set);
        orgFilter.and(QFilterHelper.createValidHisVersionFilter());
        orgFilter.and(QFilterHelper.createInitFinishedFilter());
        // The overlap filter keeps versions whose effective range meets [startDate, endDate].
        orgFilter.and(QFilterHelper.createOverlapsFilter(startDate, endDate));
        //根据组织架构类型进行筛选
        orgFilter.and("structproject", "not in", Arrays.asList(AdminOrgConstants.ADMINORG_STRUCT, AdminOrgConstants.PROJECT_TEAM));
        return serviceHelper.loadDynamicObjectArray(orgFilter.toArray());
    }

    public DynamicObject[] loadHisByStructIdBoDate(Set<Long> boSet, Date startDate, Long structProjectId){
        QFilter qFilter = new QFilter("orgteam.id", "in", boSet);
        // Passes a single project id to the "in" operator, so rows must belong to that one
        // project.
        qFilter.and("structproject","in",structProjectId);
        qFilter.and(QFilterHelper.createValidHisVersionFilter())
                .and(QFilterHelper.createInitFinishedFilter());

        // Keeps versions whose bsled is on or after startDate; there is no upper bound, so later
        // versions are included too.
        qFilter.and("bsled", ">=", startDate);
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

}
