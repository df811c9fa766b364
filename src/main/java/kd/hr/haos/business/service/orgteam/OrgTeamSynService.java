/*
 * Mirrors organisation and project-group master data into the history-versioned org team entity
 * (haos_adminorgteam) and its structure entity (haos_adminorgstructure). The creation and disable
 * paths build version parameters and save them together through
 * HisModelController.batchHisVersionChange. The change paths only append parameters to a list that
 * the caller submits. Team numbers get a prefix that is looked up by prefix id, mostly through a
 * map cached in HRAppCache. New-team structures rely on first-version ids held in
 * AdminOrgHisDynamicUtils.FIRST_VERSION_IDS_MAP, so buildAddNewOrgTeamHisParam must run before
 * buildAddNewOrgTeamStructHisParam, which removes that holder.
 */
package kd.hr.haos.business.service.orgteam;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.OrgTeamBasicInfoBO;
import kd.hr.haos.business.service.adminorg.struct.AdminOrgChgStructService;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.common.util.StructLongNumberUtil;
import kd.hr.haos.common.util.tree.Tree;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 项目组数据同步组织发展生效记录
 */
public class OrgTeamSynService implements ProjectGroupMDConstants {
    /**
     * Key under which the prefix-id to prefix map is stored in the HRAppCache region named by
     * APP_KEY; PAGE_HSS_NUMBERPREFIX is the entity that both prefix lookups read.
     */
    private static final String PAGE_HAOS_NUMBERPREFIX_CACHE_KEY = "haos_numberprefix";
    private static final String APP_KEY = "haos";
    private static final String PAGE_HSS_NUMBERPREFIX = "hbss_numberprefix";
    private static final String TYPE = "type";
    private static final String TEAMTYPE = "teamtype";
    private static final String ORGTYPE = "orgtype";
    private static final String NUMBER_PREFIX = "numberprefix";
    /**
     * Eagerly created shared instance returned by getInstance; the class has no instance fields,
     * so calls share only the static cache and the holders in AdminOrgHisDynamicUtils.
     */
    private static OrgTeamSynService service = new OrgTeamSynService();

    /**
     * Fixed basic info for project-group teams; setOtType copies its team type, org type and
     * classify ids onto a team.
     */
    public static final OrgTeamBasicInfoBO PRJ_ORG_TEAM_BASIC_INFO_BO =  new OrgTeamBasicInfoBO(Long.valueOf(1010L), Long.valueOf(1020L), Long.valueOf(1020L), Long.valueOf(1020L), "orgteam.id", "parentorg");


    public static OrgTeamSynService getInstance() {
        return service;
    }

    /**
     新增同步
     */
    public List<HisVersionParamBo> addNewSync(DynamicObject[] orgDynamicObjects, DynamicObject[] orgStructDynamicObjects, Long eventId, OrgTeamBasicInfoBO teamBasicInfoBO) {
        // Ids of the incoming teams; the structure builder keeps only structure rows whose key
        // field value is in this list. The team parameter is built first because that step fills
        // FIRST_VERSION_IDS from FIRST_VERSION_IDS_MAP, and the structure builder then reads and
        // removes that map.
        List<Long> newOrgIdList = Stream.of(orgDynamicObjects).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // 部门生效记录参数
        HisVersionParamBo orgTeamHisParam =
                buildAddNewOrgTeamHisParam(orgDynamicObjects, teamBasicInfoBO);
        // 保存组织项目结构生效记录参数
        HisVersionParamBo orgTeamStructHisParam =
                buildAddNewOrgTeamStructHisParam(orgStructDynamicObjects, newOrgIdList, teamBasicInfoBO);
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        // Non-atomic batch; every list built in this class uses the same setting.
        hisVersionParamListBo.setAtomicTrans(false);
        // A null or zero event id means the batch is saved without an event.
        if (null != eventId && !eventId.equals(0L)) {
            hisVersionParamListBo.setEventId(eventId);
        }
        List<HisVersionParamBo> hisVersionParamBoLis = new ArrayList<>();
        hisVersionParamBoLis.add(orgTeamHisParam);
        hisVersionParamBoLis.add(orgTeamStructHisParam);
        hisVersionParamListBo.setListHisVersionParamBo(hisVersionParamBoLis);
        // Both versions are saved in one batch call, and the same parameter objects are then
        // returned to the caller.
        HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
        return hisVersionParamBoLis;
    }

