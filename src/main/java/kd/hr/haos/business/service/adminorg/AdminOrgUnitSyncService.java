/*
 * Syncs administrative organization records into the platform's base organization store through
 * OrgUnitServiceHelper, covering add, update, freeze and unfreeze. The public entry points split
 * the incoming objects by their "enable" field: "1" feeds the add path and "0" feeds the freeze
 * path. Each path builds OrgParam lists and passes them through any registered extension plugins.
 * It then writes one row per param to haos_syncorglog and runs the platform call in a new
 * transaction. Afterwards, params whose success flag is false are written to haos_syncorgfaillog.
 * The multithreaded add processes struct levels in ascending order, splits each level into batches
 * of 1000 and lets up to 10 pool workers drain a shared queue.
 */
package kd.hr.haos.business.service.adminorg;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.domain.repository.adorg.BaseOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdOrgTypeRepository;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hrmp.haos.extpoint.AdminOrgUnitSynServiceExtModel;
import kd.sdk.hr.hrmp.haos.extpoint.IAdminOrgUnitSyncServiceExt;

/**
 * @Describe AdminOrgUnitSyncService 行政组织同步到通用基础组织的功能
 */
public class AdminOrgUnitSyncService {

    private static final Log logger = LogFactory.getLog(AdminOrgUnitSyncService.class);

    /**
     * Used both as the pool's maximum size and as the cap on worker tasks submitted per level in
     * the multithreaded add; BATCH_ORG_SYNC_COUNT caps how many params one queued SynOrgsTask
     * carries.
     */
    private static final int ONE_BATCH_COUNT = 10;                  //并发同步线程数上限
    //每个同步任务包含的组织数量
    private static final int BATCH_ORG_SYNC_COUNT = 1000;
    // 同步组织使用的线程池
    protected static ThreadPool executorService = ThreadPools.newCachedThreadPool("AdminOrgUnitSyncService-addOrg-Thread",
            0, ONE_BATCH_COUNT);

    /**
     * 新增组织时查询基础组织的类型
     */
    private static final String ENABLE_NEW = "enable_new";
    /**
     * 组织职能编码
     */
    private static final String ORG_DUTY = "01";
    /**
     * 查询未冻结基础组织的类型
     */
    private static final String ENABLE_UPDATE = "enable_update";
    /**
     * 1 新增
     */
    private static final String ADD = "1";
    /**
     * 2 修改
     */
    private static final String UPDATE = "2";
    /**
     * 3 冻结
     */
    private static final String FREEZE = "3";
    /**
     * 4 解冻
     */
    private static final String UNFREEZE = "4";

    /**
     * Lazily created singleton; volatile so the instance published inside the synchronized block
     * is seen fully built by threads that read it without the lock.
     */
    private static volatile AdminOrgUnitSyncService orgUnitSyncService = null;

    private AdminOrgUnitSyncService() {}

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two racing threads from each creating one.
     */
    public static AdminOrgUnitSyncService getInstance() {
        if (orgUnitSyncService == null) {
            synchronized (AdminOrgUnitSyncService.class) {
                if (orgUnitSyncService == null) {
                    orgUnitSyncService = new AdminOrgUnitSyncService();
                }
            }
        }
        return orgUnitSyncService;
    }

    /**
     * 组装orgParam参数，用于停用组织
     */
    private List<OrgParam> assembleOrgParamDisable(List<DynamicObject> orgDyList) {

        // Collects the ids, asks for base orgs under view 01 that are already frozen, and builds
        // freeze params for the rest, skipping the platform root. For example, ids [10, 11, 12]
        // where 11 is already frozen and 12 is the root give params for 10 only.
        List<Long> syncOrgIdList = new ArrayList<>(orgDyList.size());
        orgDyList.forEach(dynamicObject -> syncOrgIdList.add(dynamicObject.getLong("id")));
        // 获取已冻结的基础组织的id
        Map<Long, Long> orgIds = getBaseOrgIdMaps(syncOrgIdList, "disable");

        // Capacity 4 is only a starting size; the list grows to hold however many orgs pass the
        // checks.
        List<OrgParam> paramList = new ArrayList<>(4);
        for (DynamicObject adminOrgDynObj : orgDyList) {
            long id = adminOrgDynObj.getLong("id");
            // A frozen base org already exists for this id, so no freeze request is sent for it
            // again.
            if (orgIds.get(id) != null) {
                continue;
            }
            // Logs every id that was not already frozen, just before the root check.
            if (logger.isInfoEnabled()) {
                logger.info("ID" + id);
            }
            // 跳过平台根组织
            if (id == PlatformRootUtils.getLongRootIdOfPlatform()) {
                continue;
            }
            // Uses the builder that sets id, so the freeze addresses an existing base org by its
            // boid.
            paramList.add(assembleOrgParamByAdminOrg(adminOrgDynObj));
        }
        return paramList;
    }

