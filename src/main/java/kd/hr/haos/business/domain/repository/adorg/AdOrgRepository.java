/*
 * Query and delete gateway over admin-org version rows. Most methods build QFilter conditions on
 * boid, id, number, structnumber or parentorg.id, add QFilterHelper filters for version, init
 * status or date, and pass the array to the inherited serviceHelper. The paging loaders call
 * BusinessDataServiceHelper.load with serviceHelper's entity name. Sort-code lookups go through a
 * separate static helper over haos_adminsortcodequery. The static methods queryAdminHisInfo and
 * getOrgDyArrByNumbers instead build their own helper on haos_adminorgdetail on each call and
 * write their filters inline. The only state is the singleton and that shared helper, so methods
 * can be called in any order.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * 行政组织仓储
 *
 */
public class AdOrgRepository extends HAOSBaseRepository {
    private AdOrgRepository() {
        super(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
    }

    /**
     * Holder class: the JVM initializes it, and so builds the one repository, on the first
     * getInstance call. Class initialization runs only once, even when callers arrive at the same
     * time.
     */
    private static class Instance {
        private static AdOrgRepository INSTANCE = new AdOrgRepository();
    }

    public static AdOrgRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * Shared static helper used by queryArrayOrderBy and
     * loadQueryEntityByNameOrNumberOrderBySortCode. Their fields, filters and orderBy refer to
     * haos_adminsortcodequery, which is why the name search can filter and sort on
     * haos_orgsortcode paths.
     */
    private static final HRBaseServiceHelper AD_LEFTJOIN_SORT_HELPER = new HRBaseServiceHelper("haos_adminsortcodequery");


    /**
     * Passes straight through to serviceHelper and adds no version or init filter, so callers get
     * every row their own filters match.
     */
    @Deprecated
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] qFilters) {
        return serviceHelper.queryOriginalArray(fields, qFilters);
    }

    /**
     * 加载行政组织信息,查询生效版,非临时数据,初始化完成的版本
     *
     * @param qFilter 过滤条件
     * @return 返回该行政组织的生效版,非临时数据,初始化完成的版本
     */
    public DynamicObject[] load(QFilter qFilter) {
        // The caller's filter sits next to createValidHisVersionFilter and
        // createInitFinishedFilter. Rows that fail either helper filter never come back, whatever
        // qFilter allows.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter, QFilterHelper.createValidHisVersionFilter(),
                QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 根据业务主键与日期查询一个生效的历史数据版本,不查询临时数据,只查已初始化的数据
     *
     * @param boId 业务主键
     * @param date 日期
     * @return 行政组织历史版本对象
     */
    public DynamicObject loadByBoIdAndDate(Long boId, Date date) {
        // Both date bounds are inclusive. A version whose bsed or bsled equals date still matches,
        // while one whose bsled falls before date does not.
        QFilter qFilter = new QFilter("boid", QCP.equals, boId);
        qFilter.and("bsed", QCP.less_equals, date).and("bsled", QCP.large_equals, date);
        qFilter.and(QFilterHelper.createValidHisVersionFilter()).and(QFilterHelper.createInitFinishedFilter());
        return serviceHelper.loadDynamicObject(qFilter);
    }

    /**
     * 根据业务组织ID获取业务组织的指定数据状态版本对象数组
     *
     * @param orgId          业务组织ID
     * @param dataStatusList 数据状态列表
     * @return 指定数据状态版本对象数组
     */
    public DynamicObject[] queryByBoIdAndDataStatus(String fields, Long orgId, List<String> dataStatusList) {
        // fields is the select list. Only dataStatusList limits status here and no QFilterHelper
        // filter is added, so rows that createInitFinishedFilter would drop can also come back.
        QFilter qFilter = new QFilter("boid", QCP.in, orgId);
        qFilter.and("datastatus", QCP.in, dataStatusList);
        return serviceHelper.query(fields, qFilter.toArray());
    }

    /**
     * 根据指定业务组织ID和日期,查询所有生效版及相应结构信息集合
     *
     * @param orgIdSet  业务组织id集合
     * @param startDate 起始日期
     * @param endDate   结束日期
     * @return 生效版及相应结构信息集合
     */
    public DynamicObjectCollection queryOrgColByBoDate(Set<Long> orgIdSet, Date startDate, Date endDate) {
        // createOverlapsFilter compares each version's dates with the startDate..endDate window,
        // so one boid can yield several rows. The fixed select list adds parentorg.id,
        // structnumber, belongcompany.id and adminorgtype.adminorgtypestd.id to the date fields.
        QFilter qFilter = new QFilter("boid", QCP.in, orgIdSet);
        qFilter.and(QFilterHelper.createValidHisVersionFilter())
                .and(QFilterHelper.createInitFinishedFilter())
                .and(QFilterHelper.createOverlapsFilter(startDate, endDate));

        return serviceHelper.queryOriginalCollection("id,boid,parentorg.id,structnumber,bsed,bsled," +
                        "belongcompany.id,adminorgtype.adminorgtypestd.id,index",
                qFilter.toArray());
    }

    /**
     * 根据指定业务组织ID和日期，查询所有生效版
     *
     * @param selectFields 查询字段
     * @param orgIdSet     行政组织boid集合
     * @param startDate    开始日期
     * @param endDate      结束日期
     * @return 生效版集合
     */
    public DynamicObject[] queryHisOrgColByBoDate(String selectFields, Set<Long> orgIdSet, Date startDate, Date endDate) {
        // Same filters as queryOrgColByBoDate, but the caller chooses the select list and the
        // result is an array from query rather than a collection from queryOriginalCollection.
        QFilter qFilter = new QFilter("boid", QCP.in, orgIdSet);
        qFilter.and(QFilterHelper.createValidHisVersionFilter())
                .and(QFilterHelper.createInitFinishedFilter())
                .and(QFilterHelper.createOverlapsFilter(startDate, endDate));
        return serviceHelper.query(selectFields, qFilter.toArray());
    }

    /**
     * 查询行政组织Bo及不同的时间维度
     *
     * @return 查询行政组织Bo及不同的时间维度
     */
    public DynamicObject[] queryAllHisOriginalArrayByBo(String selectFields) {
        // There is no boid condition, so this reads the matching versions of every org in the
        // entity. The overload below narrows it to a boid set.
        return serviceHelper.queryOriginalArray(selectFields,
                new QFilter[]{QFilterHelper.createValidHisVersionFilter(),
                        QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 查询行政组织Bo及不同的时间维度
     *
     * @return 查询行政组织Bo及不同的时间维度
     */
    public DynamicObject[] queryAllHisOriginalArrayByBo(String selectFields, Set<Long> boSet) {
        // Each org in boSet can still return several version rows.
        QFilter boIdFilter = new QFilter("boid", QCP.in, boSet);
        return serviceHelper.queryOriginalArray(selectFields,
                new QFilter[]{boIdFilter, QFilterHelper.createValidHisVersionFilter(),
                        QFilterHelper.createInitFinishedFilter()});
    }

    @Override
    @SuppressWarnings("checkstyle:MagicNumber")
    public DynamicObject[] queryPerformanceUpdateFields(Collection<Long> adminOrgIds) {
        // Overrides the base hook. Unlike most methods here, it uses createEffectingDataFilter and
        // adds no init-finished filter.
        QFilter boIdFilter = new QFilter("boid", QCP.in, adminOrgIds);
        return serviceHelper.query("boid, level, structlongnumber, sortcode",
                new QFilter[]{boIdFilter, QFilterHelper.createEffectingDataFilter()});
    }

    /**
     * 根据boid查询行政组织
     */
    public DynamicObject[] queryOrgInfoByBoId(String selectFields, List<Long> boIds) {
        // Uses raw operator strings and iscurrentversion equal to "1" rather than a QFilterHelper
        // filter, so its version rule is separate from the helper-based lookups.
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        filter.and("boid", "in", boIds);
        return this.serviceHelper.query(selectFields, new QFilter[]{filter});
    }

    public DynamicObject[] queryArrayOrderBy(String fields, QFilter[] qFilters, String orderBy) {
        // Runs against haos_adminsortcodequery, not this repository's entity, so fields, filters
        // and orderBy must use that entity's paths.
        return AD_LEFTJOIN_SORT_HELPER.query(fields, qFilters, orderBy);
    }

    /**
     * 查询行政组织历史数据
     */
    public static DynamicObject[] queryAdminHisInfo(QFilter datafilter, Date date) {
        // Static and independent of the singleton. A row passes when datafilter holds, datastatus
        // is EFFECTING or INVALIDED, date lies within bsed..bsled inclusive, iscurrentversion
        // equals the char '0' and initstatus is "2".
        final QFilter datastatusFilter = new QFilter("datastatus",
                QCP.in, Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));

        final QFilter bsedfilter = new QFilter("bsed", QCP.less_equals, date);
        final QFilter bsledFilter = new QFilter("bsled", QCP.large_equals, date);
        final QFilter iscurrentversionFilter = new QFilter("iscurrentversion", QCP.equals, '0');

        final QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        final HRBaseServiceHelper adminOrgServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // loadDynamicObjectArray returns full haos_adminorgdetail objects. The overload below
        // applies the same six filters but returns only selectfiled, through queryOriginalArray.
        return adminOrgServiceHelper.loadDynamicObjectArray("haos_adminorgdetail",
                new QFilter[]{datafilter, datastatusFilter, bsedfilter, bsledFilter, iscurrentversionFilter, initStatusFilter});


    }

    /**
     * 查询行政组织历史数据
     */
    public static DynamicObject[] queryAdminHisInfo(String selectfiled, QFilter datafilter, Date date) {
        final QFilter datastatusFilter = new QFilter("datastatus",
                QCP.in, Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));

        final QFilter bsedfilter = new QFilter("bsed", QCP.less_equals, date);
        final QFilter bsledFilter = new QFilter("bsled", QCP.large_equals, date);
        final QFilter iscurrentversionFilter = new QFilter("iscurrentversion", QCP.equals, '0');

        final QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        final HRBaseServiceHelper adminOrgServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        return adminOrgServiceHelper.queryOriginalArray(selectfiled,
                new QFilter[]{datafilter, datastatusFilter, bsedfilter, bsledFilter, iscurrentversionFilter, initStatusFilter});

    }

    /**
     * 获取行政组织
     */
    public DynamicObject[] loadAdminOrg(String fields, List<QFilter> filterList, String orderBy, int startIndex, int pageSize) {
        // The two fixed filters come first and the caller's filterList is appended through
        // convert2Array. Paging is left to BusinessDataServiceHelper.load, which receives
        // startIndex and pageSize unchanged.
        QFilter[] filters = new QFilter[]{QFilterHelper.createHisCurrentDataFilter(), QFilterHelper.createInitFinishedFilter()};
        filters = QFilterHelper.convert2Array(filters, QFilterHelper.convert2Array(filterList));
        return BusinessDataServiceHelper.load(serviceHelper.getEntityName(), fields, filters, orderBy, startIndex, pageSize);
    }

    /**
     * 根据行政组织boId获取一层结构的行政组织
     */
    public DynamicObject[] loadAdminOrgByOneLevel(String fields, long adOrgBo, List<QFilter> filterList, String orderBy,
                                                  int startIndex, int pageSize) {
        // Equality on parentorg.id picks one level only, so orgs further down the tree are not
        // matched.
        QFilter parentFilter = new QFilter("parentorg.id", QCP.equals, adOrgBo);
        QFilter[] filters = new QFilter[]{parentFilter, QFilterHelper.createHisCurrentDataFilter(), QFilterHelper.createInitFinishedFilter()};
        filters = QFilterHelper.convert2Array(filters, QFilterHelper.convert2Array(filterList));
        return BusinessDataServiceHelper.load(serviceHelper.getEntityName(), fields, filters, orderBy, startIndex, pageSize);
    }

    /**
     * 根据上级行政组织boid获取下级
     */
    public DynamicObject[] queryOriginalAdminOrgByParent(String fields, List<Long> adOrgBoList, List<QFilter> filterList) {
        // Multi-parent form of loadAdminOrgByOneLevel without paging or orderBy. The children of
        // every entry in adOrgBoList come back in one array.
        QFilter parentFilter = new QFilter("parentorg.id", QCP.in, adOrgBoList);
        QFilter[] filters = new QFilter[]{parentFilter, QFilterHelper.createHisCurrentDataFilter(), QFilterHelper.createInitFinishedFilter()};
        filters = QFilterHelper.convert2Array(filters, QFilterHelper.convert2Array(filterList));
        return serviceHelper.queryOriginalArray(fields, filters);
    }

    /**
     * 查询行政组织条目（根据名称或者编码模糊搜索）
     *
     * @param nameOrNumber （名称或者编码的部分或者完整值）
     * @return 返回查询集合
     */
    public DynamicObject[] loadQueryEntityByNameOrNumberOrderBySortCode(String selectFields, String nameOrNumber, List<QFilter> filterList,
                                                                        int startIndex, int pageSize) {
        // Prefix match on either field: input "HR" finds a name or number "HR01" but not "XHR". A
        // null input becomes the pattern "null%" through string concatenation. The or is built
        // inside one QFilter, so it stays a single array element next to the other conditions.
        QFilter nameOrNumberFilter = new QFilter("name", QCP.like, nameOrNumber + "%")
                .or("number", QCP.like, nameOrNumber + "%");
        // 过滤掉之前版
        QFilter sortCodeDataFilter = new QFilter("haos_orgsortcode.iscurrentversion", QCP.equals, "0");
        QFilter[] filters = QFilterHelper.convert2Array(new QFilter[]{nameOrNumberFilter, QFilterHelper.createInitFinishedFilter(),
                QFilterHelper.createValidHisCurrentDataFilter(), sortCodeDataFilter}, QFilterHelper.convert2Array(filterList));
        // Results are ordered by haos_orgsortcode.sortcode, so pages follow sort-code order.
        return BusinessDataServiceHelper.load(AD_LEFTJOIN_SORT_HELPER.getEntityName(), selectFields, filters, "haos_orgsortcode.sortcode", startIndex, pageSize);
    }


    /**
     * 根据id查询基础字段
     *
     * @param idList id集合
     */
    public DynamicObject[] queryBaseFieldAdminOrgByIdList(List<Long> idList) {
        // Matches by row id, not boid, with no version or init filter, so any listed version row
        // is returned.
        QFilter idFilter = new QFilter("id", QCP.in, idList);
        return serviceHelper.queryOriginalArray("id, boid, number, name, enable", new QFilter[]{idFilter});
    }

    /**
     * 根据业务主键集合及生效日期查询生效的行政组织信息
     *
     * @param fields        查询字段
     * @param boCollection  业务主键集合
     * @param effDate       生效日期
     * @return DyncamicObject[]
     */
    public DynamicObject[] queryOriginalByBoAndEffDate(String fields, Collection<Long> boCollection,
        Date effDate) {
        // queryOriginalByBoAndEffectData uses createValidHisVersionFilter(effectDate), while this
        // method uses createValidHisVersionFilterByOnePoint. Neither adds the init-finished
        // filter.
        QFilter boFilter = new QFilter("boid", QCP.in, boCollection);
        QFilter hisFilter = QFilterHelper.createValidHisVersionFilterByOnePoint(effDate);

        return serviceHelper.queryOriginalArray(fields, new QFilter[]{boFilter, hisFilter});
    }

    /**
     * 根据业务组织id集合以及某个生效日期查询维度细账生效版
     */
    public DynamicObject[] queryOriginalByBoAndEffectData(String selectFields, Set<Long> boSet, Date effectDate) {
        QFilter boFilter = new QFilter("boid", QCP.in, boSet);
        QFilter effectFilter = QFilterHelper.createValidHisVersionFilter(effectDate);
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{boFilter, effectFilter});
    }

    /**
     * 查询当前数据库中存在的ID
     *
     * @param ids id集合
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    public List<Long> queryExistIds(Collection<Long> ids) {
        // Ids not found in the table are dropped, so the list can be shorter than ids. Its order
        // follows the query result, not the input.
        QFilter filter = new QFilter("id", QCP.in, ids);
        DynamicObject[] existData = serviceHelper.queryOriginalArray("id", new QFilter[]{filter});
        return Arrays.stream(existData).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
    }

    public Date getMinDateByBoId(Long boId) {
        // A null or zero boId returns null without a query. The null check comes first because
        // comparing a Long with 0 unboxes it.
        if (boId != null && boId != 0) {
            QFilter qFilter = new QFilter("boid", QCP.equals, boId);
            qFilter.and(QFilterHelper.createValidHisVersionFilter())
                    .and(QFilterHelper.createInitFinishedFilter());
            // Sorting bsed ascending and taking the first row gives the earliest start date. With
            // versions starting at three different dates, the earliest of the three is returned;
            // with no rows the result is null.
            DynamicObjectCollection col = serviceHelper.queryOriginalCollection("bsed", qFilter.toArray(), "bsed asc");
            return col == null || col.size() == 0 ? null : col.get(0).getDate("bsed");
        }
        return null;
    }

    /**
     * 根据结构集合及日期查询对应的生效历史版本组织
     *
     * @param selectField     查询字段
     * @param structNumbers   结构集合
     * @param date            日期
     */
    public DynamicObject[] queryOriginalHisByStructNumber(String selectField, Collection<String> structNumbers, Date date) {
        // structNumbers are matched exactly at the single date point of
        // createValidHisVersionFilterByOnePoint, and the init-finished filter is added.
        QFilter filter = new QFilter("structnumber", QCP.in, structNumbers);
        filter.and(QFilterHelper.createValidHisVersionFilterByOnePoint(date)).and(QFilterHelper.createInitFinishedFilter());
        return serviceHelper.query(selectField, new QFilter[]{filter});
    }

    public DynamicObject[] loadVirtualColByBo(Set<Long> boSet, Date startDate) {
        QFilter qFilter = new QFilter("boid", QCP.in, boSet);
        qFilter.and("isvirtualorg",QCP.equals, true);
        qFilter.and(QFilterHelper.createInitFinishedFilter());
        // TEMP is included with EFFECTING and INVALIDED, so temporary virtual rows come back too.
        qFilter.and("datastatus",QCP.in,Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(),
                EnumHisDataVersionStatus.INVALIDED.getStatus(),
                EnumHisDataVersionStatus.TEMP.getStatus()));
        // A null startDate leaves no date bound. Otherwise only versions whose bsled is on or
        // after startDate are kept.
        if (startDate != null) {
            qFilter.and("bsled",QCP.large_equals, startDate);
        }
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    public void deleteVirtualOrgByOrgSet(Set<Long> orgSet) {
        // Deletes every virtual-org row of the listed boids, whatever its datastatus.
        // deleteTempVirtualOrg below limits the same delete to TEMP rows.
        QFilter qFilter = new QFilter("boid",QCP.in,orgSet);
        qFilter.and("isvirtualorg",QCP.equals,true);
        serviceHelper.deleteByFilter(qFilter.toArray());
    }

    public void deleteTempVirtualOrg(Set<Long> orgSet) {
        QFilter qFilter = new QFilter("boid",QCP.in,orgSet);
        qFilter.and("isvirtualorg",QCP.equals,true);
        qFilter.and("datastatus",QCP.equals,EnumHisDataVersionStatus.TEMP.getStatus());
        serviceHelper.deleteByFilter(qFilter.toArray());
    }

    /**
     * 根据编码集合查询多版本数据
     *
     * @param selectField     查询字段
     * @param numberSet       编码集合
     * @param excludeBoIdSet  排除业务数据ID集合
     */
    public DynamicObjectCollection queryColByNumber(String selectField, Set<String> numberSet,
                                                    Set<Long> excludeBoIdSet) {
        // Example: numberSet {"A"} with excludeBoIdSet {5} returns the versions of other orgs
        // numbered "A", but none of boid 5.
        QFilter qFilter = new QFilter("number", QCP.in, numberSet);
        qFilter.and("boid", QCP.not_in, excludeBoIdSet);
        return serviceHelper.queryOriginalCollection(selectField,
                new QFilter[]{qFilter, QFilterHelper.createValidHisVersionFilter(),
                        QFilterHelper.createInitFinishedFilter()});
    }
    public boolean existsVirtualByOrgSet(Set<Long> orgSet) {
        // Checks by id, not boid as the delete methods do, so orgSet must hold row ids to match.
        QFilter qFilter = new QFilter("id",QCP.in,orgSet);
        qFilter.and("isvirtualorg",QCP.equals,true);
        return serviceHelper.isExists(qFilter);
    }

    /**
     * 获取行政组织动态实体数组
     */
    public static DynamicObject[] getOrgDyArrByNumbers(List<String> numbers, Date bsed) {
        // Static; it queries haos_adminorgdetail through a new helper. All six filters must hold:
        // number in numbers, datastatus "1" or "2", enable "1", iscurrentversion "1" or "0",
        // initstatus "2", and bsled on or after the bsed argument (the variable named bsedFilter
        // tests bsled).
        QFilter numberFilter = new QFilter("number", "in", numbers);
        QFilter dataStatusfilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "in", new String[]{"1", "0"});
        QFilter initstatusFilter = new QFilter("initstatus", QCP.equals, "2");
        QFilter bsedFilter = new QFilter("bsled", QCP.large_equals, bsed);

        HRBaseServiceHelper adminOrgServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] dysInDB = adminOrgServiceHelper.queryOriginalArray("boid, id, number, bsed, bsled",
                new QFilter[]{numberFilter, dataStatusfilter, initstatusFilter,
                        iscurrentversionFilter, enableFilter, bsedFilter});
        return dysInDB;
    }

    /**
     * 根据结构集合查询对应细账生效版组织
     *
     * @param selectField     查询字段
     * @param structNumbers   结构集合
     */
    public DynamicObject[] queryOriginalByStructNumber(String selectField, Set<String> structNumbers) {
        QFilter filter = new QFilter("structnumber", QCP.in, structNumbers);
        // Differs from queryOriginalEffAndTempByStructNumber only in its helper filter:
        // createValidHisCurrentDataFilter here, createCurrentVersionDataFilter there. Neither adds
        // the init-finished filter.
        filter.and(QFilterHelper.createValidHisCurrentDataFilter());
        return serviceHelper.query(selectField, new QFilter[]{filter});
    }

    /**
     * 根据结构集合查询对应细账生效版，临时版组织
     *
     * @param selectField     查询字段
     * @param structNumbers   结构集合
     */
    public DynamicObject[] queryOriginalEffAndTempByStructNumber(String selectField, Set<String> structNumbers) {
        QFilter filter = new QFilter("structnumber", QCP.in, structNumbers);
        filter.and(QFilterHelper.createCurrentVersionDataFilter());
        return serviceHelper.query(selectField, new QFilter[]{filter});
    }

    /**
     * 根据编码集合查询多版本数据
     *
     * @param selectField     查询字段
     * @param numberSet       编码集合
     */
    public DynamicObjectCollection queryColByNumber(String selectField, Set<String> numberSet) {
        // Unlike the overload that takes excludeBoIdSet, this one uses
        // createEffectingHisVersionFilter instead of createValidHisVersionFilter and excludes no
        // boid.
        QFilter qFilter = new QFilter("number", QCP.in, numberSet);
        return serviceHelper.queryOriginalCollection(selectField,
                new QFilter[]{qFilter, QFilterHelper.createEffectingHisVersionFilter(),
                        QFilterHelper.createInitFinishedFilter()});
    }

    /**
     *通过boid集合加载行政组织
     *
     * @param selectField     查询字段
     * @param boId       业务id集合
     */
    public DynamicObject[] loadByBoIdList(String selectField, List<Long> boId) {
        QFilter qFilter = new QFilter("boid", QCP.in, boId);
        // Only createHisCurrentDataFilter applies here, with no init-finished filter, so rows that
        // the paging loaders drop can appear.
        qFilter.and(QFilterHelper.createHisCurrentDataFilter());
        return serviceHelper.query(selectField,new QFilter[]{qFilter});
    }

    /**
     * 根据id查询行政组织boid
     *
     * @param ids id集合
     */
    public DynamicObject[] queryAdminBoIdByIds(List<Long> ids) {
        // Returned rows carry only boid, not the id they matched. When several ids share a boid,
        // that boid appears once per matching row.
        QFilter qFilter = new QFilter("id",QCP.in,ids);
        return this.serviceHelper.query("boid",new QFilter[]{qFilter});

    }
}
