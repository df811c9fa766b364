/*
 * Writes staff-rule configuration for every enabling or enabled staff plan whose id does not yet
 * appear as frefstaffid in t_haos_staffruleentry, using batched SQL on the "hr" route.
 * saveStaffRuleConfigForTask loads the plans and keeps the ones not yet referenced. It groups each
 * plan's root use-org boids and matches each plan to a stored config by a key built from org id
 * and year. The private build helpers add positional parameter arrays to shared lists and draw ids
 * from one ConcurrentIdCreator, so a config id exists before its entry rows and an entry id before
 * its org rows. Five batches then run in a fixed order: config inserts, config updates, entry
 * inserts, entry-org inserts, permission-org inserts.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRuleConfigRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.domain.service.staff.IStaffRuleConfigService;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.util.ConcurrentIdCreator;
import kd.hr.haos.business.util.OrgMetaDataServiceHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.constants.staff.OrgStaffRuleConfigConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class StaffRuleConfigServiceImpl implements IStaffRuleConfigService, OrgStaffConstants, OrgStaffRuleConfigConstants {

    private static final Log logger = LogFactory.getLog(StaffRuleConfigServiceImpl.class);

    /**
     * id生成器
     */
    private ConcurrentIdCreator concurrentIdCreator = new ConcurrentIdCreator();

    /**
     * 功能：定时任务：为启用中或已启用、但尚未写入编制规则配置分录的编制方案保存编制规则配置。
     * <p>
     * 规则：
     * <p>1、同一组织同一年度已存在规则配置时更新该配置，否则新增配置；
     * <p>2、分录、分录组织及权限组织分录均为新增；
     * <p>3、通过批量SQL写入，配置及分录的id由id生成器生成。
     */
    @Override
    public void saveStaffRuleConfigForTask() {
        //编制方案元数据不存在则直接返回
        if (!OrgMetaDataServiceHelper.isMetaDataExist("haos_staff")) {
            // Returning here skips every query and write below, so nothing is touched when the
            // plan metadata is absent.
            return;
        }

        //查询启用中和已启用的编制方案
        DynamicObject[] enablingAndEnableStaffDyns = StaffRepository.getInstance().queryEnabingAndEnableStaffDyn();
        // The org set comes from all enabling and enabled plans, not only those still to be saved,
        // and the set drops duplicate orgs before they reach the "in" filter.
        Set<Long> orgIdSet = Arrays.stream(enablingAndEnableStaffDyns)
                .map(dyn -> dyn.getLong("org.id")).collect(Collectors.toSet());
        logger.info("StaffRuleConfigServiceImpl#saveStaffRuleConfigForTask： orgIdSet={}", orgIdSet);

        //获取尚未写入规则配置分录的编制方案id列表。
        List<Long> needSaveStaffIdList = getNeedSaveStaffId(enablingAndEnableStaffDyns);
        logger.info("StaffRuleConfigServiceImpl#saveStaffRuleConfigForTask：needSaveStaffIdList={}", needSaveStaffIdList);

        //尚未写入规则配置分录的编制方案动态对象列表。
        List<DynamicObject> needSaveStaffDyns = getNeedSaveStaffDyns(enablingAndEnableStaffDyns);
        logger.info("StaffRuleConfigServiceImpl#saveStaffRuleConfigForTask：needSaveStaffDynsListId={}", (Object) needSaveStaffDyns.stream()
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toList()));

        //查询编制方案的使用组织明细，按编制方案id分组收集根节点的使用组织boid。
        DynamicObject[] useOrgDetailDyns = UseOrgDetailRepository.getInstance().queryUseOrgDynArrByIdList(needSaveStaffIdList);
        // Only rows with pid 0 are kept, which are the root nodes of a plan's use-org tree. A plan
        // with no root row gets no map key, and the loop skips it. Duplicate boids are kept in
        // query order.
        Map<Long, List<Long>> staffIdVsUseOrgBoIdMap = Arrays.stream(useOrgDetailDyns)
                .filter(dyn -> dyn.getLong("pid") == 0L)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("staff.id"), Collectors.mapping(dy -> dy.getLong("useorg.boid"), Collectors.toList())));

        //根据上述编制方案中的组织id，查询已有的规则配置。
        QFilter orgIdFilter = new QFilter("org", "in", orgIdSet);
        // Configs are loaded for every org in the set whatever their year. The year is matched in
        // memory through the key, and the merge function keeps the later of two configs that share
        // a key.
        DynamicObject[] ruleConfigDyns = StaffRuleConfigRepository.getInstance().loadRuleConfigDynArray(new QFilter[]{orgIdFilter});
        //以组织id加年度为键组装规则配置映射
        Map<String, DynamicObject> orgIdYearVsRuleConfigDynMap = Arrays.stream(ruleConfigDyns)
                .collect(Collectors.toMap(dyn -> "" + dyn.getLong("org.id") + HRDateTimeUtils.getYear(dyn.getDate("year")), dyn -> dyn, (o1, o2) -> o2));
        // Each list collects rows for one SQL statement below, and every array's element order
        // must match that statement's placeholder order.
        List<Object[]> insertStaffRuleConfigDataList = new ArrayList<>(16);
        List<Object[]> updateStaffRuleConfigDataList = new ArrayList<>(16);
        List<Object[]> insertStaffRuleConfigEntryDataList = new ArrayList<>(16);
        List<Object[]> insertStaffRuleConfigEntryOrgDataList = new ArrayList<>(16);
        List<Object[]> insertStaffRuleConfigPermEntryOrgDataList = new ArrayList<>(16);
        // Holds ids given to configs created in this run, so several plans with the same org and
        // year and no stored config share one new config.
        Map<String, Long> orgIdYearVsNewRuleConfigIdMap = new HashMap<>(16);

        // Every created or updated row gets the same user and the same timestamp.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        for (DynamicObject staffDyn : needSaveStaffDyns) {
            long staffId = staffDyn.getLong("id");
            List<Long> staffRootOrgIdList = staffIdVsUseOrgBoIdMap.get(staffId);
            // A skipped plan gets no entry row, so its id stays unreferenced and a later run
            // selects it again.
            if (CollectionUtils.isEmpty(staffRootOrgIdList)) {
                logger.info("StaffRuleConfigServiceImpl#saveStaffRuleConfigForTask：staffRootOrgIdList empty");
                continue;
            }

            DynamicObject orgDyn = staffDyn.getDynamicObject("org");
            if (Objects.isNull(orgDyn)) {
                continue;
            }
            Date year = staffDyn.getDate("year");
            // The org id and the year digits are joined with no separator, in the same format as
            // the map keys: org 1001 with a 2024 date gives "10012024".
            String key = "" + orgDyn.getLong("id") + HRDateTimeUtils.getYear(year);
            DynamicObject ruleConfigDynFromDB = orgIdYearVsRuleConfigDynMap.get(key);

            // A stored config keeps its org and year, because the update SQL only rewrites the
            // cycle, modifier, status, enable, preset and index columns.
            if (Objects.nonNull(ruleConfigDynFromDB)) {
                //1.1.1 如果有则更新
                long staffRuleConfigId = ruleConfigDynFromDB.getLong("id");
                // When several plans match one stored config, each adds an update row for the same
                // fid, so the row added last sets the staff cycle.
                buildRuleConfigUpdateParam(updateStaffRuleConfigDataList, currUserId, now, staffDyn, ruleConfigDynFromDB);

                //1.1.2 新增规则配置分录
                Long staffRuleConfigEntryId = buildConfigEntryInsertParam(insertStaffRuleConfigEntryDataList, staffDyn, staffRuleConfigId);

                //1.1.3 新增分录的组织数据
                buildConfigEntryOrgInsertParam(insertStaffRuleConfigEntryOrgDataList, staffRootOrgIdList, staffRuleConfigEntryId);

                //1.1.4 新增权限组织分录数据
                buildConfigPermEntryOrgInsertParam(insertStaffRuleConfigPermEntryOrgDataList, staffRootOrgIdList, staffRuleConfigId);
                // Continuing here keeps the new-config branch from also running for this plan.
                continue;
            }

            //1.2.1 没有则生成新的配置id并新增
            Long newRuleConfigId = orgIdYearVsNewRuleConfigIdMap.get(key);
            // A plan with the same key as an earlier plan in this run reuses that plan's id.
            // Otherwise a fresh id is drawn.
            long staffRuleConfigId = Objects.nonNull(newRuleConfigId) ? newRuleConfigId : concurrentIdCreator.getId();
            // Only the first plan for a key adds the header insert row, so the config is inserted
            // once.
            if (Objects.isNull(newRuleConfigId)) {
                orgIdYearVsNewRuleConfigIdMap.put(key, staffRuleConfigId);
                buildRuleConfigInsertParam(insertStaffRuleConfigDataList, currUserId, now, staffDyn, staffRuleConfigId);
            }

            //1.2.2 新增规则配置分录
            Long staffRuleConfigEntryId = buildConfigEntryInsertParam(insertStaffRuleConfigEntryDataList, staffDyn, staffRuleConfigId);

            //1.2.3 新增分录的组织数据
            buildConfigEntryOrgInsertParam(insertStaffRuleConfigEntryOrgDataList, staffRootOrgIdList, staffRuleConfigEntryId);

            //1.2.4 新增权限组织分录数据
            buildConfigPermEntryOrgInsertParam(insertStaffRuleConfigPermEntryOrgDataList, staffRootOrgIdList, staffRuleConfigId);

        }


        //规则配置新增
        String insertStaffConfigSql = "insert into t_haos_staffruleconfig(fid, fyear, forgid, fstaffcycleid, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fstatus, fenable, fissyspreset, findex, fmasterid) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // An empty list skips the batch call. Config inserts run before entry inserts so that the
        // fid those entries reference already exists.
        if (!CollectionUtils.isEmpty(insertStaffRuleConfigDataList)) {
            HRDBUtil.executeBatch(DBRoute.of("hr"), insertStaffConfigSql, insertStaffRuleConfigDataList);
        }

        //规则配置更新
        String updateStaffConfigSql = "update t_haos_staffruleconfig set fstaffcycleid = ?, fmodifierid = ?, fmodifytime = ?, fstatus = ?, fenable = ?, fissyspreset = ?, findex = ? where fid = ?";
        // Updates reuse the ids of configs read earlier from the database.
        if (!CollectionUtils.isEmpty(updateStaffRuleConfigDataList)) {
            HRDBUtil.executeBatch(DBRoute.of("hr"), updateStaffConfigSql, updateStaffRuleConfigDataList);
        }

        //规则配置分录新增
        String insertStaffConfigEntrySql = "insert into t_haos_staffruleentry(fentryid, fid, fincludesub, fstaffprojectid, frefstaffid, fseq) values (?,?,?,?,?,?)";
        // Each entry stores the plan id in frefstaffid, which is the column
        // getEntryExistStaffIdList reads, so these plans are left out on the next run.
        if (!CollectionUtils.isEmpty(insertStaffRuleConfigEntryDataList)) {
            HRDBUtil.executeBatch(DBRoute.of("hr"), insertStaffConfigEntrySql, insertStaffRuleConfigEntryDataList);
        }

        //分录组织数据新增
        String insertStaffConfigEntryOrgSql = "insert into t_haos_staffruleorg(fpkid, fentryid, fbasedataid) values(?, ?, ?)";
        // Each entry-org row points at an entry id created in this run.
        if (!CollectionUtils.isEmpty(insertStaffRuleConfigEntryOrgDataList)) {
            HRDBUtil.executeBatch(DBRoute.of("hr"), insertStaffConfigEntryOrgSql, insertStaffRuleConfigEntryOrgDataList);
        }

        //权限组织分录数据新增
        String insertStaffConfigPermEntrySql = "insert into t_haos_stafforgpermentry(fid, fentryid, fseq, fstaffruleorgpermid) values(?, ?, ?, ?)";
        // Permission-org rows are tied to the config id, not to an entry.
        if (!CollectionUtils.isEmpty(insertStaffRuleConfigPermEntryOrgDataList)) {
            HRDBUtil.executeBatch(DBRoute.of("hr"), insertStaffConfigPermEntrySql, insertStaffRuleConfigPermEntryOrgDataList);
        }

    }

    /**
     * Adds one row per root org, holding the config id, a fresh entry id, the list index as fseq
     * and the org boid. Two root orgs give fseq 0 and 1. Plans that share a config each start
     * their own rows again at fseq 0.
     */
    private void buildConfigPermEntryOrgInsertParam(List<Object[]> insertStaffRuleConfigPermEntryOrgDataList, List<Long> staffRootOrgIdList, long staffRuleConfigId) {
        for (int i = 0; i < staffRootOrgIdList.size(); i++) {
            Object[] entryOrgInsertParamObject = new Object[4];
            entryOrgInsertParamObject[0] = staffRuleConfigId;
            entryOrgInsertParamObject[1] = concurrentIdCreator.getId();
            entryOrgInsertParamObject[2] = i;
            entryOrgInsertParamObject[3] = staffRootOrgIdList.get(i);
            insertStaffRuleConfigPermEntryOrgDataList.add(entryOrgInsertParamObject);
        }
    }

    /**
     * Adds one row per root org, holding a fresh fpkid, the given entry id and the org boid as
     * fbasedataid. The row count equals the size of the root-org list.
     */
    private void buildConfigEntryOrgInsertParam(List<Object[]> insertStaffRuleConfigEntryOrgDataList, List<Long> staffRootOrgIdList, Long staffRuleConfigEntryId) {
        for (int i = 0; i < staffRootOrgIdList.size(); i++) {
            Object[] entryOrgInsertParamObject = new Object[3];
            entryOrgInsertParamObject[0] = concurrentIdCreator.getId();
            entryOrgInsertParamObject[1] = staffRuleConfigEntryId;
            entryOrgInsertParamObject[2] = staffRootOrgIdList.get(i);
            insertStaffRuleConfigEntryOrgDataList.add(entryOrgInsertParamObject);
        }
    }

    /**
     * Builds one entry row whose six values follow the entry insert SQL: a fresh entry id, the
     * config id, include-sub "1", the staff project id, the plan id as frefstaffid and fseq 0. It
     * returns the new id so that the caller can link the entry-org rows to it.
     */
    private Long buildConfigEntryInsertParam(List<Object[]> insertStaffRuleConfigEntryDataList, DynamicObject staffDyn, long staffRuleConfigId) {
        Long staffRuleConfigEntryId = concurrentIdCreator.getId();
        Object[] entryInsertParamObject = new Object[6];
        entryInsertParamObject[0] = staffRuleConfigEntryId;
        entryInsertParamObject[1] = staffRuleConfigId;
        entryInsertParamObject[2] = "1";
        entryInsertParamObject[3] = staffDyn.getLong("staffproject.id");
        entryInsertParamObject[4] = staffDyn.getLong("id");
        entryInsertParamObject[5] = 0;
        insertStaffRuleConfigEntryDataList.add(entryInsertParamObject);
        return staffRuleConfigEntryId;
    }

    /**
     * Builds the 13 values in the order of the config insert SQL. The year, org and cycle come
     * from the plan, the current user and time fill both creator and modifier, status is "C",
     * enable "1", preset "0" and index 0. The config id fills both fid and fmasterid.
     */
    private void buildRuleConfigInsertParam(List<Object[]> insertStaffRuleConfigDataList, long currUserId, Date now, DynamicObject staffDyn, long staffRuleConfigId) {
        Object[] ruleConfigInsertParamObject = new Object[13];
        ruleConfigInsertParamObject[0] = staffRuleConfigId;
        ruleConfigInsertParamObject[1] = staffDyn.getDate("year");
        ruleConfigInsertParamObject[2] = staffDyn.getLong("org.id");
        ruleConfigInsertParamObject[3] = staffDyn.getLong("staffcycle.id");
        ruleConfigInsertParamObject[4] = currUserId;
        ruleConfigInsertParamObject[5] = now;
        ruleConfigInsertParamObject[6] = currUserId;
        ruleConfigInsertParamObject[7] = now;
        ruleConfigInsertParamObject[8] = "C";
        ruleConfigInsertParamObject[9] = "1";
        ruleConfigInsertParamObject[10] = "0";
        ruleConfigInsertParamObject[11] = 0;
        ruleConfigInsertParamObject[12] = staffRuleConfigId;
        insertStaffRuleConfigDataList.add(ruleConfigInsertParamObject);
    }

    /**
     * Builds the 8 values in the order of the update SQL. The last value is the stored config's id
     * for the where clause, and the other values match the ones set on insert.
     */
    private void buildRuleConfigUpdateParam(List<Object[]> updateStaffRuleConfigDataList, long currUserId, Date now, DynamicObject staffDyn, DynamicObject ruleConfigDynFromDB) {
        Object[] ruleConfigUpdateParamObject = new Object[8];
        ruleConfigUpdateParamObject[0] = staffDyn.getLong("staffcycle.id");
        ruleConfigUpdateParamObject[1] = currUserId;
        ruleConfigUpdateParamObject[2] = now;
        ruleConfigUpdateParamObject[3] = "C";
        ruleConfigUpdateParamObject[4] = "1";
        ruleConfigUpdateParamObject[5] = "0";
        ruleConfigUpdateParamObject[6] = 0;
        ruleConfigUpdateParamObject[7] = ruleConfigDynFromDB.getLong("id");
        updateStaffRuleConfigDataList.add(ruleConfigUpdateParamObject);
    }

    /**
     * 功能：按多选基础资料的结构，为分录构建使用组织数据集合。
     * <p> 本方法没有用到。
     */
    @SuppressWarnings("unused")
    private DynamicObjectCollection buildStaffRuleOrgMulBaseData(Map<Long, List<Long>> staffIdVsUseOrgBoIdMap, Long staffId, DynamicObject ruleConfigEntryDyn) {
        DynamicObjectCollection staffRuleOrgDynCol = ruleConfigEntryDyn.getDynamicObjectCollection("staffruleorg");
        DynamicObjectType entryType = staffRuleOrgDynCol.getDynamicObjectType();
        List<Long> adminOrgBoIdList = staffIdVsUseOrgBoIdMap.get(staffId);
        for (Long adminOrgBoId : adminOrgBoIdList) {

            HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
            DynamicObject adminOrgDyn = adminOrgHelper.generateEmptyDynamicObject();
            adminOrgDyn.set("id", adminOrgBoId);
            DynamicObject row = new DynamicObject(entryType);

            row.set("fbasedataid", adminOrgDyn);

            staffRuleOrgDynCol.add(row);
        }
        return staffRuleOrgDynCol;
    }


    /**
     * 功能：找出处在启用中或已启用、
     * 但在规则配置分录中没有记录的编制方案的id，
     * 这些编制方案需要做saveStaffRuleConfigForTask的动作
     */
    private List<Long> getNeedSaveStaffId(DynamicObject[] enablingAndEnableStaffDyns) {
        //启用中和已启用的编制方案id
        List<Long> enablingAndEnableStaffId = Arrays.stream(enablingAndEnableStaffDyns)
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

        //规则配置分录中已引用的编制方案id列表
        List<Long> entryExistStaffId = getEntryExistStaffIdList();

        //差集计算
        enablingAndEnableStaffId.removeAll(entryExistStaffId);
        // removeAll compares Long values by equals, so the result keeps the source order and drops
        // every id that occurs in the entry table.
        return enablingAndEnableStaffId;
    }

    /**
     * Applies the same filter as getNeedSaveStaffId but returns the plan objects, reading the
     * entry table a second time. The two results agree while that table does not change between
     * the two reads.
     */
    private List<DynamicObject> getNeedSaveStaffDyns(DynamicObject[] enablingAndEnableStaffDyns) {
        List<Long> entryExistStaffId = getEntryExistStaffIdList();
        return Arrays.stream(enablingAndEnableStaffDyns)
                .filter(dyn -> !entryExistStaffId.contains(dyn.getLong("id")))
                .collect(Collectors.toList());
    }

    /**
     * 功能：获取规则配置分录中已引用的编制方案id。
     *
     * @return 规则配置分录中已引用的编制方案id列表
     */
    private List<Long> getEntryExistStaffIdList() {
        // The always-true condition reads every entry row in the table.
        String selectStaffEntrySql = "select frefstaffid from t_haos_staffruleentry where 1 = 1";
        ORM orm = ORM.create();
        List<Long> entryExistStaffId = Lists.newArrayListWithExpectedSize(16);
        // The try-with-resources block closes the DataSet once it has been converted.
        try (
                DataSet dataSet = HRDBUtil.queryDataSet("haos_staffEntryAllSearch", new DBRoute("hr"), selectStaffEntrySql, null)
        ) {
            DynamicObjectCollection retDynCol = orm.toPlainDynamicObjectCollection(dataSet);
            // Entries whose frefstaffid is 0 are left out, so they never exclude a plan. The
            // resulting list replaces the pre-sized empty list.
            entryExistStaffId = retDynCol.stream().filter(dyn -> dyn.getLong("frefstaffid") != 0L).map(retDyn -> retDyn.getLong("frefstaffid")).collect(Collectors.toList());
        }
        return entryExistStaffId;
    }
}