    /**
     * 组装orgParam参数，用于新增组织
     */
    private List<OrgParam> assembleOrgParamNew(List<DynamicObject> orgDyList) {

        // Builds add params only for orgs with no base org under view 01 at all, whether frozen or
        // not. Order follows the struct level, not the input order.
        List<Long> orgIdList = orgDyList.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        // 获取已存在的基础组织的id
        Map<Long, Long> orgIds = getBaseOrgIdMaps(orgIdList, ENABLE_NEW);
        // Collectors.toMap throws IllegalStateException if two input objects share an id, so
        // callers must pass distinct orgs.
        Map<Long, DynamicObject> orgDyMap = orgDyList.stream().collect(Collectors.toMap(dy->dy.getLong("id"), dy->dy));
        // Rows come back sorted by level ascending, so parents are placed before their children in
        // paramList. An input org with no current struct row passing ORG_STRUCT_FILTER produces no
        // param.
        DynamicObjectCollection levelArray = getLevelArray(orgIdList);
        List<OrgParam> paramList = new ArrayList<>(orgDyList.size());
        // Maps each org's boid to the orgpattern of its admin org type, used below to fill in the
        // pattern id.
        Map<Long, Long> orgPatternMap = getOrgPatternMap(orgDyList);
        for (DynamicObject level : levelArray) {
            Long id = level.getLong("adminorg.id");
            DynamicObject dy = orgDyMap.get(id);
            // A struct row whose org is not among the inputs is logged and skipped.
            if (dy == null) {
                logger.error("not find admin_struct, adminorgid" + id);
                continue;
            }
            // Any existing base org, frozen or not, means the org is skipped here instead of being
            // added twice.
            if (orgIds.get(id) != null) {
                continue;
            }
            // 跳过平台根组织
            if (id == PlatformRootUtils.getLongRootIdOfPlatform()) {
                continue;
            }
            // The add builder leaves id unset; only customOrgId carries the boid.
            OrgParam orgParam = assembleOrgAddParamByAdminOrg(dy);
            setOrgPatternId(orgParam, orgPatternMap);
            paramList.add(orgParam);
        }
        return paramList;
    }

    /**
     * Returns only the "adminorg.id" column of the current-version struct rows for the given orgs,
     * also restricted by ORG_STRUCT_FILTER and sorted by level ascending.
     */
    private DynamicObjectCollection getLevelArray(List<Long> orgIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        QFilter filter = new QFilter("adminorg", "in",orgIdList ).and("iscurrentversion", "=", "1");
        DynamicObjectCollection levelArray = serviceHelper.queryOriginalCollection("adminorg.id",
            new QFilter[] {filter, StructProjectConstants.ORG_STRUCT_FILTER.get()}, "level asc");
        return levelArray;
    }

    /**
     * Builds an OrgParam for update, freeze or unfreeze. id and customOrgId both take the org's
     * "boid", and parentId takes the parent org's "id", or 0 when there is no parent. Duty is
     * fixed to "01" and yzjSync is on.
     */
    private static OrgParam assembleOrgParamByAdminOrg(DynamicObject adminOrgDynObj) {
        DynamicObject parentOrgDynObj = (DynamicObject) adminOrgDynObj.get("parentorg");
        long parentId = parentOrgDynObj == null ? 0 : parentOrgDynObj.getLong("id");
        OrgParam orgParam = new OrgParam();
        long id = adminOrgDynObj.getLong("boid");
        orgParam.setId(id);
        orgParam.setCustomOrgId(id);
        orgParam.setName(adminOrgDynObj.getString("name"));
        orgParam.setNumber(adminOrgDynObj.getString("number"));
        orgParam.setParentId(parentId);
        orgParam.setDuty(ORG_DUTY);
        orgParam.setYzjSync(true);
        orgParam.setDescription(adminOrgDynObj.getString("description"));
        return orgParam;
    }

    /**
     * Same fields as assembleOrgParamByAdminOrg except that id is not set, which is the form the
     * add paths use.
     */
    private static OrgParam assembleOrgAddParamByAdminOrg(DynamicObject adminOrgDynObj) {
        DynamicObject parentOrgDynObj = (DynamicObject) adminOrgDynObj.get("parentorg");
        long parentId = parentOrgDynObj == null ? 0 : parentOrgDynObj.getLong("id");
        OrgParam orgParam = new OrgParam();
        long id = adminOrgDynObj.getLong("boid");
        orgParam.setCustomOrgId(id);
        orgParam.setName(adminOrgDynObj.getString("name"));
        orgParam.setNumber(adminOrgDynObj.getString("number"));
        orgParam.setParentId(parentId);
        orgParam.setDuty(ORG_DUTY);
        orgParam.setYzjSync(true);
        orgParam.setDescription(adminOrgDynObj.getString("description"));
        return orgParam;
    }

