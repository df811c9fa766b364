package kd.hr.haos.business.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgParam;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.business.servicehelper.model.upgrade.InitDataHolder;
import kd.hr.haos.business.servicehelper.model.upgrade.InitHisData;
import kd.hr.haos.business.servicehelper.model.upgrade.InitTreeNode;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgInitServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(AdminOrgInitServiceHelper.class);

    //失效历史版本参数
    public static ThreadLocal<List<HisVersionParamBo>> INVALID_HIS_DATA =ThreadLocal.withInitial(()->new ArrayList<>());

    /**
     * Returns only the source-id map of toAdminOrgDynamicObjectWithParent and drops the loaded
     * parent history. With an empty list on either side, the map is empty.
     */
    public static Map<Long, DynamicObject> toAdminOrgDynamicObject(List<DynamicObject> initAdminOrg, List<Map<String, Object>> initOrg, Long initBatch) {
        return toAdminOrgDynamicObjectWithParent(initAdminOrg, initOrg, initBatch).getInitKeyAdminOrgMap();
    }

    /**
     * Matches each source row to its admin-org object by number, resolves its parent and org type,
     * and defaults its dates and status. Each map in initOrg must carry non-null id, number and
     * adminorgtype values, and id must parse as a long. Rows whose number has no object in
     * initAdminOrg are left out, so the returned map can be smaller than initOrg. The history in
     * the holder covers only parents already saved, keyed by their boid.
     */
    public static InitDataHolder toAdminOrgDynamicObjectWithParent(List<DynamicObject> initAdminOrg, List<Map<String, Object>> initOrg, Long initBatch) {
        // 原组织id 对应 haos_adminorgdetail 组织
        Map<Long, DynamicObject> initKeyAdminOrgMap = new HashMap<>();
        // Callers get a null InitHisData here, so anything that reads its history maps must check
        // the holder first.
        if (CollectionUtils.isEmpty(initAdminOrg) || CollectionUtils.isEmpty(initOrg)) {
            return new InitDataHolder(null, initKeyAdminOrgMap);
        }
        Map<String, DynamicObject>  numberOrgMap = new HashMap<>();
        // 原组织number 对应 父组织number
        Map<String, String> numberParentNumberMap = new HashMap<>();
        // 原组织id 对应 原组织number
        Map<Long, String> idNumberMap = new HashMap<>();
        Set<String> adminorgtypeNames = new HashSet<>();
        // One pass builds three views of the source rows. A repeated number overwrites the earlier
        // parent link, and only rows with a non-null parentorg contribute a parent number.
        initOrg.forEach(map -> {
            idNumberMap.put(Long.parseLong(map.get("id")
                    .toString()), map.get("number")
                    .toString());
            if (map.get("parentorg") != null) {
                numberParentNumberMap.put(map.get("number")
                        .toString(), map.get("parentorg")
                        .toString());
            }
            adminorgtypeNames.add(map.get("adminorgtype")
                  .toString());

        });
        // If two objects share a number, the later one wins and the earlier one is never returned.
        initAdminOrg.forEach(dy -> {
            numberOrgMap.put(dy.getString("number"), dy);
        });
        // 标准组织类型名称 对应 标准组织类型动态对象
        Map<String, DynamicObject> adminorgTypeMap = getAdminorgTypes(adminorgtypeNames);
        //已保存的父组织
        Map<String, DynamicObject> parentNumberParentOrgMap = getParentOrgs(numberParentNumberMap.values());
        //已保存的父组织boid
        Set<Long> parentOrgBoIds = new HashSet<>();
        // The four history queries are keyed by these boids, so a parent found only in the batch
        // or in the middle table contributes no history.
        parentNumberParentOrgMap.values().forEach(dyn ->{
            parentOrgBoIds.add(dyn.getLong("boid"));
        });
        //已保存的父组织的历史
        Map<Long, List<DynamicObject>> orgHisDyn = getOrgHisDyn(parentOrgBoIds);
        //已保存的父组织结构的历史
        Map<Long, List<DynamicObject>> orgHisStruct = getOrgHisStruct(parentOrgBoIds);
        //已保存的父组织sortcode的历史
        Map<Long, List<DynamicObject>> orgHisSortCode = getOrgHisSortCode(parentOrgBoIds);
        //已保存的父组织团队结构的历史
        Map<Long, List<DynamicObject>> orgHisOrgTeamStruct = getOrgHisOrgTeamStruct(parentOrgBoIds);


        //父组织在初始化提交的组织或者已保存的组织，否则在初始化中间表查询
        Map<String, DynamicObject> numberInitMidTableParentOrgMap = getInitMidTableParentOrg(numberParentNumberMap.values(), numberOrgMap.keySet(),parentNumberParentOrgMap.keySet(), initBatch);
        // Iterates by source id, so the result is keyed by the source system's id rather than by
        // the object's own id.
        idNumberMap.forEach((id, number) -> {
            DynamicObject dynamicObject = numberOrgMap.get(number);
            if (dynamicObject != null) {
                // 父组织
                String parentNumber = numberParentNumberMap.get(number);
                if (!StringUtils.isEmpty(parentNumber)) {
                    //先从上面查询出来的已保存的组织里面查询父组织
                    DynamicObject parentOrg = parentNumberParentOrgMap.get(parentNumber);
                    // A saved parent takes precedence over a batch row with the same number.
                    // Otherwise the batch row is used, then the middle-table row. For example,
                    // parent number P7 that is neither saved nor in this batch resolves through
                    // the middle table, and if the middle table also lacks it, parentorg is set to
                    // null.
                    if(parentOrg != null){
                        dynamicObject.set("parentorg",parentNumberParentOrgMap.get(parentNumber));
                    }else {
                        dynamicObject.set("parentorg", numberOrgMap.getOrDefault(parentNumber,numberInitMidTableParentOrgMap.get(parentNumber)));
                    }
                }
                // 标准组织类型
                String adminorgtypeName = dynamicObject.getString("adminorgtype.name");
                // The type is matched by name against enabled types only. When no enabled type has
                // that name, the object keeps whatever adminorgtype it already had.
                DynamicObject adminorgtype = adminorgTypeMap.get(adminorgtypeName);
                if (adminorgtype != null) {
                    dynamicObject.set("adminorgtype", adminorgtype);
                }
                // 设置生效日期起始
                dynamicObject.set("bsed", dynamicObject.get("establishmentdate"));
                // firstbsed, like bsed, is taken from establishmentdate, so the first version of a
                // new org starts on its founding day. A null establishmentdate leaves both null.
                dynamicObject.set("firstbsed", dynamicObject.get("establishmentdate"));
                dynamicObject.set("datastatus", "1");

                // Keyed by source id; if two source rows share a number, both keys point at the
                // same object.
                initKeyAdminOrgMap.put(id, dynamicObject);
            }
        });
        // The history maps are returned next to the objects so the replay path can build versions
        // under saved parents without querying again.
        return new InitDataHolder(new InitHisData(orgHisDyn, orgHisStruct, orgHisSortCode, orgHisOrgTeamStruct), initKeyAdminOrgMap);
    }

    /**
     * Loads from the init middle table of the given batch those parents that are neither in the
     * current batch nor already saved, through the hric IInitMidTableService. The rows it returns
     * get the same bsed, firstbsed and datastatus defaults as batch rows.
     */
    private static Map<String, DynamicObject> getInitMidTableParentOrg(Collection<String> parentNumbers, Collection<String> currentOrgNumbers, Collection<String> orgNumbers, Long initBatch) {
        Map<String, DynamicObject> numberInitMidTableParentOrgMap = Maps.newHashMap();
        if(CollectionUtils.isEmpty(parentNumbers)){
            return numberInitMidTableParentOrgMap;
        }
        //排除待保存组织和已保存组织
        List<String> newParentNumbers = new ArrayList<>(parentNumbers);
        // Removing batch and saved numbers first keeps the remote call small. When nothing is
        // left, the call is skipped and an empty map is returned.
        newParentNumbers.removeAll(currentOrgNumbers);
        newParentNumbers.removeAll(orgNumbers);
        if(CollectionUtils.isEmpty(newParentNumbers)){
            return numberInitMidTableParentOrgMap;
        }

        Map<String, List<String>> paramMap = Maps.newHashMap();
        paramMap.put("number", newParentNumbers);
        // The service is expected to answer with a map whose data entry is a list of DynamicObject
        // matching the number condition.
        Map<String, Object> InitMidTableParentOrg = (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp",
                "hric", "IInitMidTableService", "getBizDOBySpecifyConditions", new Object[]{initBatch, paramMap});
        List<DynamicObject> dynamicObjects = (List<DynamicObject>) InitMidTableParentOrg.get("data");
        if(CollectionUtils.isEmpty(dynamicObjects)){
            return numberInitMidTableParentOrgMap;
        }

        // peek mutates each row before it is collected. Collectors.toMap throws
        // IllegalStateException if the service returns two rows with the same number.
        return dynamicObjects.stream().peek(dynamicObject -> {
            //设置默认生效日期
            dynamicObject.set("bsed", dynamicObject.get("establishmentdate"));
            dynamicObject.set("firstbsed", dynamicObject.get("establishmentdate"));
            dynamicObject.set("datastatus", "1");
        }).collect(Collectors.toMap(dy -> dy.getString("number"), dt -> dt));

    }

    /**
     * Maps permission org ids to org numbers through enabled bos_org_structure rows of view number
     * 21. An empty id list returns an empty list without querying, and ids with no matching row
     * are simply absent.
     */
    public static List<String> getPermOrgNumber(List<Long> permOrgIds) {
        List<String> orgNumbers = new ArrayList<>();
        if (CollectionUtils.isEmpty(permOrgIds)) {
            return orgNumbers;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
        // The three filters are combined, so a row must match the view, the enable flag and the id
        // at once.
        QFilter viewFilter = new QFilter("view.number", "=", "21");
        QFilter idFilter = new QFilter("org.id", "in", permOrgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] orgStructures = helper.query("org.number", new QFilter[]{viewFilter, enableFilter, idFilter});
        if (!ArrayUtils.isEmpty(orgStructures)) {
            Stream.of(orgStructures).forEach(dy -> {
                orgNumbers.add(dy.getString("org.number"));
            });
        }
        return orgNumbers;
    }

    /**
     * 获取父组织动态对象
     *
     * @param parentNumbers
     * @return
     */
    private static Map<String, DynamicObject> getParentOrgs(Collection<String> parentNumbers) {
        if (CollectionUtils.isEmpty(parentNumbers)) {
            return new HashMap<>();
        }
        HRBaseServiceHelper adminorgServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Only current versions whose datastatus is INVALIDED or EFFECTING are loaded. toMap
        // throws IllegalStateException if two such rows share a number.
        DynamicObject[] adminorgs = adminorgServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", parentNumbers),
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("datastatus", "in", new String[]{EnumHisDataVersionStatus.INVALIDED.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus()})});
        return Stream.of(adminorgs).collect(Collectors.toMap(dy -> dy.getString("number"), dt -> dt));
    }

    /**
     * Loads the non-current admin-org versions of saved parents, grouped by boid. A boid becomes a
     * key only when it has at least one such version. That key set later decides both the index
     * rule in setIndex and which parents seed the tree in getAllVersionList.
     */
    private static Map<Long, List<DynamicObject>> getOrgHisDyn(Collection<Long> orgBoIds) {
        if (CollectionUtils.isEmpty(orgBoIds)) {
            return new HashMap<>();
        }
        HRBaseServiceHelper adminorgServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] adminorgs = adminorgServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", orgBoIds),
                new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "in", new String[]{EnumHisDataVersionStatus.INVALIDED.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus()})});
        return Arrays.stream(adminorgs).collect(Collectors.groupingBy(dyn -> dyn.getLong("boid")));
    }
    /**
     * Applies the same version filter as getOrgHisDyn to the structure entity, grouped by
     * adminorg.id so the keys line up with the boids of getOrgHisDyn.
     */
    private static Map<Long, List<DynamicObject>> getOrgHisStruct(Collection<Long> orgBoIds) {
        if (CollectionUtils.isEmpty(orgBoIds)) {
            return new HashMap<>();
        }
        HRBaseServiceHelper adminorgServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObject[] adminorgs = adminorgServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg", "in", orgBoIds),
                StructProjectConstants.ORG_STRUCT_FILTER.get(),
                new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "in", new String[]{EnumHisDataVersionStatus.INVALIDED.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus()})});
        return Arrays.stream(adminorgs).collect(Collectors.groupingBy(dyn -> dyn.getLong("adminorg.id")));
    }
    /**
     * Loads the non-current sort-code versions of the saved parents, grouped by adminorg.id so
     * they share keys with the other history maps.
     */
    private static Map<Long, List<DynamicObject>> getOrgHisSortCode(Collection<Long> orgBoIds) {
        if (CollectionUtils.isEmpty(orgBoIds)) {
            return new HashMap<>();
        }
        HRBaseServiceHelper adminorgServiceHelper = new HRBaseServiceHelper("haos_orgsortcode");
        DynamicObject[] adminorgs = adminorgServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg.id", "in", orgBoIds),
                new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "in", new String[]{EnumHisDataVersionStatus.INVALIDED.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus()})});
        return Arrays.stream(adminorgs).collect(Collectors.groupingBy(dyn -> dyn.getLong("adminorg.id")));
    }

    /**
     * Loads the non-current org-team structure versions, matching orgteam.id against the admin-org
     * boids and grouping them the same way.
     */
    private static Map<Long, List<DynamicObject>> getOrgHisOrgTeamStruct(Collection<Long> orgBoIds) {
        if (CollectionUtils.isEmpty(orgBoIds)) {
            return new HashMap<>();
        }
        HRBaseServiceHelper adminorgServiceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        DynamicObject[] adminorgs = adminorgServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("orgteam.id", "in", orgBoIds),
                StructProjectConstants.ORG_STRUCTURE_FILTER.get(),
                new QFilter("iscurrentversion", "=", "0"),
                StructProjectConstants.ORG_STRUCT_FILTER.get(),
                new QFilter("datastatus", "in", new String[]{EnumHisDataVersionStatus.INVALIDED.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus()})});
        return Arrays.stream(adminorgs).collect(Collectors.groupingBy(dyn -> dyn.getLong("orgteam.id")));
    }

    /**
     * Loads current admin-org versions by struct number and keys them by org number. There is no
     * empty guard here, so the caller's struct-number set goes straight into the filter.
     */
    private static Map<String, DynamicObject> getOrgInfoByStructNumber(Collection<String> structNumbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] adminorgs = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("structnumber", "in", structNumbers),
                new QFilter("iscurrentversion", "=", "1")});
        return Stream.of(adminorgs).collect(Collectors.toMap(dy -> dy.getString("number"), dt -> dt));
    }

    /**
     * 获取标准组织类型动态对象
     *
     * @param adminorgTypeNames
     * @return
     */
    private static Map<String, DynamicObject> getAdminorgTypes(Set<String> adminorgTypeNames) {
        if (CollectionUtils.isEmpty(adminorgTypeNames)) {
            return new HashMap<>();
        }
        HRBaseServiceHelper adminorgTypeServiceHelper = new HRBaseServiceHelper("haos_adminorgtype");
        DynamicObject[] adminorgTypes = adminorgTypeServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("name", "in", adminorgTypeNames),
                new QFilter("enable", "=", "1")});
        // Several enabled types with the same name collapse to the first one returned, so a name
        // always resolves to a single type.
        return Stream.of(adminorgTypes).collect(Collectors.toMap(dy -> dy.getString("name"), dt -> dt, (d1, d2) -> d1));
    }

    /**
     * 给原组织设置默认值
     *
     * @param entityDycList
     * @param initbatch
     */
    public static void setInitDefaultValue(DynamicObject[] entityDycList, long initbatch) {
        // Stamps every object of the array, which must not be null. The batch number links each
        // object to the init batch it came from.
        Stream.of(entityDycList).forEach(dy -> {
            dy.set("initdatasource", "1");
            dy.set("initbatch", initbatch);
            dy.set("initstatus", "0");
        });
    }

    /**
     * 根据组织数据获取参数
     * @param dynamicObjects
     * @return
     */
    public static List<OrgParam> assembleOrgParamByAdminOrg(DynamicObject[] dynamicObjects) {
        // Builds one platform OrgParam per admin org, reusing the admin-org id as both the id and
        // the custom org id.
        List<OrgParam> paramList = new ArrayList<>(4);
        for (DynamicObject adminOrgDynObj : dynamicObjects) {
            long id = adminOrgDynObj.getLong("id");
            // The platform root is skipped, so the result has one entry fewer than the input when
            // the root is present.
            if (id != PlatformRootUtils.getLongRootIdOfPlatform()) {
                String adminOrgName = adminOrgDynObj.getString("name");
                String adminOrgNumber = adminOrgDynObj.getString("number");
                DynamicObject adminOrgParentDynObj = (DynamicObject) adminOrgDynObj.get("parentorg");
                // A missing parent leaves parentId at 0.
                long parentId = 0L;
                if (adminOrgParentDynObj != null) {
                    parentId = adminOrgParentDynObj.getLong("id");
                }
                OrgParam orgParam = new OrgParam();
                orgParam.setId(id);
                orgParam.setCustomOrgId(id);
                orgParam.setName(adminOrgName);
                orgParam.setNumber(adminOrgNumber);
                orgParam.setParentId(parentId);
                orgParam.setDuty("01");
                orgParam.setYzjSync(true);
                orgParam.setDescription(adminOrgDynObj.getString("description"));
                paramList.add(orgParam);
            }
        }
        return paramList;
    }

    /**
     * Gives every org in the array an entry keyed by its id. Orgs without a parent get an empty
     * list; others get exactly one relation of type 1010 to the parent, with index 0.
     */
    public static Map<Long, List<TeamCoopRelBO>> getCurBatchOrgCoopRelBOMap(DynamicObject[] dysArrays) {
        Map<Long, List<TeamCoopRelBO>> orgCoopRelBOMap = new HashMap<>(dysArrays.length);
        for (DynamicObject dynamicObject : dysArrays) {
            long orgTeamId = dynamicObject.getLong("id");
            List<TeamCoopRelBO> coopRelBOList = new ArrayList<>(4);
            DynamicObject parentOrg = dynamicObject.getDynamicObject("parentorg");
            // The presence of the parent object, not a non-zero id, decides whether a relation is
            // created.
            if (Objects.nonNull(parentOrg)) {
                TeamCoopRelBO teamCoopRelBO = new TeamCoopRelBO(orgTeamId, 1010L, parentOrg.getLong("id"), 0);
                // An empty enable value on the org defaults the relation to 1.
                teamCoopRelBO.setEnable(!HRObjectUtils.isEmpty(dynamicObject.get("enable")) ? dynamicObject.getString("enable") : "1");
                //构造并设置生效日期 如果组织创建日期比父组织早，那么设置生效日期为父组织的创建日期
                setEstablishmentDateForTeamCoopRel(dynamicObject, teamCoopRelBO);
                coopRelBOList.add(teamCoopRelBO);
            }
            orgCoopRelBOMap.put(orgTeamId, coopRelBOList);
        }
        return orgCoopRelBOMap;
    }

    /**
     * Turns one relation BO into a new haos_orgteamcooprel object with status C and initstatus 2,
     * and appends it to the given list.
     */
    private static void constructAndAddNewCoopRelDyn(List<DynamicObject> orgTeamCoopRelList, TeamCoopRelBO teamCoopRelBO) {
        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_orgteamcooprel"));
        // genLongId is called once per relation, so each relation costs one id request.
        long id = ORM.create().genLongId("haos_orgteamcooprel");
        dyn.set("id", id);
        dyn.set("enable", teamCoopRelBO.getEnable());
        dyn.set("status", "C");
        dyn.set("bsed", teamCoopRelBO.getEffDate());
        dyn.set("org", teamCoopRelBO.getOrgTeamId());
        dyn.set("coopreltype", teamCoopRelBO.getCoopTypeId());
        dyn.set("cooporgteam", teamCoopRelBO.getCoopTeamId());
        dyn.set("index", teamCoopRelBO.getIndex());
        dyn.set("initstatus", "2");
        orgTeamCoopRelList.add(dyn);
    }

    /**
     * 设置生效日期
     * 如果组织创建日期比父组织早，那么设置生效日期为父组织的创建日期
     * @param dynamicObject 当前组织团队实体
     * @param teamCoopRelBO
     */
    private static void setEstablishmentDateForTeamCoopRel(DynamicObject dynamicObject, TeamCoopRelBO teamCoopRelBO) {
        // Example: an org founded 2020-01-01 under a parent founded 2021-06-01 gets 2021-06-01, so
        // the relation never starts before its parent exists. If either date is null, the org's
        // own date is used, and that date may itself be null.
        Date establishmentdate = dynamicObject.getDate("establishmentdate");
        Date parentDate = dynamicObject.getDate("parentorg.establishmentdate");
        if (establishmentdate!=null && parentDate!=null
                && HRDateTimeUtils.dayBefore(establishmentdate, parentDate)) {
            teamCoopRelBO.setEffDate(parentDate);
        }else {
            teamCoopRelBO.setEffDate(establishmentdate);
        }
    }

    /**
     * Flattens all relation lists of the map into one array and wraps it for haos_orgteamcooprel.
     * An empty map still yields a parameter over an empty array.
     */
    public static HisVersionParamBo buildAddNewHisParam(Map<Long, List<TeamCoopRelBO>> orgTeamCoopRelMap) {
        Set<Map.Entry<Long, List<TeamCoopRelBO>>> entrySet = orgTeamCoopRelMap.entrySet();
        Iterator<Map.Entry<Long, List<TeamCoopRelBO>>> iterator = entrySet.iterator();
        List<DynamicObject> orgTeamCoopRelList = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<TeamCoopRelBO>> orgTeamCoopRelEntry = iterator.next();
            List<TeamCoopRelBO> TeamCoopRelBOList = orgTeamCoopRelEntry.getValue();
            for (TeamCoopRelBO teamCoopRelBO : TeamCoopRelBOList) {
                constructAndAddNewCoopRelDyn(orgTeamCoopRelList,teamCoopRelBO);
            }
        }
        return AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(orgTeamCoopRelList.toArray(new DynamicObject[0]), "haos_orgteamcooprel", false);
    }

    /**
     * 构造历史版本的数组，返回HisVersionParamBo
     *
     * @param dynamicObjects
     * @return
     */
    public static HisVersionParamBo buildAddNewHisParam(DynamicObject[] dynamicObjects) {
        // Builds one structure version per admin org under structure project 1010. A null or empty
        // array returns null instead of an empty parameter.
        if(HRObjectUtils.isEmpty(dynamicObjects)){
            return null;
        }
        // Only orgs with a parent are grouped, keyed by the parent number. This map drives the
        // struct long number chain below.
        Map<String, List<DynamicObject>> parentNumberOrgsMap = Stream.of(dynamicObjects).filter(dy -> dy.get("parentorg") != null).collect(Collectors.groupingBy(dy -> dy.getString("parentorg" + "." + "number")));
        Map<String, DynamicObject> numberStructLongNumMap = batchGetOrgParentStructDynObj(parentNumberOrgsMap.keySet());
        List<DynamicObject> structDynVersionSaveList = new ArrayList<>(16);
        // One id per input row is reserved up front and consumed in array order through index.
        long[] ids = ORM.create().genLongIds(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), dynamicObjects.length);
        // Chains each batch org under the long number of its saved parent. Example: a saved parent
        // with 10!20 and a child with struct number 30 gives 10!20!30, and that child's own batch
        // child with 40 gives 10!20!30!40.
        Map<String, String> numberOrgStructLongNumberMap = getOrgStructLongNumbers(parentNumberOrgsMap);
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject adminStruct = new DynamicObject(MetadataServiceHelper.getDataEntityType(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey()));
            // Copying first and then overwriting id, adminorg and the struct fields keeps the
            // other admin-org values on the structure row.
            HRDynamicObjectUtils.copy(dynamicObject, adminStruct, AdminOrgHisDynamicUtils.getInstance().getMultiLanguageIgnoreKey());
            adminStruct.set("id", ids[index++]);
            adminStruct.set("structproject", 1010L);
            adminStruct.set("adminorg", dynamicObject);
            DynamicObject parentDynObj = dynamicObject.getDynamicObject("parentorg");
            if (Objects.nonNull(parentDynObj)) {
                // Rows without a parent leave parentorg as it came from the copy.
                adminStruct.set("parentorg", parentDynObj);
            }
            //组织结构的插入
            String structLongNumber = numberOrgStructLongNumberMap.get(dynamicObject.getString("number"));
            // An org whose chain does not reach a saved parent starts its own chain with just its
            // struct number.
            if (StringUtils.isEmpty(structLongNumber)) {
                structLongNumber = dynamicObject.getString("structnumber");
            }

            adminStruct.set("structlongnumber", structLongNumber);
            // Only the platform root is marked as root and non-leaf; every other row is written
            // with isleaf 1.
            if (PlatformRootUtils.getLongRootIdOfPlatform() == dynamicObject.getLong("id")) {
                adminStruct.set("isroot", "1");
                //设置非叶子节点
                adminStruct.set("isleaf", "0");
            } else {
                adminStruct.set("isleaf", "1");
            }
            // Level counts the segments of the long number, so 10!20!30 is level 3.
            adminStruct.set("level", structLongNumber.split("!").length);
            //组织结构的生效日期
            setEstablishmentDate(dynamicObject, adminStruct);
            structDynVersionSaveList.add(adminStruct);
            numberStructLongNumMap.put(dynamicObject.getString("number"), adminStruct);
        }
        LOGGER.info(String.format(Locale.ROOT,"111111AdminOrgStructService.buildAddNewHisParam() structDynVersionSaveList size = %s",structDynVersionSaveList.size()));
        return AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(structDynVersionSaveList.toArray(new DynamicObject[0]), AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), false);
    }

    /**
     * Applies the same rule as setEstablishmentDateForTeamCoopRel, writing the chosen date to both
     * bsed and firstbsed of the structure row.
     */
    private static void setEstablishmentDate(DynamicObject dynamicObject, DynamicObject adminStruct) {
        Date establishmentdate = dynamicObject.getDate("establishmentdate");
        Date parentDate = dynamicObject.getDate("parentorg.establishmentdate");
        if (establishmentdate!=null && parentDate!=null
                && HRDateTimeUtils.dayBefore(establishmentdate, parentDate)) {
            adminStruct.set("bsed",parentDate);
            adminStruct.set("firstbsed",parentDate);
        }else {
            adminStruct.set("bsed",establishmentdate);
            adminStruct.set("firstbsed",establishmentdate);
        }
    }

    /**
     * 构造历史版本（索引序号）的数组，返回HisVersionParamBo
     * @param dynamicObjects
     * @return
     */
    public static HisVersionParamBo buildSortCodeAddNewHisParam(DynamicObject[] dynamicObjects){
        // Builds one sort-code version per admin org. Null or empty input returns null.
        if(dynamicObjects == null || dynamicObjects.length == 0){
            return null;
        }
        Map<String, List<DynamicObject>> parentNumberOrgsMap = Stream.of(dynamicObjects).filter(dy -> dy.get("parentorg") != null).collect(Collectors.groupingBy(dy -> dy.getString("parentorg" + "." + "number")));
        DynamicObject[] orgSortCodeDynArr = new DynamicObject[dynamicObjects.length];
        // Ids are reserved in one call for the whole array and taken in input order.
        long[] ids = ORM.create().genLongIds(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey(), dynamicObjects.length);
        // Indexes must be filled before the sort-code chain is built below, because each chain
        // segment is the zero-padded index of a child.
        setSortIndex(dynamicObjects);

        // Example: a saved parent with sort code 00001!00003 and a child with index 5 gives
        // 00001!00003!00005.
        Map<String, String> numberOrgSortCodeNumberMap = getOrgSortCodeNumbers(parentNumberOrgsMap);
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey()));
            DynamicObjectUtils.copy(dynamicObject, dyn, AdminOrgHisDynamicUtils.getInstance().getMultiLanguageIgnoreKey());
            long id = ids[index];
            dyn.set("id", id);
            dyn.set("adminorg", dynamicObject);
            String sortCodeNumber = numberOrgSortCodeNumberMap.get(dynamicObject.getString("number"));
            if (StringUtils.isEmpty(sortCodeNumber)) {
                // An org whose chain does not reach a saved parent falls back to its own padded
                // index, which requires index to be non-null.
                sortCodeNumber = fillIndexWithZero(dynamicObject.getString("index"));
            }
            dyn.set("sortcode", sortCodeNumber);
            orgSortCodeDynArr[index] = dyn;
            index++;
        }
        LOGGER.info(String.format(Locale.ROOT,"kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper.buildSortCodeAddNewHisParam() orgSortCodeDynArr size = %s",orgSortCodeDynArr.length));
        return AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(orgSortCodeDynArr, AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey(), false);
    }

    /**
     * Fills index only for orgs whose index is null or 0 and that have a parent object; every
     * other row keeps its index.
     */
    private static void setSortIndex(DynamicObject[] dynamicObjects) {
        //获取集合中组织的父组织id
        Set<Long> parentOrgIds = new HashSet<>();
        Stream.of(dynamicObjects).forEach(dy ->{
            long parentOrgId = dy.getLong("parentorg.id");
            if(parentOrgId > 0){
                parentOrgIds.add(parentOrgId);
            }
        });
        // If no row has a positive parent id, the method returns before querying and leaves every
        // index as it was.
        if(CollectionUtils.isEmpty(parentOrgIds)){
            return;
        }

        //批量查询父组织下的最大index
        Map<Long,Integer> maxIndexUnderOrg = AdminOrgHisServiceHelper.batchGetMaxIndexUnderOrg(parentOrgIds);

        //缓存当前批次中每个父组织（按父组织number）下一个可用的index
        Map<String,Integer> maxIndexUnderOrgMap = new HashMap<>();

        //设置组织的index，不超过AdminOrgConstants.MAX_INDEX
        for(DynamicObject org : dynamicObjects){
            //index为空或为0的组织需要重新设置index
            if(org.get("index")==null || org.getLong("index")==0){
                DynamicObject parentOrg = org.getDynamicObject("parentorg");
                if(parentOrg != null ){
                    long parentOrgId = parentOrg.getLong("id");
                    String parentOrgNumber = parentOrg.getString("number");
                    // For each parent, the first child takes the value returned by
                    // batchGetMaxIndexUnderOrg, or 1 when the parent is absent from that map.
                    // Later children in the batch count on from there. Example: a returned 7 gives
                    // three new siblings 7, 8 and 9.
                    Integer index = 1;
                    // The batch cache is keyed by parent number while the database map is keyed by
                    // parent id, so the cache always wins once a parent has been seen in this
                    // batch.
                    if(maxIndexUnderOrgMap.containsKey(parentOrgNumber)){
                        index = maxIndexUnderOrgMap.get(parentOrgNumber);
                    }else if(maxIndexUnderOrg.containsKey(parentOrgId)){
                        index = maxIndexUnderOrg.get(parentOrgId);
                    }
                    // Once MAX_INDEX is reached, every further sibling under that parent also gets
                    // MAX_INDEX, because the stored next value is clamped again on its next use.
                    if(index > AdminOrgConstants.MAX_INDEX){
                        index = AdminOrgConstants.MAX_INDEX;
                    }
                    // The chosen index is written back onto the org, where getOrgSortCodeNumbers
                    // and the padding fallback read it.
                    org.set("index",index);
                    //存放父组织下最大的index
                    maxIndexUnderOrgMap.put(parentOrgNumber,(index+1));
                }
            }
        }
    }

    /**
     * Loads the current sort-code rows of the given parents, keyed by adminorg.number. Duplicate
     * numbers make toMap throw IllegalStateException.
     */
    private static Map<String, DynamicObject> batchGetOrgParentSortCode(Collection<String> parentNumbers) {
        if (CollectionUtils.isEmpty(parentNumbers)) {
            return new HashMap<>();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey());
        QFilter filter = new QFilter("adminorg" + "." + "number", "in", parentNumbers);
        filter.and("iscurrentversion", "=", "1");
        DynamicObject[] dynamicObjectArray = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        return Stream.of(dynamicObjectArray).collect(Collectors.toMap(dyn -> dyn.getString("adminorg.number"), dyn -> dyn));
    }

    /**
     * 填充index，不足5位 往前补0
     * @param index
     * @return
     */
    public static String fillIndexWithZero(String index){
        // Pads on the left to five characters: 42 becomes 00042, while a value of five or more
        // characters is returned unchanged. A null index throws NullPointerException.
        int length = index.length();
        StringBuilder indexBuilder = new StringBuilder(index);
        for(int i = 0 ;i < (5- length); i++){
            indexBuilder.insert(0,"0");
        }
        return indexBuilder.toString();
    }

    /**
     * @param parentNumberOrgsMap
     * @return key为子组织number，value为本组织的结构序列
     */
    private static Map<String, String> getOrgStructLongNumbers(Map<String, List<DynamicObject>> parentNumberOrgsMap) {
        // Only parents that have a current structure row seed the chain. Children of parents
        // without one stay out of the map unless an ancestor in the batch reaches them.
        Map<String, DynamicObject> numerStructLongNumMap = batchGetOrgParentStructDynObj(parentNumberOrgsMap.keySet());
        Map<String, String> numberOrgStructLongNumberMap = new HashMap<>();
        numerStructLongNumMap.forEach((number, orgStruct) -> getParentOrgStructLongNumber(numberOrgStructLongNumberMap, parentNumberOrgsMap, number, orgStruct.getString("structlongnumber")));
        return numberOrgStructLongNumberMap;
    }

    /**
     * @param parentNumberOrgsMap
     * @return key为子组织number，value为本组织的sortcode序列
     */
    private static Map<String, String> getOrgSortCodeNumbers(Map<String, List<DynamicObject>> parentNumberOrgsMap) {
        // Works like getOrgStructLongNumbers, but starts from the parents' current sort codes and
        // appends padded indexes instead of struct numbers.
        Map<String, DynamicObject> numerStructLongNumMap = batchGetOrgParentSortCode(parentNumberOrgsMap.keySet());
        Map<String, String> numberOrgSortCodeNumberMap = new HashMap<>();
        numerStructLongNumMap.forEach((number, orgStruct) -> getParentOrgSortCodeNumber(numberOrgSortCodeNumberMap, parentNumberOrgsMap, number, orgStruct.getString("sortcode")));
        return numberOrgSortCodeNumberMap;
    }

    /**
     * 递归获取每个组织的sortcode序列，并放入numberOrgSortCodeNumberMap
     * key为组织number，value为本组织的sortcode序列
     */
    private static void getParentOrgSortCodeNumber(Map<String, String> numberOrgSortCodeNumberMap, Map<String, List<DynamicObject>> parentNumberOrgsMap, String number, String sortCode) {
        // Walks depth-first over the batch's parent-to-children groups. The recursion relies on
        // the parent links of the batch forming a tree without cycles.
        List<DynamicObject> childOrgs = parentNumberOrgsMap.get(number);
        if (!CollectionUtils.isEmpty(childOrgs)) {
            childOrgs.forEach(childOrg -> {
                // Each level appends ! and the child's index, padded to five digits, to the code
                // passed down from its parent.
                String currentSortCodeNumber = sortCode + "!" + fillIndexWithZero(childOrg.getString("index"));
                numberOrgSortCodeNumberMap.put(childOrg.getString("number"), currentSortCodeNumber);
                // Recursing with the child's number continues into grandchildren that are also in
                // the batch.
                getParentOrgSortCodeNumber(numberOrgSortCodeNumberMap, parentNumberOrgsMap, childOrg.getString("number"), currentSortCodeNumber);
            });
        }
    }

    /**
     * 递归获取每个组织的结构序列，并放入numberOrgStructLongNumberMap
     * key为组织number，value为本组织的结构序列
     */
    private static void getParentOrgStructLongNumber(Map<String, String> numberOrgStructLongNumberMap, Map<String, List<DynamicObject>> parentNumberOrgsMap, String number, String structLongNumber) {
        List<DynamicObject> childOrgs = parentNumberOrgsMap.get(number);
        if (!CollectionUtils.isEmpty(childOrgs)) {
            childOrgs.forEach(childOrg -> {
                // Each level appends ! and the child's struct number to the long number passed
                // down from its parent.
                String currentOrgstructLongNumber = structLongNumber + "!" + childOrg.getString("structnumber");
                numberOrgStructLongNumberMap.put(childOrg.getString("number"), currentOrgstructLongNumber);
                getParentOrgStructLongNumber(numberOrgStructLongNumberMap, parentNumberOrgsMap, childOrg.getString("number"), currentOrgstructLongNumber);
            });
        }
    }

    /**
     * 获取父组织的结构动态对象
     *
     * @param parentOrgNumbers, 构造<number,DynamicObject>
     * @return
     */
    public static Map<String, DynamicObject> batchGetOrgParentStructDynObj(Collection<String> parentOrgNumbers) {
        // Loads the current structure rows of the given parents, limited by ORG_STRUCT_FILTER and
        // keyed by adminorg.number. toMap throws IllegalStateException when a number occurs twice.
        if (CollectionUtils.isEmpty(parentOrgNumbers)) {
            return new HashMap<>();
        }
        QFilter filter =  new QFilter("adminorg" + "." + "number", "in", parentOrgNumbers);
        filter.and("iscurrentversion", "=", "1");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        DynamicObject[] dynamicObjectArray = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter, StructProjectConstants.ORG_STRUCT_FILTER.get()});
        return Stream.of(dynamicObjectArray).collect(Collectors.toMap(dyn -> dyn.getString("adminorg.number"), dyn -> dyn));
    }


    /**
     * 获取所有的父组织，按照number - 组织为一组
     *
     * @param dysArrays
     * @return 父组织map，key为父组织number
     */
    public static Map<String, DynamicObject> getAllParentOrgs(DynamicObject[] dysArrays) {
        // Collects every batch org by number along with the numbers of their parents, then loads
        // the full saved ancestry of those parents. The result must hold each parent and ancestor
        // that findBelongCompany walks through.
        Set<String> parentNumbers = new HashSet<>();
        Map<String, DynamicObject> numberOrgMap = new HashMap<>();
        // Parent numbers come from the parentorg object, which may be either a saved org or a
        // batch org.
        Stream.of(dysArrays).forEach(org -> {
            numberOrgMap.put(org.getString("number"),org);
            DynamicObject parentOrg = org.getDynamicObject("parentorg");
            if (parentOrg != null) {
                parentNumbers.add(parentOrg.getString("number"));
            }
        });

        // Reads only the long number of current INVALIDED or EFFECTING structure rows within
        // ORG_STRUCT_FILTER.
        HRBaseServiceHelper adminorgTypeServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObject[] adminorgStructs = adminorgTypeServiceHelper.query("structlongnumber", new QFilter[]{
                new QFilter("adminorg" + "." + "number", "in", parentNumbers),
                new QFilter("iscurrentversion", "=", "1"),
                StructProjectConstants.ORG_STRUCT_FILTER.get(),
                new QFilter("datastatus", "in", new String[]{EnumHisDataVersionStatus.INVALIDED.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus()})
        });
        // 根据结构序列取组织
        Set<String> allStrucNumbers = new HashSet<>();
        if (!ArrayUtils.isEmpty(adminorgStructs)) {
            Stream.of(adminorgStructs).forEach(adminorgStruct -> {
                // Splitting each long number on ! yields the struct numbers of the parent and all
                // its ancestors, so one query loads the whole chain.
                allStrucNumbers.addAll(Arrays.asList(adminorgStruct.getString("structlongnumber").split("!")));
            });
        }
        Map<String, DynamicObject> parentOrgs = getOrgInfoByStructNumber(allStrucNumbers);
        // Batch orgs are put last, so a batch object replaces a saved row with the same number.
        parentOrgs.putAll(numberOrgMap);
        return parentOrgs;
    }
    /**
     * 构造当批次要新增的版本的入库对象
     *
     * @param dysArrays
     */
    public static List<HisVersionParamBo> buildAddNewHisVersionParam(DynamicObject[] dysArrays) {
        // Assigns the fixed fields of each new org and sorts it into group, company and department
        // rows. It also publishes the first version id of each boid through
        // AdminOrgHisDynamicUtils, both as a map and as an array aligned with the input.
        List<DynamicObject> groupDynList = new ArrayList<>();
        List<DynamicObject> companyDynList = new ArrayList<>();
        List<DynamicObject> departmentDynList = new ArrayList<>();
        Map<Long,Long> boIdToFirstVid = Maps.newHashMapWithExpectedSize(dysArrays.length);
        //boid 对应 (数组下标, 首个版本id)
        Map<Long,Pair<Integer,Long>> boIdToVidPair = Maps.newHashMapWithExpectedSize(dysArrays.length);
        // Ids and struct numbers are reserved in one call each, one per row, and row i uses slot
        // i.
        long[] ids = ORM.create().genLongIds("haos_adminorgdetail", dysArrays.length);
        // idCreator supplies the first version ids, separately from the ORM-reserved boids.
        IdCreator idCreator = new IdCreator();
        String[] structNumbers = ORM.create().genStringIds("haos_adminorgdetail", dysArrays.length);
        //提前查库获取父组织，避免下面每行数据都要查一次父组织,
        Map<String, DynamicObject> allParentOrgMap = getAllParentOrgs(dysArrays);
        for (int i = 0; i < dysArrays.length; i++) {
            DynamicObject dynamicObject = dysArrays[i];
            long id = dynamicObject.getLong("id");
            // A non-zero id is kept, so a row that already has an id stays linked to it. Only id 0
            // takes the reserved id.
            if (id == 0L) {
                id = ids[i];
            }

            //不重复即可
            long vid = idCreator.getId();
            dynamicObject.set("id", id);
            // The first version id is recorded per boid. If two rows share a boid, the later row's
            // value replaces the earlier one.
            boIdToFirstVid.put(id,vid);
            boIdToVidPair.put(id,new Pair<Integer,Long>(i,vid));
            // Blank enable defaults to 1. Status C and the default bsled from
            // AdminOrgHisDynamicUtils apply to every row.
            dynamicObject.set("enable", !HRObjectUtils.isEmpty(dynamicObject.get("enable")) ? dynamicObject.get("enable") : "1");
            dynamicObject.set("status", "C");
            dynamicObject.set("bsled", AdminOrgHisDynamicUtils.getDefaultBsled());
            String structNumber = structNumbers[i];
            // Every row gets a freshly generated struct number, replacing any value it came with.
            dynamicObject.set("structnumber", structNumber);
            String index = dynamicObject.getString("index");
            // Only an empty or 0 index is replaced, using getCurOrgIndex for this org.
            if (HRStringUtils.isEmpty(index) || "0".equals(index)) {
                index = AdminOrgHisServiceHelper.getCurOrgIndex(dynamicObject);
                dynamicObject.set("index", index);
            }
            // This step must follow the id and index assignments, since the group, company and
            // department rows are built from the updated object.
            addGroupCompDepDynByOrgType(dynamicObject, groupDynList, companyDynList, departmentDynList, allParentOrgMap);
        }
        // Rebuilds the first version ids as an array whose positions match the input array.
        // Example: rows with boids A and B and first version ids 501 and 502 give [501, 502]. A
        // boid that occurs twice fills only the position of its last row, and the other position
        // stays 0.
        if(boIdToVidPair.size()!=0){
            long[] firstVersionIds = new long[dysArrays.length];
            for(Map.Entry<Long, Pair<Integer, Long>> entry:boIdToVidPair.entrySet()){
                Long key = entry.getKey();
                Pair<Integer, Long> value = entry.getValue();
                for(int idx =0;idx<dysArrays.length;idx++){
                    if(key.equals(dysArrays[idx].getLong("id"))){
                        firstVersionIds[value.getKey()]=value.getValue();
                    }
                }
            }
        // The array is published only when at least one row was processed; the map below is
        // published every time.
        AdminOrgHisDynamicUtils.FIRST_VERSION_IDS.set(firstVersionIds);
        }
        // The map form lets later steps find a first version id by boid without knowing array
        // positions.
        AdminOrgHisDynamicUtils.FIRST_VERSION_IDS_MAP.set(boIdToFirstVid);
        LOGGER.info(String.format(Locale.ROOT,"kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper.buildAddNewHisVersionParam() groupDynList size = %s",groupDynList.size()));
        LOGGER.info(String.format(Locale.ROOT,"kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper.buildAddNewHisVersionParam() companyDynList size = %s",companyDynList.size()));
        LOGGER.info(String.format(Locale.ROOT,"kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper.buildAddNewHisVersionParam() departmentDynList size = %s",departmentDynList.size()));
        // The returned parameters are ordered base record, group, company, department, and each is
        // present only when non-empty.
        return constructOrgBasicInfoHisParam(dysArrays, groupDynList, companyDynList, departmentDynList);
    }

    /**
     * 构造生效版本参数，并将失效历史版本参数存入INVALID_HIS_DATA
     * @param dysArrays
     * @param initHisData
     * @return
     */
    public static List<HisVersionParamBo> buildAddNewHisVersionParamWithInvalidHis(DynamicObject[] dysArrays,InitHisData initHisData) {
        // Performs the same preparation as buildAddNewHisVersionParam, followed by a replay of the
        // saved parents' history onto each new org. initHisData must be non-null, yet
        // toAdminOrgDynamicObjectWithParent returns a null one for empty input.
        Map<Long, List<DynamicObject>> orgHisDyn = initHisData.getOrgHisDyn();
        // Keeps two index counters: one per parent that already has history in the database, and
        // one per other parent.
        Map<Long, Integer> parentBoIdToIndex = new HashMap<>(16);
        //父组织已存在于数据库时，单独记录其下已分配的index
        Map<Long, Integer> parentInDbBoIdToIndex =new HashMap<>(16);
        List<DynamicObject> groupDynList = new ArrayList<>(dysArrays.length);
        List<DynamicObject> companyDynList = new ArrayList<>(dysArrays.length);
        List<DynamicObject> departmentDynList = new ArrayList<>(dysArrays.length);

        // Uses the same bookkeeping as buildAddNewHisVersionParam, but the positions later refer
        // to the effecting versions rather than to dysArrays.
        Map<Long,Long> boIdToFirstVid = Maps.newHashMapWithExpectedSize(dysArrays.length);
        //boid 对应 (数组下标, 首个版本id)
        Map<Long,Pair<Integer,Long>> boIdToVidPair = Maps.newHashMapWithExpectedSize(dysArrays.length);

        IdCreator idCreator = new IdCreator();

        String[] structNumbers = ORM.create().genStringIds("haos_adminorgdetail", dysArrays.length);
        //提前查库获取父组织，避免下面每行数据都要查一次父组织,
        Map<String, DynamicObject> allParentOrgMap = getAllParentOrgs(dysArrays);
        for (int i = 0; i < dysArrays.length; i++) {
            DynamicObject dynamicObject = dysArrays[i];
            long id = dynamicObject.getLong("id");
            // Here a missing id comes from idCreator rather than from ORM-reserved ids.
            if (id == 0L) {
                id = idCreator.getId();
            }
            //不重复即可
            long vid = idCreator.getId();
            //boid
            dynamicObject.set("id", id);
            // Recorded before getAllVersionList runs, because that method needs the map to link
            // team structure versions to a first version.
            boIdToFirstVid.put(id,vid);
            dynamicObject.set("enable", !HRObjectUtils.isEmpty(dynamicObject.get("enable")) ? dynamicObject.get("enable") : "1");
            dynamicObject.set("status", "C");
            dynamicObject.set("bsled", AdminOrgHisDynamicUtils.getDefaultBsled());
            String structNumber = structNumbers[i];
            dynamicObject.set("structnumber", structNumber);

                // setIndex chooses the index differently for parents with saved history; see that
                // method.
                setIndex(orgHisDyn, parentBoIdToIndex, parentInDbBoIdToIndex, dynamicObject);
            addGroupCompDepDynByOrgType(dynamicObject, groupDynList, companyDynList, departmentDynList, allParentOrgMap);
        }

        // Builds every version for the five entities, keyed adminorg, orgteam, adminorgstruct,
        // adminorgsortcode and orgteamstruct.
        Map<String,List<DynamicObject>> dynamicObjects = getAllVersionList(dysArrays,boIdToFirstVid,initHisData,idCreator);
        //当前生效版本
        List<DynamicObject> effectingAdminorg = dynamicObjects.get("adminorg").stream().filter(dyn -> dyn.getDate("bsled").compareTo(HisEffDateCommonService.getInstance().getDate2999(null)) == 0).collect(Collectors.toList());
        // Only versions whose bsled equals getDate2999 are treated as effecting; the rest go to
        // the expired parameters.
        DynamicObject[] effectingAdminArray = effectingAdminorg.toArray(new DynamicObject[0]);
        // Positions here refer to the effecting array, because only those rows are saved through
        // the basic info parameters.
        for (int i = 0; i < effectingAdminArray.length; i++) {
            boIdToVidPair.put(effectingAdminArray[i].getLong("id"),new Pair<>(i,boIdToFirstVid.get(effectingAdminArray[i].getLong("id"))));
        }
        // Stays null when nothing is effecting, and is passed to effectingVersionGenerate in that
        // state.
        long[] firstVersionIds = null;
        if(boIdToVidPair.size()!=0){
            firstVersionIds = new long[effectingAdminArray.length];
            for(Map.Entry<Long, Pair<Integer, Long>> entry:boIdToVidPair.entrySet()){
                Long key = entry.getKey();
                Pair<Integer, Long> value = entry.getValue();
                    for(int idx =0;idx<effectingAdminArray.length;idx++){
                        if(key.equals(effectingAdminArray[idx].getLong("id"))){
                            firstVersionIds[value.getKey()]=value.getValue();
                        }
                    }
            }
            AdminOrgHisDynamicUtils.FIRST_VERSION_IDS.set(firstVersionIds);
        }
        LOGGER.info(String.format(Locale.ROOT,"kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper.buildAddNewHisVersionParam() groupDynList size = %s",groupDynList.size()));
        LOGGER.info(String.format(Locale.ROOT,"kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper.buildAddNewHisVersionParam() companyDynList size = %s",companyDynList.size()));
        LOGGER.info(String.format(Locale.ROOT,"kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper.buildAddNewHisVersionParam() departmentDynList size = %s",departmentDynList.size()));
        //分别构造生效版本与失效版本的参数
        List<HisVersionParamBo> invalidHisVersionParamsBos = new ArrayList<>(16);
        // The group, company and department rows are built from the input objects, while the base
        // record rows come from the effecting versions.
        List<HisVersionParamBo> hisVersionParamBos = constructOrgBasicInfoHisParam(effectingAdminArray, groupDynList, companyDynList, departmentDynList);

        // Appends the sort code, structure, org team and team structure parameters after the basic
        // ones.
        effectingVersionGenerate(boIdToFirstVid, dynamicObjects, firstVersionIds, hisVersionParamBos);
        // Expired versions are built after the effecting ones but kept apart, so they reach
        // callers only through INVALID_HIS_DATA.
        invalidVersionGenerate(dynamicObjects, invalidHisVersionParamsBos);
        // Replaces any list left on this thread by an earlier call.
        INVALID_HIS_DATA.set(invalidHisVersionParamsBos);
        return hisVersionParamBos;
    }

    /**
     * Gives an empty or 0 index a value. Under a parent that has history in the database, the
     * first child takes getCurOrgIndex and each later sibling in the batch takes the previous
     * value plus one, for example 4, 5, 6. Under any other parent, siblings count from 1 in batch
     * order, for example 1, 2, 3. Orgs without a parent share the counter of parent id 0.
     */
    private static void setIndex( Map<Long, List<DynamicObject>> orgHisDyn,  Map<Long, Integer> parentBoIdToIndex, Map<Long, Integer> parentInDbBoIdToIndex, DynamicObject dynamicObject) {
        String index = dynamicObject.getString("index");
        if (HRStringUtils.isEmpty(index) || "0".equals(index)) {
            if(orgHisDyn.containsKey(dynamicObject.getLong("parentorg" + "." + "id"))){
                Integer integer = parentInDbBoIdToIndex.get(dynamicObject.getLong("parentorg" + "." + "id"));
                if(integer!=null){
                    index = ++integer +"";
                }else {
                    //该父组织尚未处理过，从接口获取index
                    index =AdminOrgHisServiceHelper.getCurOrgIndex(dynamicObject);
                }
                // Integer.valueOf requires getCurOrgIndex to return a decimal string.
                parentInDbBoIdToIndex.put(dynamicObject.getLong("parentorg" + "." + "id"),Integer.valueOf(index));
            }else {
                Integer orDefault = parentBoIdToIndex.getOrDefault(dynamicObject.getLong("parentorg" + "." + "id"), 1);
                index = orDefault + "";
                parentBoIdToIndex.put(dynamicObject.getLong("parentorg" + "." + "id"),++orDefault);
            }
            dynamicObject.set("index", index);
        }
    }

    /**
     * Filters the effecting versions of the other four entities and appends their parameters in
     * the order sort code, structure, org team, team structure.
     */
    private static void effectingVersionGenerate(Map<Long, Long> boIdToFirstVid, Map<String, List<DynamicObject>> dynamicObjects,  long[] firstVersionIds, List<HisVersionParamBo> hisVersionParamBos) {
        List<DynamicObject> effectingorgteam = dynamicObjects.get("orgteam").stream().filter(dyn -> dyn.getDate("bsled").compareTo(HisEffDateCommonService.getInstance().getDate2999(null)) == 0).collect(Collectors.toList());
        List<DynamicObject> effectingAdminorgstruct = dynamicObjects.get("adminorgstruct").stream().filter(dyn -> dyn.getDate("bsled").compareTo(HisEffDateCommonService.getInstance().getDate2999(null)) == 0).collect(Collectors.toList());
        List<DynamicObject> effectingAdminorgsortcode = dynamicObjects.get("adminorgsortcode").stream().filter(dyn -> dyn.getDate("bsled").compareTo(HisEffDateCommonService.getInstance().getDate2999(null)) == 0).collect(Collectors.toList());
        List<DynamicObject> effectingorgteamstruct = dynamicObjects.get("orgteamstruct").stream().filter(dyn -> dyn.getDate("bsled").compareTo(HisEffDateCommonService.getInstance().getDate2999(null)) == 0).collect(Collectors.toList());

        HisVersionParamBo hisVersionParam = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(effectingAdminorgsortcode.toArray(new DynamicObject[0]), AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey(), false);
        hisVersionParamBos.add(hisVersionParam);
        HisVersionParamBo hisVersionParam1 = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(effectingAdminorgstruct.toArray(new DynamicObject[0]), AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), false);
        hisVersionParamBos.add(hisVersionParam1);

        //存储orgteam代入首次生效版本id
        AdminOrgHisDynamicUtils.FIRST_VERSION_IDS.set(firstVersionIds);
        // FIRST_VERSION_IDS is set again just before the org team parameter is built, so that call
        // sees the array aligned with the effecting admin-org versions. The array may be null when
        // nothing was effecting.
        HisVersionParamBo hisVersionParam2 = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(effectingorgteam.toArray(new DynamicObject[0]), "haos_adminorgteam", false);
        hisVersionParamBos.add(hisVersionParam2);
        List<Map<String, Object>> customizedFiledValue= null;
        //代入orgteam 的首个版本id到orgteamstruct
        DynamicObject[] effectingOrgTeamStructArray = effectingorgteamstruct.toArray(new DynamicObject[0]);
        // Creates one customized-field map per team structure row, aligned by position. A row
        // whose orgteam.id matches no boid leaves a null slot.
        Map<String, Object>[] customizedFiledValueArray = new Map[effectingOrgTeamStructArray.length];
        for (Map.Entry<Long, Long> entry : boIdToFirstVid.entrySet()) {
            Long key = entry.getKey();
            Long value = entry.getValue();
            for(int idx =0;idx<effectingOrgTeamStructArray.length;idx++){
            // For a match, the row's own orgteamhisid field takes the boid, while the customized
            // map carries the first version id.
            if(key.equals(effectingOrgTeamStructArray[idx].getLong("orgteam.id"))){
                Map<String,Object> map = new HashMap<>();
                map.put("orgteamhisid",value);
                effectingOrgTeamStructArray[idx].set("orgteamhisid", key);
                customizedFiledValueArray[idx] = map;
            }
            }
        }
        // Null slots carry over into the list, which keeps positions aligned with
        // effectingOrgTeamStructArray.
        customizedFiledValue = Arrays.stream(customizedFiledValueArray).collect(Collectors.toList());

         HisVersionParamBo hisVersionParam3 = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(
                effectingOrgTeamStructArray, "haos_adminorgstructure", false, customizedFiledValue);
        hisVersionParamBos.add(hisVersionParam3);
    }

    /**
     * Expired versions are those whose bsled differs from getDate2999. Each entity contributes a
     * parameter only when it has at least one such version.
     */
    private static void invalidVersionGenerate( Map<String, List<DynamicObject>> dynamicObjects, List<HisVersionParamBo> invalidHisVersionParamsBos) {
        List<DynamicObject> invalidAdminorg = dynamicObjects.get("adminorg").stream().filter(dyn -> dyn.getDate("bsled").compareTo(HisEffDateCommonService.getInstance().getDate2999(null)) != 0).collect(Collectors.toList());
        List<DynamicObject> invalidOrgteam = dynamicObjects.get("orgteam").stream().filter(dyn -> dyn.getDate("bsled").compareTo(HisEffDateCommonService.getInstance().getDate2999(null)) != 0).collect(Collectors.toList());
        List<DynamicObject> invalidAdminorgstruct = dynamicObjects.get("adminorgstruct").stream().filter(dyn -> dyn.getDate("bsled").compareTo(HisEffDateCommonService.getInstance().getDate2999(null)) != 0).collect(Collectors.toList());
        List<DynamicObject> invalidAdminorgsortcode = dynamicObjects.get("adminorgsortcode").stream().filter(dyn -> dyn.getDate("bsled").compareTo(HisEffDateCommonService.getInstance().getDate2999(null)) != 0).collect(Collectors.toList());
        List<DynamicObject> invalidorgteamstruct = dynamicObjects.get("orgteamstruct").stream().filter(dyn -> dyn.getDate("bsled").compareTo(HisEffDateCommonService.getInstance().getDate2999(null)) != 0).collect(Collectors.toList());
        if(invalidAdminorg.size()!=0){
            HisVersionParamBo invalidAdminOrg = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(invalidAdminorg.toArray(new DynamicObject[0]), AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), false);
            invalidHisVersionParamsBos.add(invalidAdminOrg);
        }
        if(invalidAdminorgsortcode.size()!=0){
            HisVersionParamBo invalidAdminOrgSortCode = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(invalidAdminorgsortcode.toArray(new DynamicObject[0]), AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey(), false);
            invalidHisVersionParamsBos.add(invalidAdminOrgSortCode);
        }
        if(invalidAdminorgstruct.size()!=0){
            HisVersionParamBo invalidAdminOrgStruct = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(invalidAdminorgstruct.toArray(new DynamicObject[0]), AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), false);
            invalidHisVersionParamsBos.add(invalidAdminOrgStruct);
        }
        if(invalidOrgteam.size()!=0){
            HisVersionParamBo invalidOrgTeam = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(invalidOrgteam.toArray(new DynamicObject[0]), "haos_adminorgteam", false);
            invalidHisVersionParamsBos.add(invalidOrgTeam);
        }
        if(invalidorgteamstruct.size()!=0){
            HisVersionParamBo invalidOrgTeamStruct = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(invalidorgteamstruct.toArray(new DynamicObject[0]), "haos_adminorgstructure", false);
            invalidHisVersionParamsBos.add(invalidOrgTeamStruct);
        }
    }

    /**
     * Replays saved parent history onto the batch, breadth-first. Only batch orgs reachable from a
     * saved parent that has non-current admin-org versions get any versions at all.
     */
    private static Map<String, List<DynamicObject>> getAllVersionList(DynamicObject[]dysArrays,Map<Long, Long> boIdToFirstVid,InitHisData initHisData,IdCreator idCreator) {
        Map<String,List<DynamicObject>> resultMap = new HashMap<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        HRBaseServiceHelper adminStructServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        HRBaseServiceHelper orgServiceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        HRBaseServiceHelper orgTeamStructServiceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // Orgs without a parent land under key 0. That is the virtual root's id, and the virtual
        // root itself is never polled, so those orgs are not expanded here.
        Map<Long, List<DynamicObject>> parentVsChildrenMap = Arrays.stream(dysArrays).collect(Collectors.groupingBy(dyn -> dyn.getLong("parentorg.id")));
        Map<Long, List<DynamicObject>> orgHisDyn = initHisData.getOrgHisDyn();
        Map<Long, List<DynamicObject>> orgHisStruct = initHisData.getOrgHisStruct();
        Map<Long, List<DynamicObject>> orgHisSortCode = initHisData.getOrgHisSortCode();
        Map<Long, List<DynamicObject>> orgTeamHisStruct = initHisData.getOrgTeamHisStruct();


        InitTreeNode virtualRoot = new InitTreeNode();
        virtualRoot.setId(0L);
        //给已保存的父组织节点赋上历史数据
        orgHisDyn.forEach((key, value) -> {
            // Each key of orgHisDyn must also have lists in the structure, sort-code and
            // team-structure maps, since Collections.sort is called on each of them.
            InitTreeNode initTreeNode = new InitTreeNode();
            initTreeNode.setId(key);
            // Sorting by bsed puts each history oldest first, so index 0 is the earliest window
            // when a child checks whether it predates its parent.
            Collections.sort(value, Comparator.comparing(dyn -> dyn.getDate("bsed")));
            initTreeNode.setHisList(value);
            List<DynamicObject> orgStruct = orgHisStruct.get(key);
            Collections.sort(orgStruct, Comparator.comparing(dyn -> dyn.getDate("bsed")));
            initTreeNode.setAdminStructHisList(orgStruct);
            List<DynamicObject> orgSortCode = orgHisSortCode.get(key);
            Collections.sort(orgSortCode, Comparator.comparing(dyn -> dyn.getDate("bsed")));
            initTreeNode.setAdminSortCodeHisList(orgSortCode);
            List<DynamicObject> orgTeamStruct = orgTeamHisStruct.get(key);
            //按生效日期排序
            Collections.sort(orgTeamStruct, Comparator.comparing(dyn -> dyn.getDate("bsed")));
            initTreeNode.setOrgTeamStructHisList(orgTeamStruct);
            virtualRoot.getChildren().add(initTreeNode);

        });

        Queue<InitTreeNode> queue = new LinkedList<>();
        Set<Long> set = new HashSet<>();
        // Types 1030 and 1040 of adminorgtypestd change how belongcompany is set in
        // generateChildrenAdminOrgVerionList.
        set.add(1030L);
        set.add(1040L);
        virtualRoot.getChildren().forEach(node -> queue.offer(node));
        while (!queue.isEmpty()) {
            InitTreeNode poll = queue.poll();
            //当前节点的历史数据
            List<DynamicObject> parentHisList = poll.getHisList();
            List<DynamicObject> adminStructHisList = poll.getAdminStructHisList();
            List<DynamicObject> adminSortCodeHisList = poll.getAdminSortCodeHisList();
            List<DynamicObject> orgTeamStructHisList = poll.getOrgTeamStructHisList();
            Long parentId = poll.getId();
            //和当前节点有层级关系的子节点的数据
            List<DynamicObject> childrenDyn = parentVsChildrenMap.get(parentId);
            // A node whose id has no batch children stops here; its own versions were already
            // collected when it was created.
            if (childrenDyn == null || childrenDyn.size() == 0) {
                continue;
            }
            for (DynamicObject child : childrenDyn) {
                InitTreeNode childNode = new InitTreeNode();
                childNode.setId(child.getLong("id"));
                //取父节点中失效日期不早于子组织成立日期的历史，用来生成子节点的历史
                List<DynamicObject> suitableParentHisList = parentHisList.stream().filter(dyn -> !dyn.getDate("bsled").before(child.getDate("establishmentdate"))).collect(Collectors.toList());
                // Parent versions that ended before the child was founded are dropped. Example:
                // with parent windows ending 2019-12-31 and starting 2020-01-01, a child founded
                // 2020-05-01 keeps only the second window.
                List<DynamicObject> parentStructHisList = adminStructHisList.stream().filter(dyn -> !dyn.getDate("bsled").before(child.getDate("establishmentdate"))).collect(Collectors.toList());
                List<DynamicObject> parentSortCodeHisList = adminSortCodeHisList.stream().filter(dyn -> !dyn.getDate("bsled").before(child.getDate("establishmentdate"))).collect(Collectors.toList());
                List<DynamicObject> parentOrgTeamStructHisList = orgTeamStructHisList.stream().filter(dyn -> !dyn.getDate("bsled").before(child.getDate("establishmentdate"))).collect(Collectors.toList());

                //step1：生成对于当前节点的orgHisList
                generateChildrenAdminOrgVerionList(idCreator, serviceHelper, set, child, childNode, suitableParentHisList);
                //step2：生成对于组织团队
                generateChildrenOrgTeamVersionList(orgServiceHelper, childNode);
                //step3：生成对于组织结构
                generateAdminStructVersionList(idCreator, adminStructServiceHelper, child, childNode, parentStructHisList);
                //step4：生成对于组织sortcode
                generateAdminSortCodeVersionList(idCreator, child, childNode, parentSortCodeHisList);
                //step5：生成对于组织团队结构
                generateOrgTeamStructVersionList(idCreator, orgTeamStructServiceHelper, child, childNode, parentOrgTeamStructHisList);
                // The order below matters. Root flags and times are stamped first, then the first
                // bsed is pulled back to the founding date, then the effecting rows get their sort
                // code and long number, and only then are team history ids linked and the results
                // collected.
                setNoRoot(childNode);
                setTime(childNode);
                setBsedOnylOne(child, childNode);
                setSortCodeAndStructNumberAndLevel(childNode);
                fillOrgTeamHisId(boIdToFirstVid, childNode);
                setResultMap(resultMap, childNode);
                // The child node is attached and queued, so its own batch children copy its
                // freshly built windows next.
                poll.getChildren().add(childNode);
                queue.offer(childNode);
            }
        }
        return resultMap;

    }

    /**
     * One timestamp is shared by all generated rows of the node.
     */
    private static void setTime(InitTreeNode childNode) {
        Date now = new Date();
        childNode.getHisList().forEach(dyn -> {
            dyn.set("createtime",now);
            dyn.set("modifytime",now);
        });
        childNode.getAdminStructHisList().forEach(dyn->{
            dyn.set("createtime",now);
            dyn.set("modifytime",now);
        });

        childNode.getAdminSortCodeHisList().forEach(dyn->{
            dyn.set("createtime",now);
            dyn.set("modifytime",now);
        });
        childNode.getOtHisList().forEach(dyn->{
            dyn.set("createtime",now);
            dyn.set("modifytime",now);
        });
        childNode.getOrgTeamStructHisList().forEach(dyn->{
            dyn.set("createtime",now);
            dyn.set("modifytime",now);
        });
    }

    private static void setNoRoot(InitTreeNode childNode) {
        // Generated structure rows are never roots, even when they copied isroot from a parent
        // row.
        if(childNode!=null&&childNode.getAdminStructHisList() !=null&&childNode.getOrgTeamStructHisList()!=null){
            childNode.getAdminStructHisList().forEach(struct -> {
                struct.set("isroot","0");
            });

            childNode.getOrgTeamStructHisList().forEach(otStruct->{
                otStruct.set("isroot","0");
            });
        }
    }

    /**
     * Copies sort code, level and long number from the last sort-code, structure and
     * team-structure rows onto the last admin-org and org-team rows, which are the effecting ones.
     * Each of these lists must be non-empty.
     */
    private static void setSortCodeAndStructNumberAndLevel(InitTreeNode childNode) {
        //根据末位赋值
        childNode.getHisList().get(childNode.getHisList().size() - 1).set("sortcode", childNode.getAdminSortCodeHisList().get(childNode.getAdminSortCodeHisList().size() - 1).getString("sortcode"));
        childNode.getHisList().get(childNode.getHisList().size() - 1).set("level", childNode.getAdminStructHisList().get(childNode.getAdminStructHisList().size() - 1).get("level"));
        childNode.getHisList().get(childNode.getHisList().size() - 1).set("structlongnumber", childNode.getAdminStructHisList().get(childNode.getAdminStructHisList().size() - 1).getString("structlongnumber"));
        // The org-team row takes its sort code from the sort-code history, but its level and long
        // number from the team structure history.
        childNode.getOtHisList().get(childNode.getOtHisList().size() - 1).set("sortcode", childNode.getAdminSortCodeHisList().get(childNode.getAdminSortCodeHisList().size() - 1).getString("sortcode"));
        childNode.getOtHisList().get(childNode.getOtHisList().size() - 1).set("level", childNode.getOrgTeamStructHisList().get(childNode.getOrgTeamStructHisList().size() - 1).get("level"));
        childNode.getOtHisList().get(childNode.getOtHisList().size() - 1).set("structlongnumber", childNode.getOrgTeamStructHisList().get(childNode.getOrgTeamStructHisList().size() - 1).getString("structlongnumber"));
    }

    private static void setResultMap(Map<String, List<DynamicObject>> resultMap, InitTreeNode childNode) {
        List<DynamicObject> adminorg = resultMap.computeIfAbsent("adminorg", k -> new ArrayList<>());
        adminorg.addAll(childNode.getHisList());
        List<DynamicObject> orgteam = resultMap.computeIfAbsent("orgteam", k -> new ArrayList<>());
        orgteam.addAll(childNode.getOtHisList());
        List<DynamicObject> adminorgstruct = resultMap.computeIfAbsent("adminorgstruct", k -> new ArrayList<>());
        adminorgstruct.addAll(childNode.getAdminStructHisList());
        List<DynamicObject> adminorgsortcode = resultMap.computeIfAbsent("adminorgsortcode", k -> new ArrayList<>());
        adminorgsortcode.addAll(childNode.getAdminSortCodeHisList());
        List<DynamicObject> orgteamstruct = resultMap.computeIfAbsent("orgteamstruct", k -> new ArrayList<>());
        orgteamstruct.addAll(childNode.getOrgTeamStructHisList());

    }

    /**
     * Links each team structure version to an org-team version whose window covers it, meaning
     * bsed no later and bsled no earlier. Example: org-team windows for 2019 and for 2020 onward,
     * with structure windows March to June 2019, 2020, and 2021 onward, link to the 2019 id, then
     * the first version id, then the node id.
     */
    private static void fillOrgTeamHisId(Map<Long, Long> boIdToFirstVid, InitTreeNode childNode) {
        List<DynamicObject> otHisList = childNode.getOtHisList();
        List<DynamicObject> orgTeamStructHis = childNode.getOrgTeamStructHisList();
        for (int i = 0; i < otHisList.size(); i++) {
            // j stops before the last structure version, which is always set to the node id after
            // the loop.
            for (int j = 0; j < orgTeamStructHis.size() - 1; j++) {
                // orgteamhisid 0 marks a version not yet linked, so the first covering org-team
                // version wins.
                if (orgTeamStructHis.get(j).getLong("orgteamhisid") == 0 && otHisList.get(i).getDate("bsed").compareTo(orgTeamStructHis.get(j).getDate("bsed")) <= 0 && otHisList.get(i).getDate("bsled").compareTo(orgTeamStructHis.get(j).getDate("bsled")) >= 0) {
                    orgTeamStructHis.get(j).set("orgteamhisid", otHisList.get(i).getLong("id"));
                    if (i == otHisList.size() - 1) {
                        // A version covered by the last org-team version gets the first version id
                        // instead. The lookup uses that org-team version's id, which equals the
                        // node id.
                        orgTeamStructHis.get(j).set("orgteamhisid", boIdToFirstVid.get(otHisList.get(i).getLong("id")));
                    }
                }
            }
        }
        orgTeamStructHis.get(orgTeamStructHis.size() - 1).set("orgteamhisid", childNode.getId());
    }

    /**
     * Builds one team structure version per parent window, under the parent's org team, plus an
     * extra parentless version when the child predates the first window. Afterward every version
     * but the last points its boid at the last one, whose boid is 0.
     */
    private static void generateOrgTeamStructVersionList(IdCreator idCreator, HRBaseServiceHelper orgTeamStructServiceHelper, DynamicObject child, InitTreeNode childNode, List<DynamicObject> parentOrgTeamStructHisList) {
        for (int i = 0; i < parentOrgTeamStructHisList.size(); i++) {
            //子组织成立日期早于父组织第一条历史的生效日期时，补一条无父组织的历史
            if (i == 0 && child.getDate("establishmentdate").before(parentOrgTeamStructHisList.get(i).getDate("bsed"))) {
                DynamicObject orgTeamStruct = orgTeamStructServiceHelper.generateEmptyDynamicObject();
                // The copy brings over the parent window's other fields; the sets below replace
                // everything tied to the parent.
                HRDynamicObjectUtils.copy(parentOrgTeamStructHisList.get(i), orgTeamStruct);
                //失效日期为父组织该历史的生效日期-1
                Date newSled = HRDateTimeUtils.addDay(parentOrgTeamStructHisList.get(i).getDate("bsed"), -1);
                // Example: a first parent window starting 2020-01-01 and a child founded
                // 2019-07-01 add a window from 2019-07-01 to 2019-12-31, whose long number is just
                // the child's struct number.
                orgTeamStruct.set("structproject", 1010L);
                orgTeamStruct.set("bsed", child.getDate("establishmentdate"));
                orgTeamStruct.set("bsled", newSled);
                orgTeamStruct.set("id", idCreator.getId());
                orgTeamStruct.set("enable", child.getString("enable"));
                orgTeamStruct.set("disabledate", child.getDate("disabledate"));
                orgTeamStruct.set("orgteam", child);
                orgTeamStruct.set("parentorgteam", null);
                // orgteamhisid starts at 0 so that fillOrgTeamHisId can tell unlinked versions
                // apart.
                orgTeamStruct.set("orgteamhisid", 0L);
                orgTeamStruct.set("otclassify", 1010L);
                orgTeamStruct.set("structlongnumber", child.getString("structnumber"));
                orgTeamStruct.set("level", orgTeamStruct.getString("structlongnumber").split("!").length);

                childNode.getOrgTeamStructHisList().add(orgTeamStruct);
            }
            DynamicObject orgTeamStruct = orgTeamStructServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(parentOrgTeamStructHisList.get(i), orgTeamStruct);
            orgTeamStruct.set("id", idCreator.getId());
            orgTeamStruct.set("structproject", 1010L);
            orgTeamStruct.set("enable", child.getString("enable"));
            orgTeamStruct.set("disabledate", child.getDate("disabledate"));
            orgTeamStruct.set("orgteam", child);
            orgTeamStruct.set("bsed", parentOrgTeamStructHisList.get(i).getDate("bsed"));
            orgTeamStruct.set("bsled", parentOrgTeamStructHisList.get(i).getDate("bsled"));
            orgTeamStruct.set("otclassify", 1010L);
            orgTeamStruct.set("orgteamhisid", 0L);
            orgTeamStruct.set("parentorgteam", parentOrgTeamStructHisList.get(i).get("orgteam"));
            // The long number nests the child under that window's long number, so a window with
            // 10!20 gives 10!20! followed by the child's struct number.
            orgTeamStruct.set("structlongnumber", parentOrgTeamStructHisList.get(i).getString("structlongnumber") + "!" + child.getString("structnumber"));
            orgTeamStruct.set("level", orgTeamStruct.getString("structlongnumber").split("!").length);

            childNode.getOrgTeamStructHisList().add(orgTeamStruct);
        }

        // The last version is the effecting one, and the earlier ones reference it through boid.
        DynamicObject effectingOrgTeam = childNode.getOrgTeamStructHisList().get(childNode.getOrgTeamStructHisList().size() - 1);
        for (int i = 0; i < childNode.getOrgTeamStructHisList().size() - 1; i++) {
            childNode.getOrgTeamStructHisList().get(i).set("boid", effectingOrgTeam.getLong("id"));
        }
        effectingOrgTeam.set("boid", 0L);
    }

    /**
     * Sort-code versions follow the same window pattern. The child's sort code is the parent
     * window's code plus its own index padded to five digits, and the extra parentless window uses
     * only the padded index.
     */
    private static void generateAdminSortCodeVersionList(IdCreator idCreator, DynamicObject child, InitTreeNode childNode, List<DynamicObject> parentSortCodeHisList) {
        for (int i = 0; i < parentSortCodeHisList.size(); i++) {
            //子组织成立日期早于父组织第一条历史的生效日期时，补一条无父组织的历史
            if (i == 0 && child.getDate("establishmentdate").before(parentSortCodeHisList.get(i).getDate("bsed"))) {
                DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey()));
                DynamicObjectUtils.copy(parentSortCodeHisList.get(i), dyn, AdminOrgHisDynamicUtils.getInstance().getMultiLanguageIgnoreKey());
                dyn.set("id", idCreator.getId());
                dyn.set("adminorg", child);
                //失效日期为父组织该历史的生效日期-1
                Date newSled = HRDateTimeUtils.addDay(parentSortCodeHisList.get(i).getDate("bsed"), -1);
                dyn.set("bsed", child.getDate("establishmentdate"));
                dyn.set("bsled", newSled);
                dyn.set("enable", child.getString("enable"));
                dyn.set("disabledate", child.getDate("disabledate"));
                String sortCodeNumber = fillIndexWithZero(child.getString("index"));
                dyn.set("sortcode", sortCodeNumber);
                dyn.set("index", child.getString("index"));
                childNode.getAdminSortCodeHisList().add(dyn);
            }
            DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey()));
            DynamicObjectUtils.copy(parentSortCodeHisList.get(i), dyn, AdminOrgHisDynamicUtils.getInstance().getMultiLanguageIgnoreKey());
            dyn.set("id", idCreator.getId());
            dyn.set("adminorg", child);
            dyn.set("bsed", parentSortCodeHisList.get(i).getDate("bsed"));
            dyn.set("bsled", parentSortCodeHisList.get(i).getDate("bsled"));
            dyn.set("enable", child.getString("enable"));
            dyn.set("disabledate", child.getDate("disabledate"));
            String sortCodeNumber = fillIndexWithZero(child.getString("index"));
            dyn.set("sortcode", parentSortCodeHisList.get(i).getString("sortcode") + "!" + sortCodeNumber);
            dyn.set("index", child.getString("index"));
            childNode.getAdminSortCodeHisList().add(dyn);
        }
        DynamicObject effectingAdminSort = childNode.getAdminSortCodeHisList().get(childNode.getAdminSortCodeHisList().size() - 1);
        for (int i = 0; i < childNode.getAdminSortCodeHisList().size() - 1; i++) {
            childNode.getAdminSortCodeHisList().get(i).set("boid", effectingAdminSort.getLong("id"));
        }
        effectingAdminSort.set("boid", 0L);
    }

    /**
     * Structure versions follow the same window pattern. Normal windows take the parent window's
     * long number plus the child's struct number, while the extra early window has no parent and
     * only the child's struct number.
     */
    private static void generateAdminStructVersionList(IdCreator idCreator, HRBaseServiceHelper adminStructServiceHelper, DynamicObject child, InitTreeNode childNode, List<DynamicObject> parentStructHisList) {
        for (int i = 0; i < parentStructHisList.size(); i++) {
            //子组织成立日期早于父组织第一条历史的生效日期时，补一条无父组织的历史
            if (i == 0 && child.getDate("establishmentdate").before(parentStructHisList.get(i).getDate("bsed"))) {
                DynamicObject childStruct = adminStructServiceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(parentStructHisList.get(i), childStruct, AdminOrgHisDynamicUtils.getInstance().getMultiLanguageIgnoreKey());
                childStruct.set("adminorg", child);
                childStruct.set("parentorg", null);
                childStruct.set("id", idCreator.getId());
                childStruct.set("structproject", 1010L);
                childStruct.set("enable", child.getString("enable"));
                childStruct.set("disabledate", child.getDate("disabledate"));
                childStruct.set("structlongnumber", child.getString("structnumber"));
                childStruct.set("level", childStruct.getString("structlongnumber").split("!").length);
                Date newSled = HRDateTimeUtils.addDay(parentStructHisList.get(i).getDate("bsed"), -1);
                childStruct.set("bsed", child.getDate("establishmentdate"));
                childStruct.set("bsled", newSled);
                childNode.getAdminStructHisList().add(childStruct);
            }
            DynamicObject childStruct = adminStructServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(parentStructHisList.get(i), childStruct, AdminOrgHisDynamicUtils.getInstance().getMultiLanguageIgnoreKey());
            childStruct.set("adminorg", child);
            // Every normal window uses the child's current parentorg, not the parent recorded in
            // that window.
            DynamicObject parentDynObj = child.getDynamicObject("parentorg");
            childStruct.set("parentorg", parentDynObj);
            childStruct.set("id", idCreator.getId());
            childStruct.set("enable", child.getString("enable"));
            childStruct.set("disabledate", child.getDate("disabledate"));
            childStruct.set("bsed", parentStructHisList.get(i).getDate("bsed"));
            childStruct.set("bsled", parentStructHisList.get(i).getDate("bsled"));
            childStruct.set("structproject", 1010L);
            childStruct.set("structlongnumber", parentStructHisList.get(i).getString("structlongnumber") + "!" + child.getString("structnumber"));
            childStruct.set("level", childStruct.getString("structlongnumber").split("!").length);
            childNode.getAdminStructHisList().add(childStruct);
        }
        DynamicObject effectingAdminStruct = childNode.getAdminStructHisList().get(childNode.getAdminStructHisList().size() - 1);
        for (int i = 0; i < childNode.getAdminStructHisList().size() - 1; i++) {
            childNode.getAdminStructHisList().get(i).set("boid", effectingAdminStruct.getLong("id"));
        }
        effectingAdminStruct.set("boid", 0L);
    }

    /**
     * Mirrors each admin-org version into an org-team version with the same id and boid, so both
     * histories share version ids. It must run after the admin-org versions exist and before
     * setSortCodeAndStructNumberAndLevel reads the last org-team row.
     */
    private static void generateChildrenOrgTeamVersionList(HRBaseServiceHelper orgServiceHelper, InitTreeNode childNode) {
        // The prefix is looked up once per node and reused for every version.
        String orgTeamNumberPrefix = OrgTeamSynService.getNumberByPrefixId(1010L);

        for (int i = 0; i < childNode.getHisList().size(); i++) {
            DynamicObject mainDyn = childNode.getHisList().get(i);
            DynamicObject adminOrgTeam = orgServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(mainDyn, adminOrgTeam);
            adminOrgTeam.set("id", mainDyn.getLong("id"));
            adminOrgTeam.set("boid", mainDyn.getLong("boid"));
            // The team number is the prefix for id 1010, an underscore, and the org number.
            adminOrgTeam.set("number", orgTeamNumberPrefix + "_" + mainDyn.getString("number"));
            adminOrgTeam.set("teamtype", 1010L);
            adminOrgTeam.set("orgtype", 1010L);
            // parent and org are copied straight from each admin-org version.
            adminOrgTeam.set("parent", mainDyn.get("parentorg"));
            adminOrgTeam.set("otclassify", 1010L);
            adminOrgTeam.set("bsed", mainDyn.getDate("bsed"));
            adminOrgTeam.set("firstbsed", mainDyn.getDate("firstbsed"));
            adminOrgTeam.set("enable", mainDyn.getString("enable"));
            adminOrgTeam.set("status", "C");
            adminOrgTeam.set("initstatus", mainDyn.getString("initstatus"));
            adminOrgTeam.set("org", mainDyn.get("org"));
            childNode.getOtHisList().add(adminOrgTeam);
        }
    }

    /**
     * Creates one admin-org version per remaining parent window, plus a parentless window when the
     * child predates the first one. All versions but the last get new ids and a boid equal to the
     * node id. The last takes the node id as its id and a null boid, so the effecting version
     * keeps the org's own id.
     */
    private static void generateChildrenAdminOrgVerionList(IdCreator idCreator, HRBaseServiceHelper serviceHelper, Set<Long> set, DynamicObject child, InitTreeNode childNode, List<DynamicObject> suitableParentHisList) {
        //step1:生成对于记录本身的生效历史
        for (int i = 0; i < suitableParentHisList.size(); i++) {
            DynamicObject parentHis = suitableParentHisList.get(i);
            //子组织成立日期早于父组织第一条历史的生效日期时，补一条无父组织的历史
            if (i == 0 && child.getDate("establishmentdate").before(parentHis.getDate("bsed"))) {
                DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(child, dynamicObject);
                dynamicObject.set("parentorg", null);
                // For adminorgtypestd 1030 or 1040, the early parentless window has no owning
                // company; every other type owns itself.
                dynamicObject.set("belongcompany", set.contains(child.getLong("adminorgtype.adminorgtypestd.id")) ? null : child);
                //失效日期为父组织该历史的生效日期-1
                Date newSled = HRDateTimeUtils.addDay(suitableParentHisList.get(i).getDate("bsed"), -1);
                dynamicObject.set("bsed", child.getDate("establishmentdate"));
                dynamicObject.set("bsled", newSled);
                dynamicObject.set("boid", childNode.getId());
                dynamicObject.set("id", idCreator.getId());
                childNode.getHisList().add(dynamicObject);
            }
            DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(child, dynamicObject);
            dynamicObject.set("bsed", suitableParentHisList.get(i).getDate("bsed"));
            dynamicObject.set("bsled", suitableParentHisList.get(i).getDate("bsled"));
            // For those two types, the owning company is the current parentorg's belongcompany,
            // which requires parentorg to be set on the child.
            dynamicObject.set("belongcompany", set.contains(child.getLong("adminorgtype.adminorgtypestd.id")) ? child.getDynamicObject("parentorg").get("belongcompany") : child);
            dynamicObject.set("boid", childNode.getId());
            dynamicObject.set("id", idCreator.getId());
            if (i == suitableParentHisList.size() - 1) {
                dynamicObject.set("boid", null);
                dynamicObject.set("id", childNode.getId());
            }
            childNode.getHisList().add(dynamicObject);
        }
        //合并belongcompany和父组织都相同的相邻历史
        combineVersionIfNeed(childNode);
        // Re-applied after merging so the effecting tail keeps the node id and a null boid,
        // whatever the merge did.
        childNode.getHisList().get(childNode.getHisList().size() - 1).set("id", childNode.getId());
        childNode.getHisList().get(childNode.getHisList().size() - 1).set("boid", null);
    }

    /**
     * 将每种历史的第一条记录的生效日期设为组织成立日期
     *
     * @param child
     * @param childNode
     */
    private static void setBsedOnylOne(DynamicObject child, InitTreeNode childNode) {
        // The first row of every list starts on the founding date, even when it was copied from a
        // parent window that began later.
        if (childNode.getHisList().size() != 0) {
            childNode.getHisList().get(0).set("bsed", child.getDate("establishmentdate"));
        }
        if (childNode.getOtHisList().size() != 0) {
            childNode.getOtHisList().get(0).set("bsed", child.getDate("establishmentdate"));
        }
        if (childNode.getAdminStructHisList().size() != 0) {
            childNode.getAdminStructHisList().get(0).set("bsed", child.getDate("establishmentdate"));
        }
        if (childNode.getOrgTeamStructHisList().size() != 0) {
            childNode.getOrgTeamStructHisList().get(0).set("bsed", child.getDate("establishmentdate"));
        }
        if (childNode.getAdminSortCodeHisList().size() != 0) {
            childNode.getAdminSortCodeHisList().get(0).set("bsed", child.getDate("establishmentdate"));
        }
    }

    /**
     * Merges neighbouring parented versions with the same belongcompany and parent ids by
     * stretching bsled, and puts parentless versions in front. Example: windows for 2019 and for
     * 2020 onward with equal ids become one window from 2019 onward, carrying the later row's id
     * and boid.
     */
    private static void combineVersionIfNeed(InitTreeNode childNode) {
        List<DynamicObject> hisList = childNode.getHisList();
        List<DynamicObject> tempList = new ArrayList<>(hisList.size());
        //区分有父组织与无父组织的历史
        List<DynamicObject> hasParentHis = hisList.stream().filter(dyn -> dyn.getLong("parentorg.id") != 0).collect(Collectors.toList());
        List<DynamicObject> noHasParentHis = hisList.stream().filter(dyn -> dyn.getLong("parentorg.id") == 0).collect(Collectors.toList());

        // get(0) throws IndexOutOfBoundsException if no version has a parent.
        tempList.add(hasParentHis.get(0));
        for (int i = 1; i < hasParentHis.size(); i++) {
            DynamicObject beforeVersion = tempList.get(tempList.size() - 1);
            DynamicObject afterVersion = hasParentHis.get(i);
            if (beforeVersion.getLong("belongcompany.id") == afterVersion.getLong("belongcompany.id")
                    && beforeVersion.getLong("parentorg.id") == afterVersion.getLong("parentorg.id")) {
                beforeVersion.set("bsled", afterVersion.getDate("bsled"));
                // Only a merge into the final row moves that row's id and boid onto the merged
                // row, so the effecting version keeps the node's id.
                if (i == hasParentHis.size() - 1) {
                    beforeVersion.set("id", afterVersion.getLong("id"));
                    beforeVersion.set("boid", afterVersion.getLong("boid"));
                }
            } else {
                tempList.add(afterVersion);
            }
        }
        childNode.setHisList(tempList);
        // Parentless versions go before all parented ones; they end the day before the first
        // parent window, so the date order holds.
        childNode.getHisList().addAll(0, noHasParentHis);
    }


    /**
     * 根据行政组织类型，将组织分别加入集团、公司、部门列表，并设置所属公司
     *
     * @param dynamicObject
     * @param groupDynList
     * @param companyDynList
     * @param departmentDynList
     * @param allParentOrgMap
     */
    private static void addGroupCompDepDynByOrgType(DynamicObject dynamicObject, List<DynamicObject> groupDynList, List<DynamicObject> companyDynList, List<DynamicObject> departmentDynList, Map<String, DynamicObject> allParentOrgMap) {
        // AdminOrgType.getById must resolve the standard type id; requireNonNull throws
        // NullPointerException otherwise.
        long adminOrgTypeId = dynamicObject.getLong("adminorgtype.adminorgtypestd.id");
        switch (Objects.requireNonNull(AdminOrgType.getById(adminOrgTypeId))) {
            // A group gets both a group row and a company row, and owns itself as company.
            case GROUP:
                DynamicObject groupDyn = AdminOrgHisServiceHelper.buildNewHisDynamicObject(dynamicObject, AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
                groupDynList.add(groupDyn);
                DynamicObject companyDyn = AdminOrgHisServiceHelper.buildNewHisDynamicObject(dynamicObject, AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
                companyDynList.add(companyDyn);
                dynamicObject.set("belongcompany", dynamicObject);
                break;
            case COMPANY:
                DynamicObject company = AdminOrgHisServiceHelper.buildNewHisDynamicObject(dynamicObject, AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
                companyDynList.add(company);
                dynamicObject.set("belongcompany", dynamicObject);
                break;
            // A department owns itself as department and takes its nearest company or group
            // ancestor as owning company. A region only gets that owning company, and any other
            // type is left unchanged.
            case DEPARTMENT:
                DynamicObject departmentDyn = AdminOrgHisServiceHelper.buildNewHisDynamicObject(dynamicObject, AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
                departmentDynList.add(departmentDyn);
                dynamicObject.set("belongdept", dynamicObject);
                dynamicObject.set("belongcompany", findBelongCompany(allParentOrgMap, dynamicObject));
                break;
            case REGION:
                dynamicObject.set("belongcompany", findBelongCompany(allParentOrgMap, dynamicObject));
                break;
            default:
                break;
        }
    }

    /**
     * 根据组织层级关系递归找到父组织中的第一个公司或者集团组织
     *
     * @return
     */
    public static DynamicObject findBelongCompany(Map<String, DynamicObject> allParentOrgMap, DynamicObject currentOrg) {
        // Walks up through parentorg, looking up each parent by number in allParentOrgMap.
        // Example: department D under department C under company B returns B. It returns null when
        // the chain ends without a company or group, and every parent met on the way must be in
        // the map.
        DynamicObject parentOrg = currentOrg.getDynamicObject("parentorg");
        if (Objects.isNull(parentOrg)) {
            return null;
        }
        DynamicObject parent = allParentOrgMap.get(parentOrg.getString("number"));
        // The parent's type is read from the map entry, so for a batch parent the type resolved
        // during this batch is what counts.
        long parentOrgTypeStdId = parent.getLong("adminorgtype.adminorgtypestd" + ".id");
        if (parentOrgTypeStdId == AdminOrgType.COMPANY.getId() || parentOrgTypeStdId == AdminOrgType.GROUP.getId()) {
            return parent;
        }
        return findBelongCompany(allParentOrgMap, parent);
    }

    /**
     * 构建参数
     *
     * @param dynArrays
     * @param groupDynList
     * @param companyDynList
     * @param departmentDynList
     * @return
     */
    public static List<HisVersionParamBo> constructOrgBasicInfoHisParam(DynamicObject[] dynArrays, List<DynamicObject> groupDynList, List<DynamicObject> companyDynList, List<DynamicObject> departmentDynList) {
        // Each non-empty group yields one parameter, in the order base record, group, company,
        // department.
        List<HisVersionParamBo> listHisVersionParamBo = new ArrayList<>(16);
        LOGGER.info(String.format(Locale.ROOT,"kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper.constructOrgBasicInfoHisParam() dynArrays size = %s",dynArrays.length));
        if (dynArrays.length != 0) {
            HisVersionParamBo adminOrgHisVersionParam = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(dynArrays, AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), false);
            listHisVersionParamBo.add(adminOrgHisVersionParam);
        }
        if (!CollectionUtils.isEmpty(groupDynList)) {
            HisVersionParamBo groupHisVersionParam = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(groupDynList.toArray(new DynamicObject[0]), AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(), false);
            listHisVersionParamBo.add(groupHisVersionParam);
        }
        if (!CollectionUtils.isEmpty(companyDynList)) {
            HisVersionParamBo companyHisVersionParam = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(companyDynList.toArray(new DynamicObject[0]), AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), false);
            listHisVersionParamBo.add(companyHisVersionParam);
        }
        if (!CollectionUtils.isEmpty(departmentDynList)) {
            HisVersionParamBo departmentHisVersionParam = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(departmentDynList.toArray(new DynamicObject[0]), AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), false);
            listHisVersionParamBo.add(departmentHisVersionParam);
        }
        return listHisVersionParamBo;
    }

    /**
     *
     * @param numberSet
     * @param isValidate 为false时按视图01过滤
     * @return
     */
    public static Map<String, DynamicObject> getBaseOrgInfoMap(Set<String> numberSet,boolean isValidate) {
        // Keeps, per org number, the first unfrozen structure row whose view number is 01. With
        // isValidate true the query spans all views, but rows of other views are still skipped, so
        // numbers without a 01 row are absent in either mode.
        Map<String, DynamicObject> baseOrgInfoMap = new HashMap<>();
        Map<String, List<DynamicObject>> baseOrgInfoToList = new HashMap<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_adminorg_structure");
        List<QFilter> qFilters= Lists.newArrayListWithCapacity(3);
        QFilter numberFilters = new QFilter("org.number", "in",numberSet);
        qFilters.add(numberFilters);
        if(!isValidate) {
            QFilter viewFilters = new QFilter("view.number", "=", "01");
            qFilters.add(viewFilters);
        }
        QFilter freezsFilters = new QFilter("isfreeze", "=", Boolean.FALSE);
        qFilters.add(freezsFilters);
        String selectFields = "id,org,parent,view";
        DynamicObject[] query = serviceHelper.query(selectFields, qFilters.toArray(new QFilter[0]));
        if(query!=null&& query.length>0){
            baseOrgInfoToList = Arrays.stream(query).collect(Collectors.groupingBy(dy1 -> dy1.getString("org.number")));
            for(Map.Entry<String, List<DynamicObject>> entry:baseOrgInfoToList.entrySet()){
                for(DynamicObject dy:entry.getValue()){
                    if(HRStringUtils.equals("01",dy.getString("view.number"))){
                        baseOrgInfoMap.put(entry.getKey(), dy);
                        break;
                    }
                }
            }
        }
        return baseOrgInfoMap;
    }





    /**
     * Returns the subset of orgIds that have an unfrozen structure row of view 01.
     */
    public static Set<Long> getBaseOrgInfoMapById(Set<Long> orgIds) {
        Set<Long> baseOrgIds = new HashSet<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_adminorg_structure");
        QFilter idFilters = new QFilter("org.id", "in",orgIds);
        QFilter viewFilters = new QFilter("view.number", "=", "01");
        QFilter freezsFilters = new QFilter("isfreeze", "=", Boolean.FALSE);

        String selectFields = "id,org,parent";
        DynamicObject[] query = serviceHelper.query(selectFields, new QFilter[]{idFilters,viewFilters,freezsFilters});
        if(query!=null&& query.length>0){
            Arrays.stream(query).forEach(dy -> {
                baseOrgIds.add(dy.getLong("org.id"));
            });
        }
        return baseOrgIds;
    }



    /**
     * Groups unfrozen view-01 structure rows by org name. One name can map to several orgs, and
     * names with no row are absent from the result.
     */
    public static Map<String, List<DynamicObject>> getBaseOrgInfoMapByName(Set<String> nameSet) {
        Map<String,List<DynamicObject>> baseOrgInfoMap = new HashMap<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_adminorg_structure");
        QFilter numberFilters = new QFilter("org.name", "in",nameSet);
        //去除冻结组织
        QFilter freezsFilters = new QFilter("isfreeze", "=", Boolean.FALSE);
        QFilter viewFilters = new QFilter("view.number", "=", "01");

        String selectFields = "id,org,parent,view";
        DynamicObject[] query = serviceHelper.query(selectFields, new QFilter[]{numberFilters,viewFilters,freezsFilters});
        if(query!=null&& query.length>0){
            baseOrgInfoMap = Arrays.stream(query).collect(Collectors.groupingBy(dy -> dy.getString("org.name")));
        }
        return baseOrgInfoMap;
    }

}
