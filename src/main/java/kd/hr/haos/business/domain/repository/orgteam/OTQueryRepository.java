/*
 * Reads, and in one case deletes, organisation-team rows of the "haos_orgteamquery" entity,
 * reached through a single shared instance from getInstance. Each method turns its id, boid,
 * parent, number or structnumber set into a QFilter, adds helper filters from QFilterHelper for
 * history versions, initialisation state, current or effecting data or a date range, and hands the
 * filter array to the inherited serviceHelper. The methods keep no state of their own between
 * calls, so they can be called in any order.
 */
package kd.hr.haos.business.domain.repository.orgteam;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.IRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;

/**
 * <p>
 * 组织团队查询
 */
public class OTQueryRepository extends HAOSBaseRepository implements IRepository {

    /**
     * Private, so the holder class below is the only place an instance is created; the entity name
     * passed to the base class decides which entity every serviceHelper call reads or deletes.
     */
    private OTQueryRepository() {
        super("haos_orgteamquery");
    }

    /**
     * 单例实现模式
     */
    private static class Instance {
        /**
         * The holder class is initialised by the JVM only on the first getInstance call, and class
         * initialisation runs once, so concurrent first callers all receive this same object.
         */
        private static OTQueryRepository INSTANCE = new OTQueryRepository();
    }

    public static OTQueryRepository getInstance() {
        return Instance.INSTANCE;
    }

    /*-------------业务实现分割线-------------*/

    /**
     * 根据boId查询版本
     *
     * @param selectFields 查询字段
     * @param set          org的id
     * @return 查询结果
     */
    public DynamicObjectCollection queryHisColByBoId(String selectFields, Set<Long> set) {
        // Matches rows by business object id, so several version rows of one boid can come back
        // together, narrowed by the valid-version and init-finished helper filters.
        QFilter boFilter = new QFilter("boid", "in", set);
        return serviceHelper.queryOriginalCollection(selectFields,
                new QFilter[] {boFilter, QFilterHelper.createValidHisVersionFilter(),
                        QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 根据boId查询展示的版本
     *
     * @param boIdSet boId
     * @return 查询结果
     */
    public DynamicObject[] loadByBoId(Set<Long> boIdSet) {
        QFilter filter = new QFilter("boid", "in", boIdSet);
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {filter, QFilterHelper.createValidHisVersionFilter(),
                QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 根据orgteamId查询多个版本的当前版本
     *
     * @param selectFields 查询字段
     * @param boIdSet      组织id
     * @return 查询结果
     */
    public DynamicObject[] queryOriginalCurrentVersionById(String selectFields, Set<Long> boIdSet) {
        QFilter boIdFilter = new QFilter("boid", "in", boIdSet);
        // Unlike queryHisColByBoId, only the helper's current-data filter is added, with no
        // init-finished filter.
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[] {boIdFilter, QFilterHelper.createHisCurrentDataFilter()});
    }

    /**
     * 根据boId及数据状态查询数据
     *
     * @param fields       查询字段
     * @param boIdSet      组织id
     * @param dataStatusList 数据状态
     * @return 查询数据
     */
    public DynamicObject[] queryByBoIdAndDataStatus(String fields, Set<Long> boIdSet,
                                                    List<String> dataStatusList) {
        QFilter qFilter = new QFilter("boid", "in", boIdSet);
        // The data-status condition is joined onto the boid filter, and toArray passes the
        // combined condition as the only filter, with no version filter added.
        qFilter.and("datastatus", "in", dataStatusList);
        return serviceHelper.query(fields, qFilter.toArray());
    }

    /**
     * 根据boid加载团队节点数据
     *
     * @param boSet 组织
     * @return 加载数据
     */
    public DynamicObject[] loadAllDataByBo(Set<Long> boSet) {
        // No version or status filter is added, so every stored row of each given boid is loaded.
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("boid", "in", boSet)});
    }

    /**
     * 根据组织团队id(仅id哦~)查询历史版本
     *
     * @param selectFields 查询字段
     * @param idSet        主键Id
     * @return 查询数据
     */
    public DynamicObject[] queryOriginalArrById(String selectFields, Set<Long> idSet) {
        // Filters on the primary key rather than boid, so each id selects exactly one version row.
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[] {new QFilter("id", "in", idSet)});
    }

    /**
     * 通过团队查组织
     *
     * @param idSet 主键Id
     * @return 查询数据
     */
    public DynamicObject[] queryOrgById(Set<Long> idSet) {
        // Uses a fixed field list of id, boid and org.id; the overload below lets callers choose
        // the fields.
        return serviceHelper.query("id, boid, org.id", new QFilter[] {new QFilter("id", "in", idSet)});
    }

    /**
     * 通过团队查组织
     *
     * @param selectFields 查询字段
     * @param idSet        主键Id
     * @return 查询数据
     */
    public DynamicObject[] queryOrgById(String selectFields, Set<Long> idSet) {
        return serviceHelper.query(selectFields, new QFilter[] {new QFilter("id", "in", idSet)});
    }

    /**
     * 根据boset查询全部数据
     *
     * @param selectFields 查询字段
     * @param boSet        boid
     * @return 查询数据
     */
    public DynamicObject[] queryAllDataByBo(String selectFields, Set<Long> boSet) {
        return serviceHelper.query(selectFields, new QFilter[] {new QFilter("boid", "in", boSet)});
    }

    /**
     * 查询当前版本的下级
     *
     * @param selectFields 查询字段
     * @param parentSet    父级id
     * @return 查询数据
     */
    public DynamicObject[] queryCurrentByParent(String selectFields, Set<Long> parentSet) {
        QFilter parentFilter = new QFilter("parent", "in", parentSet);
        // Matches on the parent field and keeps only rows passing the valid current-data filter,
        // returning the children of the given parents.
        return serviceHelper.query(selectFields,
                new QFilter[] {parentFilter, QFilterHelper.createValidHisCurrentDataFilter()});
    }

    /**
     * 级联查询
     *
     * @param boSet     组织set
     * @param date      日期
     * @return 查询结果
     */
    public DynamicObject[] query4Cascade(Set<Long> boSet, Date date) {
        QFilter boFilter = new QFilter("boid", "in", boSet);
        // The supplied date goes into the history-version filter, and the fixed fields include
        // bsed and bsled so callers can see each returned row's date range.
        QFilter hisFilter = QFilterHelper.createValidHisVersionFilter(date);
        return serviceHelper.queryOriginalArray("id, boid, org.id, bsed, bsled",
                new QFilter[] {boFilter, hisFilter});
    }

    /**
     * 根据组织查询该组织的当前版本
     *
     * @param boIds 组织
     * @return 当前版本
     */
    public DynamicObject[] loadAllByBoId(Collection boIds) {
        QFilter boFilter = new QFilter("boid", "in", boIds);
        QFilter hisCurrentDataFilter = QFilterHelper.createHisCurrentDataFilter();
        // Uses the current-data filter, unlike loadAllHisByBoId, which uses the valid-version
        // filter; boIds is a raw Collection, so nothing checks its element type.
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {boFilter, hisCurrentDataFilter});
    }