    /**
     * Returns the admin org ids that already have a base org under view 01, keyed and valued by
     * the same id so the map works as a set. type "enable_update" keeps only unfrozen rows,
     * "disable" only frozen ones, and any other value, ENABLE_NEW included, applies no freeze
     * filter.
     */
    private Map<Long, Long> getBaseOrgIdMaps(List<Long> adminOrgIds, String type) {
        Map<Long, Long> orgIds = new HashMap<>();
        // 按视图编码01过滤
        QFilter viewFilters = new QFilter("view.number", "=", "01");
        QFilter idFilters = new QFilter("org.id", "in", adminOrgIds);

        QFilter[] filters;

        if(HRStringUtils.equals(type, ENABLE_UPDATE)){
            QFilter freezsFilters = new QFilter("isfreeze", "=", Boolean.FALSE);
            filters = new QFilter[]{idFilters, viewFilters, freezsFilters};
        }else if(HRStringUtils.equals(type, "disable")) {
            QFilter freezsFilters = new QFilter("isfreeze", "=", Boolean.TRUE);
            filters = new QFilter[]{idFilters, viewFilters, freezsFilters};
        }else{
            filters = new QFilter[]{idFilters, viewFilters};
        }

        DynamicObjectCollection allBaseOrgColl = BaseOrgRepository.getInstance().getBaseOrgStructColl(filters);

        // A null or empty result leaves the map empty, so callers treat every org as having no
        // matching base org.
        if (allBaseOrgColl != null && allBaseOrgColl.size() > 0) {
            for (DynamicObject baseOrg : allBaseOrgColl) {
                Long id = baseOrg.getLong("org.id");
                orgIds.put(id, id);
            }
        }
        return orgIds;
    }

    /**
     * 行政同步到通用基础组织
     */
    public void syncOrgUnit(DynamicObject[] adminOrgArrays) {
        // Returns at once when nothing is passed; otherwise each of the two steps below picks its
        // own subset by the "enable" field.
        if(ObjectUtils.isEmpty(adminOrgArrays)){
            return;
        }
        logger.info("kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService.syncOrgUnit is start....");
        // The freeze step runs before the add step. An org with enable "0" is frozen only if it
        // already has a base org; it is not created first.
        syncDisableBaseOrg(adminOrgArrays);
        syncAddBaseOrg(adminOrgArrays);
    }

    /**
     * 先新增组织，再禁用组织，同步到通用基础组织
     */
    public void syncOrgAddDisableUnit(DynamicObject[] adminOrgArrays) {
        if (ObjectUtils.isEmpty(adminOrgArrays)) {
            return;
        }

        // Forces every object to enable "1" so all of them go through the add path. This changes
        // the caller's objects.
        for(DynamicObject dynamicObject : adminOrgArrays){
            dynamicObject.set("enable", "1");
        }
        syncAddBaseOrg(adminOrgArrays);

        // Then switches every object to "0" so the same set goes through the freeze path. The
        // objects are left with enable "0".
        for(DynamicObject dynamicObject : adminOrgArrays){
            dynamicObject.set("enable", "0");
        }
        // The freeze step queries the frozen state after the add has committed in its own
        // transaction, so orgs just created are found unfrozen and are then frozen.
        syncDisableBaseOrg(adminOrgArrays);
    }

    /**
     * 同步组织信息变更后，禁用组织
     */
    public void syncOrgChangeDisableUnit(DynamicObject[] adminOrgArrays) {
        if(ObjectUtils.isEmpty(adminOrgArrays)){
            return;
        }
        // syncOrgChgUnit does not filter on "enable". Setting "1" first means extension plugins
        // see the orgs as enabled while the update params are built.
        for(DynamicObject dynamicObject : adminOrgArrays){
            dynamicObject.set("enable", "1");
        }
        syncOrgChgUnit(adminOrgArrays);

        // Switching to "0" lets the freeze step pick up all orgs; the caller's objects end with
        // enable "0".
        for(DynamicObject dynamicObject : adminOrgArrays){
            dynamicObject.set("enable", "0");
        }
        syncDisableBaseOrg(adminOrgArrays);
    }

    /**
     * 同步组织信息变更后，启用组织
     */
    public void syncOrgChangeEnableUnit(DynamicObject[] adminOrgArrays) {
        if(ObjectUtils.isEmpty(adminOrgArrays)){
            return;
        }
        // Marks all orgs enabled before the update, then unfreezes every one; the objects are left
        // with enable "1".
        for(DynamicObject dynamicObject : adminOrgArrays){
            dynamicObject.set("enable", "1");
        }
        syncOrgChgUnit(adminOrgArrays);
        syncEnableBaseOrg(adminOrgArrays);
    }

    /**
     * Sends an update for every passed org without checking whether a base org exists. Pattern ids
     * and plugin changes are applied before the log rows are written, so the logged JSON includes
     * them.
     */
    public void syncOrgChgUnit(DynamicObject[] adminOrgArrays) {
        if (ObjectUtils.isEmpty(adminOrgArrays)) {
            return;
        }
        Map<Long, Long> orgPatternMap = getOrgPatternMap(Lists.newArrayList(adminOrgArrays));

        List<OrgParam> paramList = new ArrayList<>(adminOrgArrays.length);
        for (DynamicObject adminOrgDynObj : adminOrgArrays) {
            OrgParam orgParam = assembleOrgParamByAdminOrg(adminOrgDynObj);
            setOrgPatternId(orgParam, orgPatternMap);
            paramList.add(orgParam);
        }
        afterCreateOrgParamExtend(paramList, Arrays.asList(adminOrgArrays));
        // The current user becomes creator and modifier on both log rows and failure rows.
        Long userId = RequestContext.get().getCurrUserId();
        // 初始化同步日志
        recordSyncOrgInfo(paramList, UPDATE, userId);

        //流水同步
        orgUnitUpdate(paramList);
        // Runs after orgUnitUpdate, so it reads the success flag each param holds once the
        // platform call has returned.
        handleFailSynOrgParamList(paramList, UPDATE, userId);
    }