    /**
     * 生成项目组主数据同步生效记录
     * @param mainOrgTeamDynList
     * @param eventId
     * @param orgTeamBasicInfoBO
     */
    public void syncNewOrgTeam(List<DynamicObject> mainOrgTeamDynList, Long eventId, OrgTeamBasicInfoBO orgTeamBasicInfoBO) {
        // There is nothing to save for a null or empty list; later steps read the first row's
        // bsed, so they need at least one row.
        if (mainOrgTeamDynList == null || mainOrgTeamDynList.size() == 0) {
            return;
        }

        HisVersionParamListBo hisVersionParamListBos = new HisVersionParamListBo();
        if (null != eventId && !eventId.equals(0L)) {
            hisVersionParamListBos.setEventId(eventId);
        }
        hisVersionParamListBos.setAtomicTrans(false);
        List<HisVersionParamBo> hisParamBoList = new ArrayList<>(mainOrgTeamDynList.size());

        //生效记录主实体
        HisVersionParamBo orgTeamHisParam = getInstance().
                buildAddNewOrgTeamHisParam(mainOrgTeamDynList.toArray(new DynamicObject[0]), orgTeamBasicInfoBO);
        // First-version ids of the new team versions, in the order of mainOrgTeamDynList because
        // the team array is built in that order; they become the structure rows' orgteamhisid
        // values below.
        long[] dataVerIdArr = orgTeamHisParam.getFirstVersionIds();

        // idVsPidMap (team to parent) feeds the Tree ordering, needQueryPIdSet collects the
        // parents whose structures must come from the database, and curOrgTeamDynMap finds each
        // row again by id during the ordered pass.
        Map<Long, Long> idVsPidMap = new HashMap<>(mainOrgTeamDynList.size());
        Set<Long> needQueryPIdSet =  new HashSet<>(mainOrgTeamDynList.size());
        Map<Long, DynamicObject> curOrgTeamDynMap =  new HashMap<>(mainOrgTeamDynList.size());

        for(DynamicObject dyn : mainOrgTeamDynList) {
            Long pId = dyn.getLong("parent.id");
            Long id = dyn.getLong("id");
            idVsPidMap.put(id, pId);
            needQueryPIdSet.add(pId);
            curOrgTeamDynMap.put(id, dyn);
        }

        //去掉所有本次新增的项目组
        for (Long id : idVsPidMap.keySet()) {
            // Example: A with parent P and B with parent A give {P, A}; removing the batch ids
            // leaves {P}, because A's structure is built in this pass and is not in the database
            // yet.
            needQueryPIdSet.remove(id);
        }

        //查询需要的项目组父节点结构
        Map<Long, DynamicObject> structDynMap = AdminOrgHisServiceHelper.getStructDynMap("haos_adminorgstructure", "orgteam.id", needQueryPIdSet);

        //通过子结构查父结构时，必须先查父结构Id，该父结构Id可能是已存在结构，也可能是本次新增的结构，因此，需要按层级顺序处理新增结构
        Tree tree = new Tree(idVsPidMap);
        // In the example above, the order places A before B, so when B is reached A's new
        // structure is already in allStructDynMap.
        List<Long> orgTeamIdOrderList = tree.levelTraverse();
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper("haos_adminorgteam");
        Map<Long, DynamicObject> allStructDynMap = new HashMap<>(mainOrgTeamDynList.size());
        // All new structures take the bsed of the first row, so the batch is expected to share one
        // effective date.
        Date effectDate =  mainOrgTeamDynList.get(0).getDate("bsed");
        List<DynamicObject> structDynList = new ArrayList<>(16);
        // One structure id per team, consumed by index in traversal order; structVerIdArr and
        // customizedFiledValueList are filled at the same index, so the three stay aligned.
        long[] ids = ORM.create().genLongIds("haos_adminorgstructure", mainOrgTeamDynList.size());
        long[] structVerIdArr = new long[mainOrgTeamDynList.size()];
        int index = 0;
        List<Map<String, Object>> customizedFiledValueList = new ArrayList<>(16);
        HRBaseServiceHelper otClassifyHelper = new HRBaseServiceHelper("haos_otclassify");
        // A single classify reference, holding only the id from the basic info, is shared by every
        // new structure row.
        DynamicObject otClassifyDyn = otClassifyHelper.generateEmptyDynamicObject();
        otClassifyDyn.set("id", orgTeamBasicInfoBO.getOtClassify());
        for(Long orgTeamId : orgTeamIdOrderList) {
            DynamicObject curMainDyn = curOrgTeamDynMap.get(orgTeamId);
            Long newPId = curMainDyn.getLong("parent.id");
            //先取已存在的父结构，取不到再取本次新增的父结构
            DynamicObject parentDyn = structDynMap.get(newPId);
            // Each parent must resolve in one of the two maps: either a pre-existing current
            // structure or one created earlier in this pass.
            if (null == parentDyn) {
                parentDyn = allStructDynMap.get(newPId);
            }
            DynamicObject newCurStructDyn = getNewOrgTeamStructDyn(structHelper, orgTeamHelper, effectDate, orgTeamId, curMainDyn, parentDyn);

            newCurStructDyn.set("id", ids[index]);
            // orgteamhisid is first set to the team id; the actual first-version id goes into the
            // customized field value at the same index.
            newCurStructDyn.set("orgteamhisid", orgTeamId);
            newCurStructDyn.set("otclassify", otClassifyDyn);
            // Registered here so that children later in the traversal find this row as their
            // parent.
            allStructDynMap.put(orgTeamId, newCurStructDyn);
            structDynList.add(newCurStructDyn);

            //本次新增的项目组的第一版生效主体Id从缓存中取即可（缓存按 mainOrgTeamDynList 的顺序排列）
            Map<String, Object> customizedFiledValueMap = new HashMap<>(8);
            // indexOf maps the traversal position back to the row's position in the input list,
            // which is the order of dataVerIdArr. Example: if B was input first and A second, A is
            // traversed first and reads dataVerIdArr[1].
            structVerIdArr[index] = dataVerIdArr[mainOrgTeamDynList.indexOf(curMainDyn)];
            customizedFiledValueMap.put("orgteamhisid", structVerIdArr[index]);
            customizedFiledValueList.add(customizedFiledValueMap);
            index++;
        }
        // The structure parameter's first-version ids and customized values follow traversal
        // order, the same order as structDynList.
        HisVersionParamBo structHis = getHisVersionParam(structDynList.toArray(new DynamicObject[0]), "haos_adminorgstructure", false);
        // Team versions come before structure versions in the batch.
        hisParamBoList.add(orgTeamHisParam);
        hisParamBoList.add(structHis);
        structHis.setCustomizedFiledValue(customizedFiledValueList);
        structHis.setFirstVersionIds(structVerIdArr);

        hisVersionParamListBos.setListHisVersionParamBo(hisParamBoList);
        HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBos);
    }

    /**
     * Starts from a full copy of the parent structure, so any field not overridden below inherits
     * the parent's value, then sets the lineage, dates, ownership and fixed status values of a
     * first version. Example: parent long number 100!200 and structnumber 300 give 100!200!300,
     * and splitting on ! gives level 3.
     */
    private DynamicObject getNewOrgTeamStructDyn(HRBaseServiceHelper structHelper, HRBaseServiceHelper orgTeamHelper, Date effectDate,
                                                 Long orgTeamId, DynamicObject curMainDyn, DynamicObject parentDyn) {
        DynamicObject newCurStructDyn = structHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(parentDyn, newCurStructDyn);
        String dbParentLongNumber = parentDyn.getString("structlongnumber");
        String newLongNumber = dbParentLongNumber + "!" + curMainDyn.getString("structnumber");
        newCurStructDyn.set("structlongnumber", newLongNumber);
        // The new row's parent team is the parent structure's own orgteam reference.
        newCurStructDyn.set("parentorgteam", parentDyn.getDynamicObject("orgteam"));
        newCurStructDyn.set("level", newLongNumber.split("!").length);
        //组织项目生效日期与组织版本一致
        newCurStructDyn.set("bsed", effectDate);
        newCurStructDyn.set("firstbsed", effectDate);
        DynamicObject orgTeamDyn = orgTeamHelper.generateEmptyDynamicObject();
        orgTeamDyn.set("id", orgTeamId);
        newCurStructDyn.set("orgteam", orgTeamDyn);
        // Cleared so that the copy does not keep the parent's boid.
        newCurStructDyn.set("boid", null);
        newCurStructDyn.set("enable", "1");
        newCurStructDyn.set("status", "C");
        newCurStructDyn.set("initstatus", "2");
        newCurStructDyn.set("creator", RequestContext.get().getCurrUserId());
        newCurStructDyn.set("createtime", new Date());
        newCurStructDyn.set("initbatch", 0L);
        newCurStructDyn.set("initdatasource", "0");
        // Both the reference and its _id column are set to the project-team constant.
        newCurStructDyn.set("structproject", AdminOrgConstants.PROJECT_TEAM);
        newCurStructDyn.set("structproject_id", AdminOrgConstants.PROJECT_TEAM);
        newCurStructDyn.set("sourcevid", 0L);
        return newCurStructDyn;
    }

    /**
     * Wraps the rows as a save-version request for one entity; no customized field values or
     * first-version ids are set here, and callers add them when needed.
     */
    public HisVersionParamBo getHisVersionParam(DynamicObject[] hisDynArr, String entityNumber, boolean isAtomicTrans) {
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        hisVersionParamBo.setEntityNumber(entityNumber);
        hisVersionParamBo.setAtomicTrans(isAtomicTrans);
        hisVersionParamBo.setHisDyns(hisDynArr);
        return hisVersionParamBo;
    }

    /**
     * 停用数据同步
     * @param orgDynArrays
     * @param eventId
     */
    public void disableSync(DynamicObject[] orgDynArrays, Long eventId){
        // Team versions are matched by the rows' id field and structure versions by their orgteam
        // field, so the same array disables both.
        List<HisVersionParamBo> listHisVersionParamBo = new ArrayList<>();
        // 禁用项目组生效记录参数
        HisVersionParamBo orgTeamDisableHisParamBo = AdminOrgHisServiceHelper.buildDisableHisVersionParam(orgDynArrays, eventId, "haos_adminorgteam", "id");
        listHisVersionParamBo.add(orgTeamDisableHisParamBo);
        // 禁用项目组结构生效记录参数
        HisVersionParamBo orgTeamStructHisParamBo = AdminOrgHisServiceHelper.buildDisableHisVersionParam(orgDynArrays, eventId, "haos_adminorgstructure", "orgteam");
        listHisVersionParamBo.add(orgTeamStructHisParamBo);
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        if (null != eventId && !eventId.equals(0L)) {
            hisVersionParamListBo.setEventId(eventId);
        }
        hisVersionParamListBo.setListHisVersionParamBo(listHisVersionParamBo);
        hisVersionParamListBo.setAtomicTrans(false);
        HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    /**
     * 新增 第一次生效 构建行政组织项目生效记录对象
     *
     * @param dysArrays 行政组织原有版本对象
     * @return 行政组织项目生效记录
     */
    public HisVersionParamBo buildAddNewOrgTeamHisParam(DynamicObject[] dysArrays, OrgTeamBasicInfoBO orgTeamBasicInfoBO) {
        // Builds the team rows in input order; when first-version ids are present, lays them out
        // in the same order and stores them in FIRST_VERSION_IDS for the parameter builder.
        DynamicObject[] adminOrgTeamArr = new DynamicObject[dysArrays.length];
        // The prefix comes from the cached map; an unknown prefix id yields null, which string
        // concatenation writes into the number as null.
        String orgTeamNumberPrefix = getNumberByPrefixId(orgTeamBasicInfoBO.getPrefixId());
        for (int i = 0 ;i<dysArrays.length;i++){
            DynamicObject orgTeam = createAddNewOrgTeam(dysArrays[i], orgTeamBasicInfoBO, orgTeamNumberPrefix);
            adminOrgTeamArr[i] = orgTeam;
        }
        // 按adminOrgTeamArr的顺序排列FIRST_VERSION_IDS_MAP中对应的第一版生效Id
        if (AdminOrgHisDynamicUtils.FIRST_VERSION_IDS_MAP.get() != null) {
            // The map is read but not removed here, because buildAddNewOrgTeamStructHisParam still
            // needs it and removes it. Example: map {7→70, 9→90} and teams [9, 7] give [90, 70]; a
            // team with no entry keeps 0.
            Map<Long, Long> boIdToVid = AdminOrgHisDynamicUtils.FIRST_VERSION_IDS_MAP.get();
            long[] firstVersionIds = new long[adminOrgTeamArr.length];
            for (Map.Entry<Long, Long> entry : boIdToVid.entrySet()) {
                Long key = entry.getKey();
                Long value = entry.getValue();
                // The nested scan costs map size times team count, and every position whose id
                // matches is filled.
                for (int idx = 0; idx < adminOrgTeamArr.length; idx++) {
                    if (key.equals(adminOrgTeamArr[idx].getLong("id"))) {
                        firstVersionIds[idx] = value;
                    }
                }
            }
            AdminOrgHisDynamicUtils.FIRST_VERSION_IDS.set(firstVersionIds);
        }
        return AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(adminOrgTeamArr, "haos_adminorgteam", false);
    }

    /**
     * Copies every field of the source row, then overrides the ones the team entity sets
     * differently; the team keeps the source id, which is the id that the structure builders store
     * in orgteam.
     */
    public DynamicObject createAddNewOrgTeam(DynamicObject mainDyn, OrgTeamBasicInfoBO orgTeamBasicInfoBO, String numberPrefix) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        DynamicObject adminOrgTeam = serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(mainDyn, adminOrgTeam);

        adminOrgTeam.set("id", mainDyn.getLong("id"));
        //同步时编码加一个编码前缀
        adminOrgTeam.set("number", numberPrefix  + '_' + mainDyn.getString("number"));
        adminOrgTeam.set("boid", null);
        adminOrgTeam.set("teamtype",  orgTeamBasicInfoBO.getTeamType());

        adminOrgTeam.set("orgtype", orgTeamBasicInfoBO.getOrgType());

        //上级取主数据中上级字段的值
        adminOrgTeam.set("parent", mainDyn.get(orgTeamBasicInfoBO.getParentKeyField()));

        adminOrgTeam.set("otclassify", orgTeamBasicInfoBO.getOtClassify());

        adminOrgTeam.set("bsed", mainDyn.getDate("bsed"));
        adminOrgTeam.set("firstbsed", mainDyn.getDate("firstbsed"));
        adminOrgTeam.set("enable", mainDyn.getString("enable"));
        adminOrgTeam.set("status", "C");
        adminOrgTeam.set("initstatus", mainDyn.getString("initstatus"));
        adminOrgTeam.set("org", mainDyn.get("org"));
        return adminOrgTeam;
    }
    /**
     * 根据编号前缀Id 获取 组织项目编号前缀
     */
    public static String getOrgTeamNumberPrefix(Long numberPrefix) {
        // Reads the prefix without using the cache; queryOne must return a row, because its
        // numberprefix field is read directly.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HSS_NUMBERPREFIX);
        DynamicObject dynamicObject = serviceHelper.queryOne(NUMBER_PREFIX, numberPrefix);
        return dynamicObject.getString(NUMBER_PREFIX);
    }

    public HisVersionParamBo buildAddNewOrgTeamStructHisParam(DynamicObject [] dynamicObjects, List<Long> newOrgIdList, OrgTeamBasicInfoBO teamBasicInfoBO) {
        List<DynamicObject> orgTeamStructDynObjList =  new ArrayList <>();

        // The index advances only for rows that pass the filter below, so ids are handed out in
        // the order of the kept rows.
        long[] ids = ORM.create().genLongIds("haos_adminorgstructure", dynamicObjects.length);
        int index = 0;

        for(DynamicObject dynamicObject : dynamicObjects) {
            // Skips structure rows whose key field value is not among the new team ids.
            if(!newOrgIdList.contains(dynamicObject.getLong(teamBasicInfoBO.getKeyField()))) {
                continue;
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
            DynamicObject orgTeamStruct = serviceHelper.generateEmptyDynamicObject();
            // Multi-language fields listed by AdminOrgHisDynamicUtils are left out of the copy.
            HRDynamicObjectUtils.copy(dynamicObject, orgTeamStruct, AdminOrgHisDynamicUtils.getInstance().getMultiLanguageIgnoreKey());
            orgTeamStruct.set("id", ids[index++]);
            orgTeamStruct.set("boid", null);
            orgTeamStruct.set("orgteam", dynamicObject.getLong(teamBasicInfoBO.getKeyField()));
            // Without the map the value is 0; with it, the value is the first-version id looked up
            // by adminorg.id, which is null when that id has no entry.
            orgTeamStruct.set("orgteamhisid",
                    AdminOrgHisDynamicUtils.FIRST_VERSION_IDS_MAP.get() != null
                            ? AdminOrgHisDynamicUtils.FIRST_VERSION_IDS_MAP.get().
                            get(Long.valueOf(dynamicObject.getLong("adminorg.id"))) : Long.valueOf(0L));
            // The classify here is the fixed id 1010, not the basic info's classify.
            orgTeamStruct.set("otclassify", 1010L);

            DynamicObject parentOrgDyn = dynamicObject.getDynamicObject(teamBasicInfoBO.getParentKeyField());
            long parentOrgId = 0;
            // A row without a parent object keeps whatever parentorgteam the copy gave it.
            if(Objects.nonNull(parentOrgDyn)) {
                parentOrgId = parentOrgDyn.getLong("id");
                orgTeamStruct.set("parentorgteam", parentOrgId);
            }

            orgTeamStructDynObjList.add(orgTeamStruct);
        }
        //从FIRST_VERSION_IDS_MAP中取出项目组id对应的第一版生效id，放入customizedFiledValue
        List<Map<String, Object>> customizedFiledValue = null;
        if (AdminOrgHisDynamicUtils.FIRST_VERSION_IDS_MAP.get() != null) {
            // The array is aligned with orgTeamStructDynObjList; a row whose orgteam has no map
            // entry leaves a null element in the resulting list.
            Map<String, Object>[] customizedFiledValueArray = new Map[orgTeamStructDynObjList.size()];
            Map<Long, Long> boIdToId = AdminOrgHisDynamicUtils.FIRST_VERSION_IDS_MAP.get();
            for (Map.Entry<Long, Long> entry : boIdToId.entrySet()) {
                Long key = entry.getKey();
                Long value = entry.getValue();
                for (int idx = 0; idx < orgTeamStructDynObjList.size(); idx++) {
                    //orgTeamStructDynObjList的项目组id 等于 cacheData里取出的项目组id时，把生效主体的id放入customizedFiledValue
                    if (key.equals(orgTeamStructDynObjList.get(idx).getLong("orgteam"))) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("orgteamhisid", value);
                        // The row's own orgteamhisid becomes the team id, while the version id
                        // travels in the customized value at the same index, the same split that
                        // syncNewOrgTeam uses.
                        orgTeamStructDynObjList.get(idx).set("orgteamhisid", key);
                        customizedFiledValueArray[idx] = map;
                    }
                }
            }
            customizedFiledValue = Arrays.stream(customizedFiledValueArray).collect(Collectors.toList());
            // The holder is cleared here, which is why this builder must run after
            // buildAddNewOrgTeamHisParam; without the map, customizedFiledValue stays null.
            AdminOrgHisDynamicUtils.FIRST_VERSION_IDS_MAP.remove();
        }
        return AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(orgTeamStructDynObjList.toArray(new DynamicObject[0]), "haos_adminorgstructure", false, customizedFiledValue);
    }

    /**
     * Appends structure and team change parameters to the caller's list instead of saving them;
     * the rows in dynArrays are matched by id against current team and structure versions.
     */
    public void orgChgSync(DynamicObject[] dynArrays, List<HisVersionParamBo> hisVersionParamBos, String caller) {
        // adminorg maps to 1010, projectgroup to 1020 and anything else to 0; the id is then
        // resolved to a prefix by a direct query.
        Long numberPrefix = getNumberPrefix(caller);
        //部门存在下级时ids存在多个值，注意处理
        List<DynamicObject> orgTeamChgInfo = orgChgInfo(dynArrays, numberPrefix);

        List<DynamicObject> orgTeamChgParentInfo = orgChgParentInfo(dynArrays);

        if (!ObjectUtils.isEmpty(orgTeamChgParentInfo)) {
            // Structure parameters are added before team parameters, and each is added only when
            // non-empty.
            hisVersionParamBos.add(AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(orgTeamChgParentInfo.toArray(new DynamicObject[0]), "haos_adminorgstructure", false));
        }
        if (!ObjectUtils.isEmpty(orgTeamChgInfo)) {
            hisVersionParamBos.add(AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(orgTeamChgInfo.toArray(new DynamicObject[0]), "haos_adminorgteam", false));
        }
    }

    /**
     * Unlike orgChgSync, the prefix comes from prefixId, and structure changes are computed only
     * when isChgStruct is true; otherwise idVsPidMap stays empty and only team versions are
     * produced.
     */
    public void orgTeamChgSync(DynamicObject[] dynArrays, DynamicObject[] allChildDynArr, List<HisVersionParamBo> hisVersionParamBos,
                               String type, Long teamTypeID, Long orgTypeID, Long prefixId,
                               String parentFiledName, boolean isChgStruct) {
        if (ObjectUtils.isEmpty(dynArrays)) {
            return;
        }
        Map<Long, Long> idVsPidMap = new HashMap<>();

        List<Long> curOrgIdList = new ArrayList<>(16);
        // The lookup list holds each row's boid, while the rows are later matched to the loaded
        // teams by their id; the parent id is read from the field named by parentFiledName.
        Arrays.stream(dynArrays).forEach(dyn -> {
            if (isChgStruct) {
                idVsPidMap.put(dyn.getLong("id"), dyn.getLong(parentFiledName));
            }
            curOrgIdList.add(dyn.getLong("boid"));
        });

        // All structure changes use the first row's bsed.
        Date effectDate = dynArrays[0].getDate("bsed");

        List<DynamicObject> orgTeamChgInfo = null;
        if(!ObjectUtils.isEmpty(curOrgIdList)) {
            orgTeamChgInfo = getOrgTeamChgMainDyn(dynArrays, curOrgIdList, type, teamTypeID, orgTypeID, prefixId);
        }


        List<DynamicObject> orgTeamChgParentInfo = getOrgTeamParentChgStructDyn(idVsPidMap, allChildDynArr, effectDate);

        if (!ObjectUtils.isEmpty(orgTeamChgParentInfo)) {
            hisVersionParamBos.add(AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(orgTeamChgParentInfo.toArray(new DynamicObject[0]), "haos_adminorgstructure", false));
        }
        // The team list is added whenever it was built, even if it is empty, unlike the structure
        // list.
        if (orgTeamChgInfo != null) {
            hisVersionParamBos.add(AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(orgTeamChgInfo.toArray(new DynamicObject[0]), "haos_adminorgteam", false));
        }
    }

    /**
     * caller must be non-null, because equals is called on it. Example: projectgroup gives 1020.
     */
    private Long getNumberPrefix(String caller) {
        Long numberPrefix = 0L;
        if (caller.equals("adminorg")) {
            numberPrefix = 1010L;
        } else if (caller.equals("projectgroup")) {
            numberPrefix = 1020L;
        }
        return numberPrefix;
    }

    /**
     * Produces structure versions for teams whose parentorg differs from the parentorgteam of
     * their current structure. It emits a version of the old parent when that parent loses its
     * last child, a version of the new parent when it was a leaf, and versions of the moved team
     * and its whole subtree with rebuilt long numbers, parents and levels.
     */
    private List<DynamicObject> orgChgParentInfo(DynamicObject[] dynArrays) {
        //查询所有需要变更父部门的项目组
        if (dynArrays.length == 0) {
            // Empty input gives an empty list without any query.
            return Lists.newArrayListWithExpectedSize(16);
        }
        List<Long> orgIdList = Stream.of(dynArrays).map(dyn1 -> dyn1.getLong("id")).collect(Collectors.toList());

        Map<Long, DynamicObject> oldOrgStructInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(orgIdList, "haos_adminorgstructure", "orgteam");

        //查询所有项目组组织项目维度信息
        HRBaseServiceHelper orgTeamStructHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        QFilter idFilter = new QFilter("orgteam", "in", orgIdList);
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        DynamicObject[] dyns = orgTeamStructHelper.queryOriginalArray("id, parentorgteam",
                new QFilter[]{idFilter, isCurrentVersionFilter});
        //所有旧的上级项目组id
        List<Long> oldParentOrgList = Arrays.stream(dyns).map(dyn1 -> dyn1.getLong("parentorgteam")).collect(Collectors.toList());

        // The old parents of all incoming teams are loaded, whether or not those teams move.
        Map<Long, DynamicObject> oldParentOrgStructInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(oldParentOrgList, "haos_adminorgstructure", "orgteam");
        // Current structures under any old parent, used to tell whether an old parent keeps other
        // children.
        QFilter parentOrgFilter = new QFilter("parentorgteam", "in", oldParentOrgList);
        DynamicObject[] idParentIdDyns = orgTeamStructHelper.queryOriginalArray("orgteam, parentorgteam",
                new QFilter[]{parentOrgFilter, isCurrentVersionFilter});
        //获取所有旧父项目组对应的子项目组
        Map<Long, List<Long>>  parentIdMap = Maps.newHashMapWithExpectedSize(oldParentOrgList.size());
        // Builds a map from old parent id to child ids. Example: rows (A, P) and (B, P) give P→[A,
        // B].
        Arrays.stream(idParentIdDyns).forEach(dyn1 -> {
            long parentId1 = dyn1.getLong("parentorgteam");
            if (CollectionUtils.isEmpty(parentIdMap.get(parentId1))) {
                List<Long> childIdList1 = Lists.newArrayListWithExpectedSize(idParentIdDyns.length);
                childIdList1.add(dyn1.getLong("orgteam"));
                parentIdMap.put(parentId1, childIdList1);
            } else {
                List<Long> childIdList1 = parentIdMap.get(parentId1);
                childIdList1.add(dyn1.getLong("orgteam"));
                parentIdMap.put(parentId1, childIdList1);
            }
        });

        // New parent ids come from parentorg; their current structures seed
        // parentInfoStructDynMap, which later also receives every rebuilt descendant.
        List<Long> parentIdList = Stream.of(dynArrays).map(dyn1 -> HistoryEntityUtils.getDynamicObjectFieldId(dyn1, "parentorg")).collect(Collectors.toList());

        Map<Long, DynamicObject> parentInfoStructDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(parentIdList, "haos_adminorgstructure", "orgteam");

        List<DynamicObject> newStructList = Lists.newArrayListWithCapacity(16);

        for (DynamicObject dyn : dynArrays) {
            Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(dyn, "parentorg");
            Long orgId = dyn.getLong("id");
            Long oldParentId =  HistoryEntityUtils.getDynamicObjectFieldId(oldOrgStructInfoDynMap.get(orgId), "parentorgteam");
            // 父部门未变更
            if(parentId.equals(oldParentId)) {
                continue;
            }
            //父部门非当前生效版本时，parentDyn取值为空
            DynamicObject parentDyn = parentInfoStructDynMap.get(parentId);
            if(parentDyn == null) {
                continue;
            }
            //旧父部门存在时，若已无下级则置为叶子节点
            DynamicObject oldParentAdminStructDyn = oldParentOrgStructInfoDynMap.get(oldParentId);
            if (Objects.nonNull(oldParentAdminStructDyn)) {
                // The child list is shared across the loop, so moves out of the same parent
                // accumulate. Example: P→[A, B] with both moving: after A the list is [B], after B
                // it is [], and P gets a leaf version.
                List<Long> childIdList = parentIdMap.get(oldParentId);
                childIdList.remove(Long.valueOf(dyn.getLong("id")));
                if (childIdList.size() == 0) {
                    oldParentAdminStructDyn.set("isleaf", "1");
                    // The parent's new version takes the moved team's bsed; a copy of the row, not
                    // the cached row itself, goes into the result.
                    oldParentAdminStructDyn.set("bsed", dyn.getDate("bsed"));
                    //生产新的生效版本
                    DynamicObject parentStruct = orgTeamStructHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(oldParentAdminStructDyn, parentStruct);
                    newStructList.add(parentStruct);
                }
            }
            //新父部门是否有下级
            boolean isLeaf = parentDyn.getBoolean("isleaf");
            if(isLeaf) {
                parentDyn.set("isleaf", "0");
                parentDyn.set("bsed", dyn.getDate("bsed"));
                parentInfoStructDynMap.put(parentId, parentDyn);
                DynamicObject newParentDyn = orgTeamStructHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(parentDyn, newParentDyn);
                newStructList.add(newParentDyn);
            }

            //查询所有的下部门、同步父部门的信息
            String structLongNumber =  Optional.ofNullable(oldOrgStructInfoDynMap.get(orgId))
                    .map(dynamicObject -> dynamicObject.getString("structlongnumber")).orElse("");
            // The subtree is located from the team's old long number; a team with no current
            // structure has none and is skipped.
            if (StringUtils.isEmpty(structLongNumber)) {
                continue;
            }
            // The query result is expected to include the team's own row, which the orgId check
            // below re-parents onto the new parent.
            QFilter qFilter = AdminOrgChgStructService.getInstance().getLikeQFilterByStructLongNumber(structLongNumber);
            DynamicObject[] childStructDynArrays = orgTeamStructHelper.loadDynamicObjectArray(new QFilter[]{qFilter});

            // Sorting by level handles parents before children, because each rebuilt row is put
            // into parentInfoStructDynMap under its team id. Example: team T at level 2 with child
            // C at level 3: T is rebuilt under the new parent first, then C finds the rebuilt T.
            List<DynamicObject> childStructSortDynList =  Stream.of(childStructDynArrays)
                    .sorted(Comparator.comparingInt(o1 -> o1.getInt("level")))
                    .collect(Collectors.toList());

            for(DynamicObject childDyn : childStructSortDynList) {
                //其父部门可能是当前部门、也可能是当前部门下的某一个子孙
                Long adminOrgId = HistoryEntityUtils.getDynamicObjectFieldId(childDyn, "orgteam");
                Long adminOrgParentId = HistoryEntityUtils.getDynamicObjectFieldId(childDyn, "parentorgteam");
                //组织项目维度的生效日期与组织维度的保持一致
                Date effectDate = dyn.getDate("bsed");
                if (adminOrgId.equals(orgId)) {
                    adminOrgParentId = parentId;
                }
                DynamicObject newParentDyn = parentInfoStructDynMap.get(adminOrgParentId);
                // Rows whose parent has no entry, either current or rebuilt, are skipped.
                if (ObjectUtils.isEmpty(newParentDyn)) {
                    continue;
                }
                DynamicObject newDyn = new DynamicObject(childDyn.getDynamicObjectType());
                HRDynamicObjectUtils.copy(childDyn, newDyn);
                newDyn.set("parentorgteam", newParentDyn.get("orgteam"));
                // The new long number is derived by AdminOrgChgStructService from the row's old
                // long number and the new parent's long number; the level is one more than the new
                // parent's.
                newDyn.set("structlongnumber", AdminOrgChgStructService.getInstance().getStructLongNumber(childDyn.getString("structlongnumber"), newParentDyn.getString("structlongnumber")));
                newDyn.set("level", newParentDyn.getInt("level") + 1);
                newDyn.set("bsed", effectDate);
                parentInfoStructDynMap.put(adminOrgId, newDyn);
                newStructList.add(newDyn);
            }
        }
        return newStructList;
    }

    /**
     * Builds new team versions from the current ones and refreshes their business fields from the
     * incoming rows; ids with no current team version are skipped.
     */
    private List<DynamicObject> orgChgInfo(DynamicObject[] dynArrays, Long numberPrefix) {
        List<Long> orgIdList = Stream.of(dynArrays).map(dyn1 -> dyn1.getLong("id")).collect(Collectors.toList());

        Map<Long, DynamicObject> oldOrgInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(orgIdList, "haos_adminorgteam", "id");

        List<DynamicObject> orgTeamDynList = Lists.newArrayListWithCapacity(dynArrays.length);
        // The prefix is queried once for the whole array.
        String orgTeamNumberPrefix = getOrgTeamNumberPrefix(numberPrefix);
        for(DynamicObject dyn : dynArrays) {
            Long orgId = dyn.getLong("id");
            DynamicObject oldOrgDyn = oldOrgInfoDynMap.get(orgId);
            if(null != oldOrgDyn) {
                DynamicObject newDyn = new DynamicObject(oldOrgDyn.getDynamicObjectType());
                HRDynamicObjectUtils.copy(oldOrgDyn, newDyn);
                synOrgTeamBizFields(newDyn, dyn, orgTeamNumberPrefix);
                newDyn.set("bsed", dyn.getDate("bsed"));
                orgTeamDynList.add(newDyn);
            }
        }
        return orgTeamDynList;
    }

    /**
     * Overwrites only the name, the prefixed number, the two dates and org, and leaves the other
     * fields of the copied version as they were.
     */
    public void synOrgTeamBizFields(DynamicObject orgTeam, DynamicObject subOrg, String orgTeamNumberPrefix) {
        orgTeam.set("name", subOrg.get("name"));
        orgTeam.set("number", orgTeamNumberPrefix + "_" + subOrg.getString("number"));
        orgTeam.set("bsed", subOrg.get("bsed"));
        orgTeam.set("bsled", subOrg.get("bsled"));
        orgTeam.set("org", subOrg.get("org"));
    }

    /**
     * Copies an admin-org structure's placement onto a team structure, setting parentorgteam both
     * as the reference and as its _id column from parentorg.id.
     */
    public void synOrgTeamStructBizFields(DynamicObject orgTeamStruct, DynamicObject adminOrgStruct) {
        orgTeamStruct.set("parentorgteam", adminOrgStruct.get("parentorg.id"));
        orgTeamStruct.set("parentorgteam_id", adminOrgStruct.get("parentorg.id"));

        orgTeamStruct.set("structlongnumber", adminOrgStruct.get("structlongnumber"));
        orgTeamStruct.set("level", adminOrgStruct.get("level"));
        orgTeamStruct.set("isleaf", adminOrgStruct.get("isleaf"));
        orgTeamStruct.set("bsed", adminOrgStruct.get("bsed"));
        orgTeamStruct.set("bsled", adminOrgStruct.get("bsled"));
    }

    /**
     * Looks the id up as a string key; a missing or null id returns null.
     */
    public static String getNumberByPrefixId(Long prefixId) {
        Map<String, String> modelMap = initNumberPrefixCache();
        return modelMap.get(String.valueOf(prefixId));
    }

    /**
     * 初始化编号前缀缓存，key为编号前缀Id，value为编号前缀
     * @return 编号前缀缓存
     */
    public static Map<String, String> initNumberPrefixCache() {
        // The database is read only when the cache holds no map; after that, every call returns
        // the cached map.
        Map<String, String> modelMap = new HashMap<>();
        if (HRAppCache.get(APP_KEY).get(PAGE_HAOS_NUMBERPREFIX_CACHE_KEY, Map.class) == null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HSS_NUMBERPREFIX);
            // A null filter reads all prefix rows; only id and numberprefix are used.
            DynamicObject[] dynamicObject = serviceHelper.query(NUMBER_PREFIX + "," + TYPE + "," + TEAMTYPE + "," + ORGTYPE + "," + "number", null);
            for (int i = 0; i < dynamicObject.length; i++) {
                String key = dynamicObject[i].getString("id");
                // Each row needs a non-null numberprefix, because toString is called on it.
                String value = dynamicObject[i].get(NUMBER_PREFIX).toString();
                modelMap.put(key, value);
            }
            HRAppCache.get(APP_KEY).put(PAGE_HAOS_NUMBERPREFIX_CACHE_KEY, modelMap);
        }
        // The result is read back from the cache, so callers get the cached map rather than the
        // local one built above.
        modelMap = (Map<String, String>) HRAppCache.get(APP_KEY).get(PAGE_HAOS_NUMBERPREFIX_CACHE_KEY, Map.class);
        return modelMap;
    }


    /**
     * Works like orgChgInfo, but the prefix comes from the cached map by prefixId, and index is
     * also copied from the incoming row.
     */
    private List<DynamicObject> getOrgTeamChgMainDyn(DynamicObject [] dynArrays, List<Long> curOrgIdList, String type, Long teamTypeID, Long orgTypeID, Long prefixId) {

        List<DynamicObject> orgTeamDynList = Lists.newArrayListWithCapacity(16);
        if (ObjectUtils.isEmpty(dynArrays)) {
            return orgTeamDynList;
        }
        // 查询所有的组织项目信息
        Map<Long, DynamicObject> oldOrgInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(curOrgIdList, "haos_adminorgteam", "id");

        String orgTeamNumberPrefix = getNumberByPrefixId(prefixId);

        for(DynamicObject dyn : dynArrays) {
            Long orgId = dyn.getLong("id");
            DynamicObject oldOrgDyn = oldOrgInfoDynMap.get(orgId);
            if(null != oldOrgDyn) {
                DynamicObject newDyn = new DynamicObject(oldOrgDyn.getDynamicObjectType());
                HRDynamicObjectUtils.copy(oldOrgDyn, newDyn);

                newDyn.set("name", dyn.get("name"));
                newDyn.set("number", orgTeamNumberPrefix + '_' + dyn.getString("number"));
                newDyn.set("bsed", dyn.get("bsed"));
                newDyn.set("bsled", dyn.get("bsled"));
                newDyn.set("index", dyn.get("index"));
                orgTeamDynList.add(newDyn);
            }
        }
        return orgTeamDynList;
    }

    /**
     * Computes re-parented structure versions for the teams in idVsPidMap and for the descendants
     * in allChildDynArr.
     */
    private List<DynamicObject> getOrgTeamParentChgStructDyn(Map<Long, Long> idVsPidMap, DynamicObject[] allChildDynArr, Date effectDate) {
        List<DynamicObject> retList = new ArrayList<>(16);
        if (ObjectUtils.isEmpty(idVsPidMap)) {
            return retList;
        }
        Set<Long> orgTeamIdSet = idVsPidMap.keySet();
        // allIdSet covers the moved teams and their new parents; retainIdSet holds the new parents
        // that are themselves moving in this batch.
        Set<Long> pidSet = new HashSet<>(idVsPidMap.values());

        Set<Long> allIdSet = new HashSet<>();
        Set<Long> retainIdSet = new HashSet<>();
        allIdSet.addAll(pidSet);
        allIdSet.addAll(orgTeamIdSet);

        retainIdSet.addAll(pidSet);
        retainIdSet.retainAll(orgTeamIdSet);
        //已有有效组织项目结构
        DynamicObject[] allDynArr = getCurOrgTeamStructDynArr(allIdSet);
        // Nothing is returned if none of these ids has a current structure.
        if (ObjectUtils.isEmpty(allDynArr)) {
            return retList;
        }
        Map<Long, DynamicObject> curOrgTeamDynMap = new HashMap<>(orgTeamIdSet.size());
        //全部新的父结构
        Map<Long, DynamicObject> dbParentDynMap = new HashMap<>(orgTeamIdSet.size());
        // A moved team that is also a new parent is put into both maps as the same object.
        // getNewParentStructDyn rewrites that object's long number in place, so its children,
        // handled later in level order, build on the updated value. Example: A moves under P (1!5)
        // and becomes 1!5!7; B, moving under A, then gets 1!5!7!9.
        Arrays.stream(allDynArr).forEach(dyn -> {
            Long orgTeamId = dyn.getLong("orgteam.id");
            if (orgTeamIdSet.contains(orgTeamId)) {
                curOrgTeamDynMap.put(orgTeamId, dyn);
            }
            //当前父部门id与当前项目组Id有交集
            if (retainIdSet.contains(orgTeamId) || pidSet.contains(orgTeamId)) {
                dbParentDynMap.put(orgTeamId, dyn);
            }
        });

        Map<Long, List<DynamicObject>> subStructDynInfoMap = null;
        Map<Long, DynamicObject> allChildDynMap = null;
        if (!ObjectUtils.isEmpty(allChildDynArr)) {
             // Collectors.toMap throws on a duplicate key, so allChildDynArr must hold one row per
             // team.
             allChildDynMap = Arrays.stream(allChildDynArr).collect(Collectors.toMap(dyn->dyn.getLong("orgteam.id"), dyn->dyn));
            subStructDynInfoMap = getSubStructDynInfoMap(curOrgTeamDynMap, allChildDynArr);
        }
        assembleOrgTeamParentChgList(idVsPidMap, effectDate, retList, curOrgTeamDynMap, dbParentDynMap, allChildDynMap, subStructDynInfoMap);
        return retList;
    }

    /**
     * Current structure versions of the given team ids, loaded as full objects so that callers can
     * copy and edit them.
     */
    public DynamicObject[] getCurOrgTeamStructDynArr(Set<Long> allIdSet) {
        HRBaseServiceHelper orgTeamStructHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        QFilter filter = new QFilter("orgteam", "in", allIdSet);
        filter.and("iscurrentversion", "=", "1");
        DynamicObject[] allDynArr = orgTeamStructHelper.loadDynamicObjectArray(new QFilter[]{filter});
        return allDynArr;
    }

    /**
     * Walks the moved teams parents-first and, after each one, rebuilds its descendants from
     * subStructDynInfoMap.
     */
    private void assembleOrgTeamParentChgList(Map<Long, Long> idVsPidMap, Date effectDate, List<DynamicObject> retList, Map<Long, DynamicObject> curOrgTeamDynMap, Map<Long, DynamicObject> dbParentDynMap, Map<Long, DynamicObject> allChildDynMap, Map<Long, List<DynamicObject>> subStructDynInfoMap) {
        Tree tree = new Tree(idVsPidMap);
        List<Long> orgTeamIdOrderList = tree.levelTraverse();
        for (Long orgTeamId : orgTeamIdOrderList) {
            DynamicObject curDyn = curOrgTeamDynMap.get(orgTeamId);
            Long pId = idVsPidMap.get(orgTeamId);
            DynamicObject dbParentDyn = dbParentDynMap.get(pId);
            DynamicObject newParentDyn;
            // An existing parent structure is used first; otherwise the parent must be another
            // moved team.
            if (dbParentDyn != null) {
                newParentDyn = dbParentDyn;
            } else {
                newParentDyn = curOrgTeamDynMap.get(pId);
            }
            //获取变更后的新的父级组织项目信息
            DynamicObject newDyn = getNewParentStructDyn(curDyn, newParentDyn, effectDate);

            retList.add(newDyn);

            // allChildDynMap and subStructDynInfoMap are built together, so allChildDynMap is
            // present once these checks pass.
            if(ObjectUtils.isEmpty(subStructDynInfoMap)) {
                continue;
            }
            List<DynamicObject> subDynList = subStructDynInfoMap.get(orgTeamId);
            if(ObjectUtils.isEmpty(subDynList)) {
                continue;
            }
            for (DynamicObject subDyn : subDynList) {
                Long orgTeamParentId = subDyn.getLong("parentorgteam.id");
                // A descendant's parent is looked up among the moved teams first, then among the
                // descendants. Both maps hold the objects that getNewParentStructDyn updates in
                // place, so descendants must come parents-first, as the long-number-length order
                // of getCurSubAndSortByLongNumber provides.
                DynamicObject subParentDyn = curOrgTeamDynMap.get(orgTeamParentId);
                DynamicObject subParent;
                if (subParentDyn == null) {
                    subParent = allChildDynMap.get(orgTeamParentId);
                } else {
                    subParent = subParentDyn;
                }
                if (subParent == null) {
                    continue;
                }
                retList.add(getNewParentStructDyn(subDyn, subParent, effectDate));
            }
        }
    }

    /**
     * Loads the current descendants of the moved teams, ordered by long-number length so that each
     * ancestor, whose long number is a strict prefix of its descendants', comes first. Example:
     * 1!5 (3 characters) comes before 1!5!7 (5).
     */
    public DynamicObject[] getCurSubAndSortByLongNumber(Set<Long> orgTeamIdSet, Set<Long> pidSet, DynamicObject[] allDynArr) {
        HRBaseServiceHelper orgTeamStructHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        Map<Long, DynamicObject> allOrgStructDynMap = new HashMap<>(16);
        List<String> chgOrgTeamLongNumberList = new ArrayList<>(16);
        List<String> newParentOrgTeamLongNumberList = new ArrayList<>(16);
        Arrays.stream(allDynArr).forEach(dyn -> {
            Long orgTeamId = dyn.getLong("orgteam.id");
            allOrgStructDynMap.put(orgTeamId, dyn);
            String longNumber1 = dyn.getString("structlongnumber");
            if (orgTeamIdSet.contains(orgTeamId)) {
                chgOrgTeamLongNumberList.add(longNumber1);
            }
            if (pidSet.contains(orgTeamId)) {
                newParentOrgTeamLongNumberList.add(longNumber1);
            }
        });

        // The like filters append !, so they match only rows below each long number and neither
        // the row itself nor rows whose number merely starts with the same characters.
        List<String> prefixStructLongNumberList = StructLongNumberUtil.getPrefixStructLongNumber(chgOrgTeamLongNumberList);
        QFilter qFilter = null;
        for (String longNumber : prefixStructLongNumberList) {
            if (qFilter == null) {
                qFilter = new QFilter("structlongnumber", "like", longNumber + "!%");
            } else {
                qFilter.or(new QFilter("structlongnumber", "like", longNumber + "!%"));
            }
        }
        if (qFilter != null) {
            qFilter.and("iscurrentversion", "=", "1");
        }

        DynamicObject[] allChildDynArr = orgTeamStructHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        if (!ObjectUtils.isEmpty(allChildDynArr)) {
            allChildDynArr = Arrays.stream(allChildDynArr).sorted(Comparator.comparing(o -> o.getString("structlongnumber").length())).toArray(DynamicObject[]::new);
        }
        return allChildDynArr;
    }

    /**
     * Assigns each row to the first moved team, in map iteration order, whose long number the row
     * starts with; the index set keeps a row from being assigned to more than one team.
     */
    public Map<Long, List<DynamicObject>> getSubStructDynInfoMap(Map<Long, DynamicObject> curOrgTeamStructDynMap, DynamicObject[] allCurAndChildDynArr) {

        Map<Long, List<DynamicObject>> subDynInfoListMap = new HashMap<>(16);

        Set<Integer> flag = new HashSet<>(16);

        for (Map.Entry<Long, DynamicObject> map : curOrgTeamStructDynMap.entrySet()) {
            Long key = map.getKey();
            DynamicObject curDyn = map.getValue();
            String curOrgTeamLongNumber = curDyn.getString("structlongnumber");
            for (int i = 0; i < allCurAndChildDynArr.length; i++) {
                if (!flag.contains(i)) {
                    DynamicObject dyn = allCurAndChildDynArr[i];
                    String longNumber = dyn.getString("structlongnumber");
                    if (longNumber.startsWith(curOrgTeamLongNumber)) {
                        flag.add(i);
                        List<DynamicObject> subList = subDynInfoListMap.computeIfAbsent(key, k -> new ArrayList<>());
                        subList.add(dyn);
                    }
                }
            }
        }
        return subDynInfoListMap;
    }

    /**
     * 对项目组主数据分类，团队类组，项目分类进行填值
     * @param newOt
     */
    public void setOtType(DynamicObject newOt) {
        // The reference and its _id column get the same fixed id, for each of the three fields.
        newOt.set("teamtype",  PRJ_ORG_TEAM_BASIC_INFO_BO.getTeamType());
        newOt.set("teamtype_id", PRJ_ORG_TEAM_BASIC_INFO_BO.getTeamType());

        newOt.set("orgtype", PRJ_ORG_TEAM_BASIC_INFO_BO.getOrgType());
        newOt.set("orgtype_id", PRJ_ORG_TEAM_BASIC_INFO_BO.getOrgType());

        newOt.set("otclassify", PRJ_ORG_TEAM_BASIC_INFO_BO.getOtClassify());
        newOt.set("otclassify_id", PRJ_ORG_TEAM_BASIC_INFO_BO.getOtClassify());
    }


    /**
     * Copies the structure, then replaces its ancestry with the parent's by appending the last
     * segment of the current long number to the parent's long number. Example: parent 1!5 and
     * current 1!3!7 give 1!5!7 at level 3; a long number without ! is used whole.
     */
    private DynamicObject getNewParentStructDyn(DynamicObject curDyn, DynamicObject parentDyn, Date effectDate) {
        DynamicObject newDyn = new DynamicObject(curDyn.getDynamicObjectType());
        HRDynamicObjectUtils.copy(curDyn, newDyn);
        String dbParentLongNumber = parentDyn.getString("structlongnumber");
        String curOrgTeamStructLongNumber = curDyn.getString("structlongnumber");
        String newLongNumber = dbParentLongNumber + "!" + curOrgTeamStructLongNumber.substring(curOrgTeamStructLongNumber.lastIndexOf("!")+1);

        // The source row is updated too, so later rows that use it as their parent build on the
        // new long number.
        curDyn.set("structlongnumber", newLongNumber);
        newDyn.set("structlongnumber", newLongNumber);
        newDyn.set("parentorgteam", parentDyn.getDynamicObject("orgteam"));
        newDyn.set("level", newLongNumber.split("!").length);
        //需要使用项目组新的生效日期
        newDyn.set("bsed", effectDate);
        return newDyn;
    }
}