    /**
     * Loads full objects for every valid history version of the given boids rather than only the
     * current one.
     */
    public DynamicObject[] loadAllHisByBoId(Collection boIds) {
        QFilter boFilter = new QFilter("boid", "in", boIds);
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {boFilter, QFilterHelper.createValidHisVersionFilter()});
    }

    /**
     * 根据编码校验编码重复
     *
     * @param fields    查询字段
     * @param numberSet 编码
     * @param boIdSet   组织
     * @return 查询结果
     */
    public DynamicObjectCollection queryColByNumber(String fields, Set<String> numberSet,
                                                    Set<Long> boIdSet) {
        QFilter qFilter = new QFilter("number", "in", numberSet);
        // The exclusion is added only when boIdSet has elements; with null or empty every matching
        // number counts. Example: numbers {"A01"} and boIdSet {5} return A01 rows whose boid is
        // not 5, so an organisation's own versions are not reported as duplicates of itself.
        if (!CollectionUtils.isEmpty(boIdSet)) {
            qFilter.and("boid", "not in", boIdSet);
        }
        return serviceHelper.queryOriginalCollection(fields,
                new QFilter[] {qFilter, QFilterHelper.createValidHisVersionFilter(),
                        QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 根据结构化编码校验结构化编码重复
     *
     * @param fields        查询字段
     * @param structNumberSet 结构化编码
     * @return 查询结果
     */
    public DynamicObjectCollection queryColByStructNumber(String fields, Set<String> structNumberSet) {
        // Unlike queryColByNumber, no boid is excluded here, so a structured number held by the
        // caller's own rows is returned too.
        QFilter qFilter = new QFilter("structnumber", "in", structNumberSet);
        return serviceHelper.queryOriginalCollection(fields,
                new QFilter[] {qFilter, QFilterHelper.createValidHisVersionFilter(),
                        QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 根据父组织查询历史版本
     *
     * @param fields    查询字段
     * @param parentSet 父组织
     * @return 查询结果
     */
    public DynamicObjectCollection queryColByParent(String fields, Set<Long> parentSet) {
        // Returns valid, init-finished history versions of the children, not only the current
        // ones.
        QFilter qFilter = new QFilter("parent", "in", parentSet);
        return serviceHelper.queryOriginalCollection(fields,
                new QFilter[] {qFilter, QFilterHelper.createValidHisVersionFilter(),
                        QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 根据BoId和日期来查版本
     *
     * @param boIdSet   orgteamid
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return 查询结果
     */
    public DynamicObjectCollection queryColByBoIdAndDate(Set<Long> boIdSet, Date startDate, Date endDate) {
        QFilter qFilter = new QFilter("boid", "in", boIdSet);

        qFilter.and(QFilterHelper.createValidHisVersionFilter());
        qFilter.and(QFilterHelper.createInitFinishedFilter());
        // The date-overlap filter from the two dates is joined last, onto the same filter as the
        // boid, valid-version and init-finished conditions.
        qFilter.and(QFilterHelper.createOverlapsFilter(startDate, endDate));

        // The field list is fixed, so a caller that needs other columns must use another method.
        return serviceHelper.queryOriginalCollection("id,boid,otclassify,structnumber,bsed,bsled", qFilter.toArray());
    }

    @Override
    public DynamicObject[] queryPerformanceUpdateFields(Collection<Long> adminOrgIds) {
        QFilter boidFilter = new QFilter("boid", "in", adminOrgIds);
        return serviceHelper.query("boid, "
                + "level, "
                + "structlongnumber, "
                + "sortcode", new QFilter[] {boidFilter, QFilterHelper.createEffectingDataFilter()});
    }

    /**
     * 按组织删除虚拟组织团队
     *
     * @param orgSet 组织set
     */
    public void deleteVirtualByOrgSet(Set<Long> orgSet) {
        QFilter qFilter = new QFilter("boid", "in", orgSet);
        // Only rows flagged as virtual are matched, so non-virtual rows of the same boid stay in
        // place.
        qFilter.and("isvirtualorg", "=", Boolean.TRUE);
        // Deletes by filter directly, with no load before and no return value to report what was
        // removed.
        serviceHelper.deleteByFilter(qFilter.toArray());
    }

}