    /**
     * Runs the update in a new transaction. Any exception is logged and rolled back but not
     * rethrown, so the caller still goes on to record failures. The elapsed time is logged in
     * every case.
     */
    private void orgUnitUpdate(List<OrgParam> paramList) {
        TXHandle txHandle = TX.requiresNew();
        long start = System.currentTimeMillis();
        try {
            OrgUnitServiceHelper.update(paramList);
        } catch (Exception e) {
            logger.error("OrgUnitServiceHelper.update Exception ", e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
            long end = System.currentTimeMillis();
            String logInfo = "OrgUnitServiceHelper.update is end. cast=" + (end - start) + "ms; paramList size:" + paramList.size();
            logger.info(logInfo);
        }
    }

    /**
     * 冻结待停用组织对应的通用基础组织
     */
    private void syncDisableBaseOrg(DynamicObject[] adminOrgArrays) {

        // Only objects whose "enable" string is exactly "0" are frozen; other values, null
        // included, are left out.
        List<DynamicObject> disableDyList = Stream.of(adminOrgArrays).
                filter(dynamicObject -> "0".equals(dynamicObject.getString("enable"))).
                collect(Collectors.toList());
        if (ObjectUtils.isEmpty(disableDyList)) {
            return;
        }
        // assemble orgParam
        List<OrgParam> duplicateOrgParamList = assembleOrgParamDisable(disableDyList);
        //插入日志
        Long userId = RequestContext.get().getCurrUserId();
        recordSyncOrgInfo(duplicateOrgParamList, FREEZE, userId);

        //停用
        orgUnitFreeze(duplicateOrgParamList);
        // Failure rows are written in their own transaction, so an error there does not undo the
        // freeze.
        handleFailSynOrgParamList(duplicateOrgParamList, FREEZE, userId);
    }

    /**
     * 解冻组织对应的通用基础组织
     */
    public void syncEnableBaseOrg(DynamicObject[] adminOrgArrays) {

        // Unfreezes every passed org, with no "enable" filter, no check of the current freeze
        // state, no pattern id and no plugin call.
        if (ObjectUtils.isEmpty(adminOrgArrays)) {
            return;
        }

        List<OrgParam> paramList = Stream.of(adminOrgArrays).map(AdminOrgUnitSyncService::assembleOrgParamByAdminOrg).collect(Collectors.toList());
        Long userId = RequestContext.get().getCurrUserId();
        // 初始化同步日志
        recordSyncOrgInfo(paramList, UNFREEZE, userId);
        //启用
        orgUnitUnFreeze(paramList);
        handleFailSynOrgParamList(paramList, UNFREEZE, userId);
    }

    /**
     * Same transaction pattern as orgUnitUpdate: a failed freeze is logged and rolled back without
     * reaching the caller.
     */
    private void orgUnitFreeze(List<OrgParam> paramList) {
        TXHandle txHandle = TX.requiresNew();
        long start = System.currentTimeMillis();
        try {
            OrgUnitServiceHelper.freeze(paramList);
        } catch (Exception e) {
            logger.error("OrgUnitServiceHelper.freeze Exception ", e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
            long end = System.currentTimeMillis();
            String logInfo = "OrgUnitServiceHelper.freeze is end. cast=" + (end - start) + "ms; paramList size:" + paramList.size();
            logger.info(logInfo);
        }
    }

    /**
     * Same transaction pattern for unfreeze; exceptions stop here, and the failure log afterwards
     * records params not marked successful.
     */
    private void orgUnitUnFreeze(List<OrgParam> paramList) {
        TXHandle txHandle = TX.requiresNew();
        long start = System.currentTimeMillis();
        try {
            OrgUnitServiceHelper.unFreeze(paramList);
        } catch (Exception e) {
            logger.error("OrgUnitServiceHelper.unFreeze Exception ", e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
            long end = System.currentTimeMillis();
            String logInfo = "OrgUnitServiceHelper.unFreeze is end. cast=" + (end - start) + "ms; paramList size:" + paramList.size();
            logger.info(logInfo);
        }
    }

    /**
     * 未同步的组织，同步到通用基础组织
     */
    private void syncAddBaseOrg(DynamicObject[] adminOrgArrays) {

        // Picks only objects with enable "1"; orgs that already have a base org are dropped later,
        // inside assembleOrgParamNew.
        List<DynamicObject> enableDynList = Stream.of(adminOrgArrays).
                filter(dynamicObject -> "1".equals(dynamicObject.getString("enable"))).
                collect(Collectors.toList());
        if (ObjectUtils.isEmpty(enableDynList)) {
            return;
        }

        //需要新增的组织
        List<OrgParam> enableOrgParamList = assembleOrgParamNew(enableDynList);
        // 扩展插件处理
        afterCreateOrgParamExtend(enableOrgParamList, Arrays.asList(adminOrgArrays));
        // The plugin receives the full input array, including orgs that got no param.
        Long userId = RequestContext.get().getCurrUserId();
        // 初始化同步日志
        recordSyncOrgInfo(enableOrgParamList, ADD, userId);


        //流水同步
        orgUnitAdd(enableOrgParamList);
        // Params the add did not mark successful get a failure row with status "N" and retry count
        // 0.
        handleFailSynOrgParamList(enableOrgParamList, ADD, userId);
    }

    /**
     * 按层级多线程新增组织到基础组织
     */
    public void syncAddBaseOrgMultiThread(DynamicObject[] adminOrgArrays) {
        // Adds enabled orgs level by level: every org in a level must finish before the next level
        // starts, so parents exist before their children. Unlike syncAddBaseOrg, it does not skip
        // orgs that already have a base org; the batches use addOrUpdate.
        Map<Long, DynamicObject> orgIdOrgMap = new HashMap<>();
        List<DynamicObject> enableDynList = Stream.of(adminOrgArrays).
                filter(dynamicObject -> "1".equals(dynamicObject.getString("enable"))).
                collect(Collectors.toList());
        if (ObjectUtils.isEmpty(enableDynList)) {
            return;
        }
        Map<Long, Long> orgPatternMap = getOrgPatternMap(enableDynList);
        // Keys the enabled orgs by id; if the array holds two objects with the same id, the later
        // one replaces the earlier.
        enableDynList.forEach(dy -> {
            DynamicObject object = orgIdOrgMap.put(dy.getLong("id"), dy);
        });
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        // Struct rows must be current, pass ORG_STRUCT_FILTER and have enable "1" themselves,
        // apart from the org object's own flag.
        QFilter filter = new QFilter("adminorg", "in", orgIdOrgMap.keySet()).and("iscurrentversion", "=", "1")
                .and(StructProjectConstants.ORG_STRUCT_FILTER.get()).and("enable", "=", "1");
        DynamicObjectCollection dynamicObjectCollection = serviceHelper.queryOriginalCollection("adminorg.id,level",
                new QFilter[] {filter}, "level asc");

        // TreeMap keeps levels in ascending order and TreeSet keeps ids sorted within a level.
        // Example: rows (a,1), (c,2), (b,2) give {1:[a], 2:[b,c]}.
        Map<Long, Set<Long>> levelOrgIdsMap = new TreeMap<>();
        dynamicObjectCollection.forEach(dy -> {
            long level = dy.getLong("level");
            Set<Long> orgIds = levelOrgIdsMap.getOrDefault(level, new TreeSet<>());
            orgIds.add(dy.getLong("adminorg.id"));
            levelOrgIdsMap.put(level, orgIds);
        });
        // Levels run one after another on this thread; only the orgs within a level are spread
        // across workers.
        levelOrgIdsMap.forEach((level, orgIds) -> {
            syncOrgAndRecordSyncOrgInfo2(orgIdOrgMap, orgIds, orgPatternMap);
        });


    }

    /**
     * Splits one level into batches of up to 1000 params, runs up to 10 workers that drain the
     * shared queue, then logs all returned params and their failures. Example: 2500 orgs give
     * batches of 1000, 1000 and 500, so three workers are started.
     */
    private void syncOrgAndRecordSyncOrgInfo2(Map<Long ,DynamicObject> orgIdOrgMap,  Set<Long> orgIds, Map<Long, Long> orgPatternMap) {
        //按批次组装同步任务
        BlockingQueue<SynOrgsTask> queue = new ArrayBlockingQueue<>(orgIds.size());
        List<OrgParam> orgParams = new ArrayList<>(BATCH_ORG_SYNC_COUNT);
        for(Long orgId : orgIds) {
            DynamicObject org = orgIdOrgMap.get(orgId);
            // An id from the struct query with no enabled org object behind it is skipped.
            if(org == null) {
                continue;
            }
            OrgParam orgParam = assembleOrgAddParamByAdminOrg(org);
            setOrgPatternId(orgParam, orgPatternMap);
            orgParams.add(orgParam);
            // When a batch is full, plugins are run on it, it is queued, and a new list is started
            // so the queued task keeps its own batch.
            if(orgParams.size() == BATCH_ORG_SYNC_COUNT) {
                afterCreateOrgParamExtend(orgParams, new ArrayList<>(orgIdOrgMap.values()));
                if(!queue.offer(new SynOrgsTask(orgParams))) {
                    logger.info("queue offer SynOrgsTask failed orgParams.size {}", orgParams.size());
                }
                orgParams = new ArrayList<>(BATCH_ORG_SYNC_COUNT);
            }
        }
        // 最后一个任务
        afterCreateOrgParamExtend(orgParams, new ArrayList<>(orgIdOrgMap.values()));
        // An empty last batch, which happens when the count is an exact multiple of 1000, is not
        // queued.
        if(!orgParams.isEmpty() && !queue.offer(new SynOrgsTask(orgParams))) {
            logger.info("queue offer SynOrgsTask failed orgParams.size {}", orgParams.size());
        }

        logger.info("kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService.syncOrgAndRecordSyncOrgInfo2.queue.size{}  ", queue.size());
        //对接返回对象
        List<OrgParam> result = new ArrayList<>();

        long start = System.currentTimeMillis();
        List<Future<List<OrgParam>>> futures = new ArrayList<>();
        try {
            //开始执行
            int count = Math.min(queue.size(), ONE_BATCH_COUNT);
            // Every worker polls the same queue until it is empty, so a worker can run more than
            // one batch.
            for (int i = 0; i < count; i++) {
                futures.add(executorService.submit(new SynOrgTasksBigTask(queue)));
            }
            // get() blocks until each worker finishes. A worker exception arrives here wrapped and
            // jumps to the catch, so neither log is written for this level.
            for (Future<List<OrgParam>> future : futures) {
                result.addAll(future.get());
            }

            // Unlike the single-thread paths, the sync log is written after the platform call, so
            // it records the params as they stand once the call has returned.
            Long userId = RequestContext.get().getCurrUserId();
            // 初始化日志
            recordSyncOrgInfo(result, ADD, userId);
            handleFailSynOrgParamList(result, ADD, userId);

        } catch (Exception e) {
            // Errors are logged and not rethrown, so the next level still runs.
            logger.error("OrgUnitServiceHelper.add syncAddBaseOrgMultiThread Exception ", e);
        } finally {
            long end = System.currentTimeMillis();
            // Reports the level's org count, not the number of params returned.
            String logInfo = "OrgUnitServiceHelper.add syncAddBaseOrgMultiThread is end. cast=" + (end - start) + "ms; paramList size:" + orgIds.size();
            logger.info(logInfo);
        }
    }

    /**
     * Updates the platform root base org. Name and description come from the given rootOrg, while
     * the number is kept from the existing bos_adminorg record. Nothing happens when that root
     * record cannot be found.
     */
    public void syncUpdateRootOrg(DynamicObject rootOrg) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_adminorg");
        DynamicObject bosRootOrg = serviceHelper.queryOne(PlatformRootUtils.getLongRootIdOfPlatform());
        if (bosRootOrg != null) {
            OrgParam rootOrgParam = new OrgParam();
            rootOrgParam.setId(PlatformRootUtils.getLongRootIdOfPlatform());
            rootOrgParam.setCustomOrgId(PlatformRootUtils.getLongRootIdOfPlatform());
            rootOrgParam.setName(rootOrg.getString("name"));
            rootOrgParam.setNumber(bosRootOrg.getString("number"));
            rootOrgParam.setParentId(0L);
            rootOrgParam.setDuty(ORG_DUTY);
            rootOrgParam.setYzjSync(true);
            rootOrgParam.setDescription(rootOrg.getString("description"));
            Long userId = RequestContext.get().getCurrUserId();

            // Holds the same param object passed to the plugin, so plugin changes show up in the
            // log rows written next.
            List<OrgParam> rootOrgParams = new ArrayList<>();
            rootOrgParams.add(rootOrgParam);
            // Calls plugins with the root-init flag set to true, so they can tell this call apart
            // from ordinary syncs.
            afterCreateOrgParamExtend4RootInit(Collections.singletonList(rootOrgParam), Collections.singletonList(rootOrg));
            recordSyncOrgInfo(rootOrgParams, UPDATE, userId);

            //流水同步
            TXHandle txHandle = TX.requiresNew();
            long start = System.currentTimeMillis();
            try {
                // Updates the single root param in a new transaction; a failure is logged and
                // rolled back without being rethrown.
                OrgUnitServiceHelper.update(rootOrgParam);
            } catch (Exception e) {
                logger.error("OrgUnitServiceHelper.syncUpdateRootOrg Exception ", e);
                txHandle.markRollback();
            } finally {
                txHandle.close();
                long end = System.currentTimeMillis();
                String logInfo = "OrgUnitServiceHelper.add is end. cast=" + (end - start) + "ms";
                logger.info(logInfo);
            }
            // Runs after the update, so the failure check sees the root param's result.
            handleFailSynOrgParamList(rootOrgParams, UPDATE, userId);
        }
    }

    /**
     * Same transaction and logging pattern as orgUnitUpdate, calling the platform add for the
     * whole list in one request.
     */
    private void orgUnitAdd(List<OrgParam> paramList) {
        TXHandle txHandle = TX.requiresNew();
        long start = System.currentTimeMillis();
        try {
            OrgUnitServiceHelper.add(paramList);
        } catch (Exception e) {
            logger.error("OrgUnitServiceHelper.add Exception ", e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
            long end = System.currentTimeMillis();
            String logInfo = "OrgUnitServiceHelper.add is end. cast=" + (end - start) + "ms; paramList size:" + paramList.size();
            logger.info(logInfo);
        }
    }

    /**
     * Writes one haos_syncorglog row per param, all with the same timestamp. It opens no
     * transaction of its own and saves nothing when the list is empty.
     */
    private void recordSyncOrgInfo(List<OrgParam> orgParamList, String syncType,  Long userId) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("haos_syncorglog");
        List<DynamicObject> logList = Lists.newArrayListWithCapacity(orgParamList.size());
        Date nowDate = new Date();
        for(OrgParam orgParam : orgParamList) {
            DynamicObject dy = logHelper.generateEmptyDynamicObject();
            setSyncCommonField(syncType, userId, nowDate, orgParam, dy);
            logList.add(dy);
        }
        if(ObjectUtils.isEmpty(logList)) {
            return;
        }
        logHelper.save(logList.toArray(new DynamicObject[0]));
    }

    /**
     * Runs the failure recording in a new transaction and logs and rolls back any error there, so
     * a logging failure never reaches the sync caller.
     */
    private void handleFailSynOrgParamList(List<OrgParam> orgParamList, String syncType, Long userId) {
        TXHandle txHandle = TX.requiresNew();
        try {
            recordSyncOrgFailInfo(orgParamList, syncType, userId);
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error("OrgSynSysBaseOrgService.handleFailSynOrgParamList is Exception.", e);
        } finally {
            txHandle.close();
        }
    }

    /**
     * Writes failure rows only for params not marked successful, with status "N", retry count 0
     * and the param's message. Nothing is saved when the list is empty or every param succeeded.
     */
    private void recordSyncOrgFailInfo(List<OrgParam> orgParamList, String syncType, Long userId) {
        if(ObjectUtils.isEmpty(orgParamList)) {
            return;
        }
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("haos_syncorgfaillog");
        List<DynamicObject> failDynList = Lists.newArrayListWithCapacity(orgParamList.size());
        Date nowDate = new Date();
        for(OrgParam orgParam : orgParamList) {
            if(orgParam.isSuccess()) {
                continue;
            }
            DynamicObject dy = logHelper.generateEmptyDynamicObject();
            setSyncCommonField(syncType, userId, nowDate, orgParam, dy);
            dy.set("syncstatus", "N");
            dy.set("retrycount", 0);
            dy.set("errormsg", orgParam.getMsg());
            failDynList.add(dy);
        }
        if(ObjectUtils.isEmpty(failDynList)) {
            return;
        }
        logHelper.save(failDynList.toArray(new DynamicObject[0]));
    }

    /**
     * Fills the fields shared by both log tables. "adminorg" takes the param's id, and
     * "executebody" stores the param serialized as JSON at the moment of the call.
     */
    private void setSyncCommonField(String syncType, Long userId, Date nowDate, OrgParam orgParam, DynamicObject logDy) {
        logDy.set("createtime", nowDate);
        logDy.set("modifytime", nowDate);
        logDy.set("creator", userId);
        logDy.set("modifier", userId);
        logDy.set("adminorg", orgParam.getId());
        logDy.set("synctype", syncType);
        logDy.set("executebody", SerializationUtils.toJsonString(orgParam));
    }

    /**
     * Maps each org's boid to its admin org type's orgpattern in two steps. Example: boid 100 with
     * type 7, where type 7 has orgpattern 55, gives 100→55. A type not found gives a null value.
     */
    private Map<Long, Long> getOrgPatternMap(List<DynamicObject> dyList) {
        Set<Long> orgTypeIdSet = dyList.stream().map(dy -> dy.getLong("adminorgtype.id")).collect(Collectors.toSet());
        DynamicObjectCollection orgTypeCol = AdOrgTypeRepository.getInstance().queryColByIds("id,orgpattern", orgTypeIdSet);
        Map<Long, Long> typeMap =orgTypeCol.stream().collect(Collectors.toMap(dy -> dy.getLong("id"),
            dy -> dy.getLong("orgpattern")));
        Map<Long, Long> orgPatternMap = new HashMap<>();
        dyList.forEach(dy -> orgPatternMap.put(dy.getLong("boid"), typeMap.get(dy.getLong("adminorgtype.id"))));
        return orgPatternMap;
    }

    private void setOrgPatternId(OrgParam orgParam, Map<Long, Long> orgPatternMap) {
        // Looked up by customOrgId, which both builders set to boid, matching the keys from
        // getOrgPatternMap.
        Long orgPatternId = orgPatternMap.get(orgParam.getCustomOrgId());

        // 仅在组织类型配置了组织模式时设置
        if(orgPatternId != null && orgPatternId != 0) {
            // Null or 0 means the type has no pattern, so the param keeps whatever pattern id it
            // already had.
            orgParam.setOrgPatternId(orgPatternId);
        }
    }

    private void afterCreateOrgParamExtend(List<OrgParam> orgParamList, List<DynamicObject> adminOrgList) {
        afterCreateOrgParamExtend(orgParamList, adminOrgList, false);
    }

    private void afterCreateOrgParamExtend4RootInit(List<OrgParam> orgParamList, List<DynamicObject> adminOrgList) {
        afterCreateOrgParamExtend(orgParamList, adminOrgList, true);
    }

    /**
     * Wraps the registered extension plugins around an empty default. The model carries the very
     * lists passed in, so a plugin can change params in place before they are logged and sent.
     * When no plugin is registered, nothing is called.
     */
    private void afterCreateOrgParamExtend(List<OrgParam> orgParamList, List<DynamicObject> adminOrgList, boolean rootInit) {
        PluginProxy<IAdminOrgUnitSyncServiceExt> iAdminOrgUnitSyncServiceExt = PluginProxy.create(getDefaultAdminOrgUnitSyncServiceExt(),
            IAdminOrgUnitSyncServiceExt.class, "kd.sdk.odc.haos.service.IAdminOrgUnitSyncServiceExt");
        boolean hasExtendPlugins = iAdminOrgUnitSyncServiceExt.getPlugins().size() != 0;
        AdminOrgUnitSynServiceExtModel model = new AdminOrgUnitSynServiceExtModel();
        model.setAdminOrgList(adminOrgList);
        model.setOrgParamList(orgParamList);
        model.setInitUpdateRoot(rootInit);
        if (hasExtendPlugins) {
            iAdminOrgUnitSyncServiceExt
                .callReplace(adminOrgUnitSyncServiceExt -> {
                    logger.info(String.format("proxy plugin: %s", adminOrgUnitSyncServiceExt.getClass()));
                    logger.info("before callReplace afterCreateOrgParam");
                    adminOrgUnitSyncServiceExt.afterCreateOrgParam(model);
                    logger.info("after callReplace afterCreateOrgParam");
                    return null;
                });
        }
    }

    /**
     * An anonymous implementation with no overrides, so it relies entirely on the interface's own
     * default methods.
     */
    private IAdminOrgUnitSyncServiceExt getDefaultAdminOrgUnitSyncServiceExt() {
        return new IAdminOrgUnitSyncServiceExt() {
        };
    }

    //批量任务
    public static class SynOrgTasksBigTask implements Callable<List<OrgParam>> {
        /**
         * Shared with every other worker for the same level; each batch is taken by exactly one
         * worker through poll.
         */
        private BlockingQueue<SynOrgsTask> blockingDeque;

        public SynOrgTasksBigTask(BlockingQueue<SynOrgsTask> blockingDeque) {
            this.blockingDeque = blockingDeque;
        }

        /**
         * Loops while the queue is non-empty. poll waits up to 100 ms and returns null when
         * another worker took the last batch after the isEmpty check, so a null is skipped. It
         * returns every param from the batches this worker ran.
         */
        @Override
        public List<OrgParam> call() throws Exception {
            List<OrgParam> result = Lists.newArrayListWithExpectedSize(blockingDeque.size());
            while (!blockingDeque.isEmpty()) {
                logger.info("kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService.SynOrgTaskBigTask{} ",Thread.currentThread().getName());
                SynOrgsTask take = blockingDeque.poll(100, TimeUnit.MILLISECONDS);
                if (take != null) {
                    // Runs the batch on this worker's own thread; an exception ends this worker
                    // and is raised by its Future.
                    result.addAll(take.call());
                }
            }
            logger.info("kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService.SynOrgTaskBigTask.size{}  ", result.size());
            return result;
        }
    }

    /**
     * Same draining loop as SynOrgTasksBigTask, but each queued task adds one org and contributes
     * a single param to the result.
     */
    public static class SynOrgTaskBigTask implements Callable<List<OrgParam>> {

        private BlockingQueue<SynOrgTask> blockingDeque;

        public SynOrgTaskBigTask(BlockingQueue<SynOrgTask> blockingDeque) {
            this.blockingDeque = blockingDeque;
        }

        @Override
        public List<OrgParam> call() throws Exception {
            List<OrgParam> result = Lists.newArrayListWithExpectedSize(blockingDeque.size());
            while (!blockingDeque.isEmpty()) {
                logger.info("kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService.SynOrgTaskBigTask{} ",Thread.currentThread().getName());
                SynOrgTask take = blockingDeque.poll(100, TimeUnit.MILLISECONDS);
                if (take != null) {
                    result.add(take.call());
                }
            }
            logger.info("kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService.SynOrgTaskBigTask.size{}  ", result.size());
            return result;
        }
    }

    /**
     * Adds one org through the single-param platform call and returns the same param object.
     */
    public static class SynOrgTask implements Callable<OrgParam> {

        private OrgParam orgParam;

        public SynOrgTask(OrgParam orgParam) {
            this.orgParam = orgParam;
        }

        @Override
        public OrgParam call() throws Exception {
            OrgUnitServiceHelper.add(orgParam);
            return orgParam;
        }
    }

    /**
     * Sends a whole batch through addOrUpdate and returns the same list, so the caller can read
     * each param's success flag afterwards.
     */
    public static class SynOrgsTask implements Callable<List<OrgParam>> {

        private List<OrgParam> orgParams;

        public SynOrgsTask(List<OrgParam> orgParams) {
            this.orgParams = orgParams;
        }

        @Override
        public List<OrgParam> call() throws Exception {
            logger.info("OrgUnitServiceHelper.addOrUpdate(orgParams) begin");
            OrgUnitServiceHelper.addOrUpdate(orgParams);
            logger.info("OrgUnitServiceHelper.addOrUpdate(orgParams) end");
            return orgParams;
        }
    }
}
