/*
 * Computes staffing quotas and how much of each quota is occupied, for use organizations,
 * positions, jobs, labor relation types and up to five configurable dimensions. There are two
 * paths. The list constructor keeps a batch of StaffQueryInParam and registers a dimension config
 * per entity name, so the no-argument query methods group those inputs by date window, load quota
 * rows through ORM filters and attach the filtered occupancy rows. The date-and-id methods instead
 * build raw SQL, count held and in-transit occupancy per quota row and return remaining-quota
 * maps. Both paths share the entity-name keyed loader maps filled in init, the staff-case
 * exclusion in filterStaffCase and the key built by getOccupyKey.
 */
package kd.hr.haos.business.service.staff.occupy.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.DutyOrgDetailRepository;
import kd.hr.haos.business.domain.repository.staff.MuldimDetailRepository;
import kd.hr.haos.business.domain.repository.staff.MuldimUseStaffRepository;
import kd.hr.haos.business.domain.repository.staff.OrgUseStaffDetailRepository;
import kd.hr.haos.business.domain.repository.staff.PersonChangeEventRepository;
import kd.hr.haos.business.domain.repository.staff.PersonStaffInfoRepository;
import kd.hr.haos.business.domain.repository.staff.StaffCaseRepository;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.service.staff.bean.DutyOrgTreeDataBo;
import kd.hr.haos.business.service.staff.bean.OccupyStaffResult;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;
import kd.hr.haos.business.service.staff.occupy.bean.QueryStaffDetailParam;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDetailBO;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDimenPropertyBO;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDimensionConfig;
import kd.hr.haos.business.service.staff.occupy.core.AbstractStaffOccupyService;
import kd.hr.haos.business.service.staff.occupy.core.StaffOccupyServiceCreator;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.util.TimeConvertUtil;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.haos.common.util.tree.FindSubNode;
import kd.hr.haos.common.util.tree.FindSubTree;
import kd.hr.haos.common.util.tree.Node;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Constructors fill the instance fields. The repository fields hold the objects returned by each
 * repository's getInstance, though some methods call getInstance directly instead.
 */
public class StaffOccupyServiceImpl implements IStaffOccupyService, OrgStaffConstants {

    private static final Log logger = LogFactory.getLog(StaffOccupyServiceImpl.class);

    /**
     * These are the keys of the map that getSingleDimensionSqlAndParam builds and
     * getStaffDetailByOrgId reads. The SQL text is stored as a StringBuilder and turned into a
     * String with toString; the bind parameters are stored as an Object[].
     */
    private static final String QUERY_SQL = "querySql";
    private static final String QUERY_PARAM = "queryParam";

    /**
     * Maps an entity name to its dimension config: the detail entity, the key id and name property
     * paths, the input properties an input must supply, and a dimension id. Only the list
     * constructor fills it, through dimensionConfigMapInit; checkAndGetDetail reads it.
     */
    private Map<String, StaffDimensionConfig> dimensionConfigMap = Maps.newHashMapWithExpectedSize(
            16);

    /**
     * The batch of inputs. Only the list constructor assigns it, so it stays null after the
     * no-argument constructor. queryStaffOccupyInfo, checkAndGetDetail and the three-argument
     * queryStaffInfo read it.
     */
    private List<StaffQueryInParam> staffQueryInParams;

    /**
     * SQL builders keyed by entity name, used by getStaffDetailByOrgId. init registers
     * haos_useorgdetail and haos_muldimendetail, both pointing at one builder that branches on the
     * entity name inside the parameter.
     */
    Map<String, Function<QueryStaffDetailParam, Map<String, Object>>> commonFunctionMap = Maps.newHashMapWithExpectedSize(
            16);
    /**
     * ORM quota loaders keyed by entity name, used by getStaffDetailById(String, List). init
     * registers the four fixed entities, and dynamicDimensionConfigMapInit adds
     * haos_muldimendetail4 to 8 for the dimensions the repository lists.
     */
    Map<String, Function<QueryStaffDetailParam, DynamicObject[]>> functionMap = Maps.newHashMapWithExpectedSize(
            16);

    private PersonStaffInfoRepository personStaffInfoRepository = PersonStaffInfoRepository.getInstance();

    private UseOrgDetailRepository useOrgDetailRepository = UseOrgDetailRepository.getInstance();

    private MuldimDetailRepository muldimDetailRepository = MuldimDetailRepository.getInstance();

    private OrgUseStaffDetailRepository useStaffDetailRepository = OrgUseStaffDetailRepository.getInstance();

    private MuldimUseStaffRepository muldimUseStaffRepository = MuldimUseStaffRepository.getInstance();

    /**
     * Builds the four fixed configs. Each non-use-org config lists the shared use-org property
     * first and its own property second. So checkAndGetDetail demands both a team id and the
     * dimension id from an input, and the ORM filter applies both. These property objects act as
     * templates: buildStaffDetailParam copies them before adding ids, so no ids are added to these
     * shared instances. The last argument matches the dimension id that the corresponding query
     * method passes to queryStaffInfo.
     */
    private void dimensionConfigMapInit() {
        StaffDimenPropertyBO useOrgPropertyBO = new StaffDimenPropertyBO("useorg.boid",
                StaffQueryInParam::getOrgTeamId);
        StaffDimenPropertyBO positionPropertyBO = new StaffDimenPropertyBO("dutyworkrole",
                StaffQueryInParam::getDutyWorkRoleId);
        StaffDimenPropertyBO jobPropertyBO = new StaffDimenPropertyBO("job",
                StaffQueryInParam::getJobId);
        StaffDimenPropertyBO laborPropertyBO = new StaffDimenPropertyBO("laborreltype",
                StaffQueryInParam::getLaborRelTypeId);

        StaffDimensionConfig useOrgConfig = new StaffDimensionConfig("haos_useorgdetail",
                "useorg.boid", Collections.singletonList(useOrgPropertyBO), 0L);
        List<StaffDimenPropertyBO> positionPropertyBOs = Lists.newArrayListWithExpectedSize(16);
        positionPropertyBOs.add(useOrgPropertyBO);
        positionPropertyBOs.add(positionPropertyBO);
        StaffDimensionConfig positionConfig = new StaffDimensionConfig("haos_muldimendetail",
                "dutyworkrole.id", "dutyworkrole.name", positionPropertyBOs, 1010L);

        List<StaffDimenPropertyBO> jobPropertyBOs = Lists.newArrayListWithExpectedSize(16);
        jobPropertyBOs.add(useOrgPropertyBO);
        jobPropertyBOs.add(jobPropertyBO);
        StaffDimensionConfig jobConfig = new StaffDimensionConfig("haos_muldimendetail2", "job.id",
                "job.name", jobPropertyBOs, 1020L);

        List<StaffDimenPropertyBO> laborPropertyBOs = Lists.newArrayListWithExpectedSize(16);
        laborPropertyBOs.add(useOrgPropertyBO);
        laborPropertyBOs.add(laborPropertyBO);
        StaffDimensionConfig laborRelTypeConfig = new StaffDimensionConfig("haos_muldimendetail3",
                "laborreltype.id", "laborreltype.name", laborPropertyBOs, 1050L);

        dimensionConfigMap.put("haos_useorgdetail", useOrgConfig);
        dimensionConfigMap.put("haos_muldimendetail", positionConfig);
        dimensionConfigMap.put("haos_muldimendetail2", jobConfig);
        dimensionConfigMap.put("haos_muldimendetail3", laborRelTypeConfig);

        // The dynamic dimensions reuse the same use-org template. An identifier outside basicdata1
        // to basicdata5 throws from getDimensionPageIdByMark and aborts construction.
        dynamicDimensionConfigMapInit(useOrgPropertyBO);
    }

    /**
     * Construction reads every staff dimension from the repository. Building an instance therefore
     * costs a query and fails when a dimension identifier has no mapped entity name.
     */
    public StaffOccupyServiceImpl(List<StaffQueryInParam> staffQueryInParams) {
        this.staffQueryInParams = staffQueryInParams;
        init();
        dimensionConfigMapInit();
    }

    /**
     * Leaves staffQueryInParams null and dimensionConfigMap empty. The date-and-id methods,
     * queryUseAndDutyStaffInfo and filterUsestaff do not read either field; the batch methods do.
     */
    public StaffOccupyServiceImpl() {
        init();
    }

    private void init() {
        commonFunctionMap.put("haos_useorgdetail",
                (Function<QueryStaffDetailParam, Map<String, Object>>) this::getSingleDimensionSqlAndParam);
        commonFunctionMap.put("haos_muldimendetail",
                (Function<QueryStaffDetailParam, Map<String, Object>>) this::getSingleDimensionSqlAndParam);
        functionMap.put("haos_useorgdetail",
                (Function<QueryStaffDetailParam, DynamicObject[]>) this::getUseOrgDetailArr);
        functionMap.put("haos_muldimendetail",
                (Function<QueryStaffDetailParam, DynamicObject[]>) this::getDimensionDetailArr);
        functionMap.put("haos_muldimendetail2",
                (Function<QueryStaffDetailParam, DynamicObject[]>) this::getDimensionDetailArr);
        functionMap.put("haos_muldimendetail3",
                (Function<QueryStaffDetailParam, DynamicObject[]>) this::getDimensionDetailArr);

    }

    @Override
    public StaffQueryOutParamMap queryStaffOccupyInfo() {
        logger.info("StaffOccupyService.queryStaffOccupyInfo.staffQueryInParams:{}",
                JSONObject.toJSONString(this.staffQueryInParams));
        StaffQueryOutParamMap resultMap = new StaffQueryOutParamMap();
        // The occupy service is chosen once for the whole batch, based on all inputs, and then
        // applied per input.
        AbstractStaffOccupyService occupyService = StaffOccupyServiceCreator.getInstance(
                        this.staffQueryInParams)
                .getOccupyService();
        logger.info("StaffOccupyService.queryStaffOccupyInfo.begin!");
        for (StaffQueryInParam staffQueryInParam : this.staffQueryInParams) {
            StaffQueryOutParam staffQueryOutParam = new StaffQueryOutParam();
            Long candidateId = staffQueryInParam.getCandidateId();
            Long personId = staffQueryInParam.getPersonId();
            Long depEmpId = staffQueryInParam.getDepEmpId();
            staffQueryOutParam.setCandidateId(candidateId);
            staffQueryOutParam.setDepEmpId(depEmpId);
            staffQueryOutParam.setPersonId(personId);
            staffQueryOutParam.setOrgTeamId(staffQueryInParam.getOrgTeamId());
            // These defaults (not controlled, not over staffing, allowed) are returned untouched
            // for inputs that skip the calculation, and they are the starting state for those that
            // run it.
            staffQueryOutParam.setControl(false);
            staffQueryOutParam.setOverStaffing(false);
            staffQueryOutParam.setAllow(true);
            // Key example: depEmpId null with candidateId 42 gives "C42"; depEmpId 7 gives "D7"
            // whatever the candidate id. Inputs that produce the same key are put under the same
            // key of resultMap.
            String occupyKey = depEmpId == null ? "C" + candidateId : "D" + depEmpId;
            Map<String, Object> otherParamMap = staffQueryInParam.getOther();
            Object isOccupyStaff = otherParamMap == null ? null
                    : otherParamMap.get("isOccupyStaff");
            // The calculation is skipped only for the String values "false" or "0" and for Boolean
            // false. An Integer 0 or the String "FALSE" still runs the calculation, because the
            // String comparison is case sensitive and other types are not checked.
            if (isOccupyStaff != null
                    && ((isOccupyStaff instanceof String && ("false".equals(
                    isOccupyStaff) || "0".equals(isOccupyStaff)))
                    || (isOccupyStaff instanceof Boolean && !(Boolean) isOccupyStaff))) {
                resultMap.put(occupyKey, staffQueryOutParam);
                continue;
            }
            // The calculation writes into staffQueryOutParam, which is then stored under the
            // input's key.
            occupyService.invokeStaffOccupyCalc(staffQueryInParam, staffQueryOutParam);
            resultMap.put(occupyKey, staffQueryOutParam);
        }
        logger.info("StaffOccupyService.queryStaffOccupyInfo.StaffQueryOutParamMap:{}",
                JSONObject.toJSONString(resultMap));
        return resultMap;
    }

    @Override
    public Map<String, StaffDetailBO> queryUseStaffInfo() {
        // checkAndGetDetail returns null for an empty batch or when no input has a team id;
        // queryStaffInfo then returns an empty map. With dimension 0, keys are the staff year
        // followed by the use-org bo.
        List<StaffDetailBO> staffDetailBOs = checkAndGetDetail("haos_useorgdetail");
        return queryStaffInfo("haos_useorgdetail", staffDetailBOs, 0L);
    }

    @Override
    public Map<String, Map<String, Object>> queryUseStaffInfo(Date queryDate, List<Long> useOrgIds) {
        // An empty id list gives null here, while the three-argument overload gives an empty map.
        if (CollectionUtils.isEmpty(useOrgIds)) {
            return null;
        } else {
            if (queryDate == null) {
                queryDate = new Date();
            }

            QueryStaffDetailParam queryStaffDetailParam = new QueryStaffDetailParam();
            queryStaffDetailParam.setEntityName("haos_useorgdetail");
            queryStaffDetailParam.setRelDate(queryDate);
            // queryDate sets both the staff-year window and the month whose quota column the SQL
            // reads. It also serves as the occupancy and staff-case date below.
            queryStaffDetailParam.setStaffYear(queryDate);
            queryStaffDetailParam.setEntryBoList(useOrgIds);
            List<StaffDetailBO> staffDetailBOs = this.getStaffDetailById(queryStaffDetailParam);
            return queryStaffInfo("haos_useorgdetail", queryDate, staffDetailBOs, 0L);
        }
    }

    @Override
    public Map<String, Map<String, Object>> queryUseStaffInfo(Date queryDate, List<Long> useOrgIds, Date staffDate) {
        if (CollectionUtils.isEmpty(useOrgIds)) {
            return Maps.newHashMap();
        } else {
            if (queryDate == null) {
                queryDate = new Date();
            }

            QueryStaffDetailParam queryStaffDetailParam = new QueryStaffDetailParam();
            queryStaffDetailParam.setEntityName("haos_useorgdetail");
            queryStaffDetailParam.setRelDate(queryDate);
            // staffDate sets the staff-year window, and queryDate picks the monthly quota column.
            // Occupancy and the staff-case filter use the last day of the current month, not
            // queryDate.
            queryStaffDetailParam.setStaffYear(staffDate);
            queryStaffDetailParam.setEntryBoList(useOrgIds);
            List<StaffDetailBO> staffDetailBOs = this.getStaffDetailById(queryStaffDetailParam);
            return queryStaffInfo("haos_useorgdetail", OrgDateTimeUtil.getLastDayOfMonth(new Date()), staffDetailBOs, 0L);
        }
    }

    @Deprecated
    @Override
    public Map<String, Map<String, Object>> queryUseStaffInfo(long staffId, Date queryDate) {
        // Looks up the staff's year and every use-org bo recorded under the staff, then reuses the
        // date-and-id path with that year as the staff-year window. Unlike the other overloads,
        // this one does not replace a null queryDate with the current date.
        DynamicObject staffDy = StaffRepository.getInstance().queryStaffById("year", staffId);
        Date staffYear = staffDy.getDate("year");
        DynamicObject[] useOrgDetails = UseOrgDetailRepository.getInstance()
                .queryUseOrgDetailByStaffId("useorgbo", staffId);
        List<Long> useOrgBoList = Arrays.stream(useOrgDetails).map(dy -> dy.getLong("useorgbo")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(useOrgBoList)) {
            return Maps.newHashMap();
        }

        QueryStaffDetailParam queryStaffDetailParam = new QueryStaffDetailParam();
        queryStaffDetailParam.setEntityName("haos_useorgdetail");
        queryStaffDetailParam.setRelDate(queryDate);
        queryStaffDetailParam.setEntryBoList(useOrgBoList);
        queryStaffDetailParam.setStaffYear(staffYear);

        // TimeLogger records the time spent on loading the quota rows and on counting the
        // occupancy.
        TimeLogger timeLogger = TimeLogger.create();
        timeLogger.start();
        List<StaffDetailBO> staffDetailBOs = getStaffDetailById(queryStaffDetailParam);
        timeLogger.check("getStaffDetailById");
        Map<String, Map<String, Object>> stringMapMap = queryStaffInfo("haos_useorgdetail", queryDate, staffDetailBOs, 0L);
        timeLogger.check("queryStaffInfo");
        return stringMapMap;
    }

    @Override
    public OccupyStaffResult queryUseAndDutyStaffInfo(Date queryDate, long staffId, Date year) {
        // Loads the use-org entries of the staff with their parent entry ids, plus its duty-org
        // quota entries. The tree below rolls occupancy up the use-org hierarchy, so that a duty
        // org can report the counts of the whole subtree under its matching use org.
        DynamicObject[] useOrgDetails = UseOrgDetailRepository.getInstance().queryUseOrgDetailByStaffId("id, useorg.boid, pid", staffId);
        DynamicObject[] dutyOrgDetails = DutyOrgDetailRepository.getInstance().queryOriginalByStaff("staff.org.id, staffcount, elasticcount, elasticcontrol, controlstrategy, dutyorg.boid", staffId);
        Set<Long> dutyOrgBoSet = Arrays.stream(dutyOrgDetails).map(dy -> dy.getLong("dutyorg.boid")).collect(Collectors.toSet());

        // 使用组织id vs 使用组织分录id
        Map<Long, Long> useOrgBoVsEntryId = Arrays.stream(useOrgDetails)
                .collect(Collectors.toMap(dy -> dy.getLong("useorg.boid"),
                        dy -> dy.getLong("id"),
                        (oldValue, newValue) -> newValue));

        // 使用组织分录id vs 父级分录id
        Map<Long, Long> entryIdVsParentEntryId = Arrays.stream(useOrgDetails)
                .collect(Collectors.toMap(dy -> dy.getLong("id"),
                        dy -> dy.getLong("pid")));

        // 查询使用组织人数
        Map<String, Map<String, Object>> useOrgVsStaffNumMap = queryUseStaffInfo(queryDate,
                Lists.newArrayList(useOrgBoVsEntryId.keySet()), year);

        // 组织人数默认值
        Map<String, Object> zeroMap = new HashMap<>();
        // Fallback for use orgs that produced no quota row, so every entry still becomes a tree
        // node, with all counts at zero.
        zeroMap.put("staffNum", 0);
        zeroMap.put("holdStaff", 0);
        zeroMap.put("inTranHoldStaff", 0);
        zeroMap.put("inTranReleaseStaff", 0);
        zeroMap.put("entryInTransit", 0);
        zeroMap.put("transferInTransit", 0);
        zeroMap.put("transferOutTransit", 0);
        zeroMap.put("departInTransit", 0);
        zeroMap.put("remainStaffNum", 0);

        // 使用组织分录id vs 组织树节点数据
        Map<Long, DutyOrgTreeDataBo> useOrgBoVsUseOrgDetail = Arrays.stream(useOrgDetails)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> {
                    Map<String, Object> stringObjectMap = useOrgVsStaffNumMap
                            .getOrDefault(dy.getString("useorg.boid"), zeroMap);

                    DutyOrgTreeDataBo dutyOrgTreeDataBo = new DutyOrgTreeDataBo();
                    // The casts rely on the counts being stored as Integer, which
                    // buildStaffOccupyResultMap does by autoboxing int values. holdStaff,
                    // inTranHoldStaff and inTranReleaseStaff are written only when occupancy rows
                    // exist, so the getOrDefault value 0 covers the other cases.
                    dutyOrgTreeDataBo.setStaff((Integer) stringObjectMap.getOrDefault("staffNum", 0));
                    dutyOrgTreeDataBo.setHoldStaff((Integer) stringObjectMap.getOrDefault("holdStaff", 0));
                    dutyOrgTreeDataBo.setInTranHoldStaff((Integer) stringObjectMap.getOrDefault("inTranHoldStaff", 0));
                    dutyOrgTreeDataBo.setInTranReleaseStaff((Integer) stringObjectMap.getOrDefault("inTranReleaseStaff", 0));

                    dutyOrgTreeDataBo.setRemainStaff((Integer) stringObjectMap.getOrDefault("remainStaffNum", 0));
                    dutyOrgTreeDataBo.setEntryInTransit((Integer) stringObjectMap.getOrDefault("entryInTransit", 0));
                    dutyOrgTreeDataBo.setTransferInTransit((Integer) stringObjectMap.getOrDefault("transferInTransit", 0));
                    dutyOrgTreeDataBo.setTransferOutTransit((Integer) stringObjectMap.getOrDefault("transferOutTransit", 0));
                    dutyOrgTreeDataBo.setDepartInTransit((Integer) stringObjectMap.getOrDefault("departInTransit", 0));

                    return dutyOrgTreeDataBo;
                }));

        // 构造组织树
        FindSubTree<DutyOrgTreeDataBo> findSubTree = FindSubTree.create(entryIdVsParentEntryId, useOrgBoVsUseOrgDetail);
        // 挂载回调
        Consumer<FindSubNode<DutyOrgTreeDataBo>> visitor = findSubNode -> {
            // Passes each child's data to the parent's DutyOrgTreeDataBo.add. Because children are
            // visited first, what a parent receives from a child already includes that child's
            // descendants.
            findSubNode.getChildList().stream().map(Node::getData).forEach(tree -> findSubNode.getData().add(tree));
        };
        findSubTree.setFindSubVisitor(visitor);
        // 后序遍历
        findSubTree.initSub();

        // 组织定编人数
        Map<String, Integer> dutyOrgBoVsStaffNum = Arrays.stream(dutyOrgDetails)
                .map(this::buildStaffDetailBo).collect(Collectors.toMap(staffDetailBO -> String.valueOf(staffDetailBO.getDutyOrgId()),
                        StaffDetailBO::getStaffNum));

        // 组织占编数
        Map<String, Map<String, Object>> dutyOrgBoVsStaffNumMap = dutyOrgBoSet.stream()
                .collect(Collectors.toMap(String::valueOf, bo -> {
                    // The duty-org bo is used as a use-org bo key here. A duty org therefore needs
                    // a use-org entry with the same bo under this staff in order to find its tree
                    // node.
                    DutyOrgTreeDataBo dutyOrgTreeDataBo = findSubTree.get(useOrgBoVsEntryId.get(bo));

                    HashMap<String, Object> result = new HashMap<>();
                    int dutyOrgStaff = dutyOrgBoVsStaffNum.get(String.valueOf(bo));
                    result.put("staffNum", dutyOrgStaff);
                    result.put("holdStaff", dutyOrgTreeDataBo.getHoldStaff());
                    result.put("inTranHoldStaff", dutyOrgTreeDataBo.getInTranHoldStaff());
                    result.put("inTranReleaseStaff", dutyOrgTreeDataBo.getInTranReleaseStaff());
                    result.put("entryInTransit", dutyOrgTreeDataBo.getEntryInTransit());
                    result.put("transferInTransit", dutyOrgTreeDataBo.getTransferInTransit());
                    result.put("transferOutTransit", dutyOrgTreeDataBo.getTransferOutTransit());
                    result.put("departInTransit", dutyOrgTreeDataBo.getDepartInTransit());
                    // The remainder starts from the duty-org quota, not from the summed use-org
                    // quotas. With quota 10, holdStaff 6, inTranHoldStaff 2 and inTranReleaseStaff
                    // 1, the result is 10 - 6 - 2 - 1 = 1.
                    result.put("remainStaffNum", dutyOrgStaff - dutyOrgTreeDataBo.getHoldStaff() - dutyOrgTreeDataBo.getInTranHoldStaff() - dutyOrgTreeDataBo.getInTranReleaseStaff());
                    return result;
                }));

        // The use-org figures are returned per use org as queried, without the subtree rollup;
        // only the duty-org figures include it.
        OccupyStaffResult occupyStaffResult = new OccupyStaffResult();
        occupyStaffResult.setDutyOrgMap(dutyOrgBoVsStaffNumMap);
        occupyStaffResult.setUseOrgMap(useOrgVsStaffNumMap);
        return occupyStaffResult;
    }

    /**
     * Maps a duty-org quota row. staffcount is handed to buildStrategySpringValue after the
     * control strategy and elastic fields are set; queryUseAndDutyStaffInfo then reads the
     * resulting getStaffNum.
     */
    private StaffDetailBO buildStaffDetailBo(DynamicObject dy) {
        StaffDetailBO staffDetailBO = new StaffDetailBO();
        staffDetailBO.setOrgId(dy.getLong("staff.org.id"));
        staffDetailBO.setElasticControl(dy.getString("elasticcontrol"));
        staffDetailBO.setElasticCount(dy.getInt("elasticcount"));
        staffDetailBO.setControlStrategy(dy.getString("controlstrategy"));
        staffDetailBO.buildStrategySpringValue(dy.getInt("staffcount"));
        staffDetailBO.setDutyOrgId(dy.getLong("dutyorg.boid"));
        return staffDetailBO;
    }

    /**
     * Sends the date-and-id queries to the raw SQL path; the overload that takes an entity name
     * and a list of groups uses the ORM loaders instead.
     */
    private List<StaffDetailBO> getStaffDetailById(QueryStaffDetailParam queryStaffDetailParam) {
        return this.getStaffDetailByOrgId(queryStaffDetailParam);
    }

    @Override
    public Map<String, StaffDetailBO> queryPositionStaffInfo() {
        // Dimension 1010 makes getOccupyKey return the position bo alone, as with use orgs.
        List<StaffDetailBO> staffDetailBOs = checkAndGetDetail("haos_muldimendetail");
        return queryStaffInfo("haos_muldimendetail", staffDetailBOs, 1010L);
    }

    private List<StaffDetailBO> checkAndGetDetail(String entityName) {
        if (CollectionUtils.isEmpty(staffQueryInParams)) {
            return null;
        }
        // A config must be registered for entityName. For the dynamic entities this means the
        // repository listed the matching dimension at construction time.
        StaffDimensionConfig staffDimensionConfig = dimensionConfigMap.get(entityName);
        List<StaffDimenPropertyBO> staffDimenPropertyBOs = staffDimensionConfig.getStaffDimenPropertyBOs();
        List<QueryStaffDetailParam> staffDetailParams = Lists.newArrayListWithExpectedSize(16);
        for (StaffQueryInParam staffQueryInParam : staffQueryInParams) {
            boolean addFlag = true;
            // An input qualifies only when every property of the config yields a non-null,
            // non-zero id. For example, for jobs an input with a team id but jobId 0 is dropped.
            for (StaffDimenPropertyBO propertyBO : staffDimenPropertyBOs) {
                Long propertyValue = propertyBO.getPropertyValueFunction().apply(staffQueryInParam);
                if (propertyValue == null || propertyValue == 0L) {
                    addFlag = false;
                    break;
                }
            }
            if (addFlag) {
                this.buildStaffDetailParam(staffQueryInParam, staffDetailParams, staffDimensionConfig);
            }
        }
        if (CollectionUtils.isEmpty(staffDetailParams)) {
            return null;
        }
        // Returns null rather than an empty list when nothing qualifies; the queryStaffInfo
        // overload treats both alike.
        List<StaffDetailBO> staffDetailBOs = this.getStaffDetailById(entityName, staffDetailParams);
        return staffDetailBOs;
    }

    @Override
    public Map<String, Map<String, Object>> queryPositionStaffInfo(Date queryDate, List<Long> positionIds) {
        if (CollectionUtils.isEmpty(positionIds)) {
            return null;
        } else {
            if (queryDate == null) {
                queryDate = new Date();
            }

            QueryStaffDetailParam queryStaffDetailParam = new QueryStaffDetailParam();
            queryStaffDetailParam.setEntityName("haos_muldimendetail");
            queryStaffDetailParam.setRelDate(queryDate);
            queryStaffDetailParam.setStaffYear(queryDate);
            queryStaffDetailParam.setEntryBoList(positionIds);
            List<StaffDetailBO> staffDetailBOs = this.getStaffDetailById(queryStaffDetailParam);
            // Any name other than haos_useorgdetail selects the multi-dimension occupancy branch
            // in queryStaffInfo, so this name behaves there like haos_muldimendetail.
            return queryStaffInfo("haos_muldimendetail1", queryDate, staffDetailBOs, 1010L);
        }
    }

    @Override
    public Map<String, StaffDetailBO> queryJobStaffInfo() {
        List<StaffDetailBO> staffDetailBOs = checkAndGetDetail("haos_muldimendetail2");
        // Dimension 1020, like 1050 and the dynamic ids below, makes keys of the form
        // useOrgBo-dimensionBo.
        return queryStaffInfo("haos_muldimendetail2", staffDetailBOs, 1020L);

    }

    @Override
    public Map<String, StaffDetailBO> queryLaborRelTypeStaffInfo() {
        List<StaffDetailBO> staffDetailBOs = checkAndGetDetail("haos_muldimendetail3");
        return queryStaffInfo("haos_muldimendetail3", staffDetailBOs, 1050L);
    }

    @Override
    public Map<String, StaffDetailBO> queryLaborFirstDimensionStaffInfo() {
        List<StaffDetailBO> staffDetailBOs = checkAndGetDetail("haos_muldimendetail4");
        // The dimension id used for the keys is fetched by identifier after the quota rows are
        // loaded. basicdata1 to basicdata5 correspond to haos_muldimendetail4 to 8, as in
        // getDimensionPageIdByMark.
        DynamicObject basicdata1 = StaffDimensionRepository.getInstance().getDimensionByIdentify("basicdata1");
        return queryStaffInfo("haos_muldimendetail4", staffDetailBOs, basicdata1.getLong("id"));
    }

    @Override
    public Map<String, StaffDetailBO> queryLaborSecondDimensionStaffInfo() {
        List<StaffDetailBO> staffDetailBOs = checkAndGetDetail("haos_muldimendetail5");
        DynamicObject basicdata1 = StaffDimensionRepository.getInstance().getDimensionByIdentify("basicdata2");
        return queryStaffInfo("haos_muldimendetail5", staffDetailBOs, basicdata1.getLong("id"));
    }

    @Override
    public Map<String, StaffDetailBO> queryLaborThirdDimensionStaffInfo() {
        List<StaffDetailBO> staffDetailBOs = checkAndGetDetail("haos_muldimendetail6");
        DynamicObject basicdata1 = StaffDimensionRepository.getInstance().getDimensionByIdentify("basicdata3");
        return queryStaffInfo("haos_muldimendetail6", staffDetailBOs, basicdata1.getLong("id"));
    }

    @Override
    public Map<String, StaffDetailBO> queryLaborFourthDimensionStaffInfo() {
        List<StaffDetailBO> staffDetailBOs = checkAndGetDetail("haos_muldimendetail7");
        DynamicObject basicdata1 = StaffDimensionRepository.getInstance().getDimensionByIdentify("basicdata4");
        return queryStaffInfo("haos_muldimendetail7", staffDetailBOs, basicdata1.getLong("id"));
    }

    @Override
    public Map<String, StaffDetailBO> queryLaborFifthDimensionStaffInfo() {
        List<StaffDetailBO> staffDetailBOs = checkAndGetDetail("haos_muldimendetail8");
        DynamicObject basicdata1 = StaffDimensionRepository.getInstance().getDimensionByIdentify("basicdata5");
        return queryStaffInfo("haos_muldimendetail8", staffDetailBOs, basicdata1.getLong("id"));
    }

    private void buildStaffDetailParam(StaffQueryInParam staffQueryInParam, List<QueryStaffDetailParam> staffDetailParams, StaffDimensionConfig staffDimensionConfig) {
        List<StaffDimenPropertyBO> propertyBOS = staffDimensionConfig.getStaffDimenPropertyBOs();
        Date queryDate = staffQueryInParam.getEffDate();
        boolean addFlag = true;
        // Groups inputs into one query per date window. An input joins the first group whose
        // window strictly contains its effDate and appends its ids to that group's property lists.
        // A date equal to a window bound does not match and opens a new group.
        for (QueryStaffDetailParam staffDetailParam : staffDetailParams) {
            if (queryDate.after(staffDetailParam.getMinDate()) && queryDate.before(staffDetailParam.getMaxDate())) {
                // Ids are appended property by property, and each list is independent. The ORM
                // filter later matches any combination of the ids collected in a group, not only
                // the pairs that one input supplied.
                List<StaffDimenPropertyBO> dimenPropertyBOCopy = staffDetailParam.getStaffDimenPropertyBOs();
                for (StaffDimenPropertyBO staffDimenPropertyBO : dimenPropertyBOCopy) {
                    staffDimenPropertyBO.addKeyFieldId(staffDimenPropertyBO.getPropertyValueFunction().apply(staffQueryInParam));
                }
                addFlag = false;
                break;
            }
        }
        // For the first input, or when no group matches, a group is started from fresh copies of
        // the template properties, so ids collected for one group never leak into another group or
        // into the shared templates. The group's window comes from the QueryStaffDetailParam(Date)
        // constructor.
        if (staffDetailParams.size() == 0 || addFlag) {
            List<StaffDimenPropertyBO> dimenPropertyBOCopy = Lists.newArrayListWithExpectedSize(propertyBOS.size());
            propertyBOS.forEach(propertyBOs -> dimenPropertyBOCopy.add(new StaffDimenPropertyBO(propertyBOs.getPropertyName(),
                    propertyBOs.getPropertyValueFunction())));
            for (StaffDimenPropertyBO staffDimenPropertyBO : dimenPropertyBOCopy) {
                staffDimenPropertyBO.addKeyFieldId(staffDimenPropertyBO.getPropertyValueFunction().apply(staffQueryInParam));
            }
            QueryStaffDetailParam staffDetailParam = new QueryStaffDetailParam(queryDate);
            staffDetailParam.setEntityName(staffDimensionConfig.getEntityName());
            staffDetailParam.setStaffDimenPropertyBOs(dimenPropertyBOCopy);
            staffDetailParam.setKeyFieldIdPropName(staffDimensionConfig.getKeyFieldIdPropName());
            staffDetailParam.setKeyFieldNamePropName(staffDimensionConfig.getKeyFieldNamePropName());
            staffDetailParams.add(staffDetailParam);
        }
    }

    private Map<String, Map<String, Object>> queryStaffInfo(String entityName, Date queryDate,
                                                            List<StaffDetailBO> staffDetailBOs, long dimensionId) {
        if (CollectionUtils.isEmpty(staffDetailBOs)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        Set<Long> boIdSet = staffDetailBOs.stream().map(StaffDetailBO::getBoId).collect(Collectors.toSet());
        DynamicObject[] occupyStaffInfoArr;
        // One field list serves both repositories. orgusestaffdetail matters only in the
        // multi-dimension branch, which reaches the change events through it.
        String selectFields = "bo, stafftype, orgusestaffdetail, personstaffinfo, effdt, leffdt";
        // 占用人员信息id vs 变动事件编码
        Map<Long, String> occupyStaffInfoIdVsChangeEventNumMap = Maps.newHashMapWithExpectedSize(16);
        //获取所有人员信息
        if ("haos_useorgdetail".equals(entityName)) {
            occupyStaffInfoArr = useStaffDetailRepository.queryOccupyUseStaffInfoByBOId(selectFields, queryDate, boIdSet);
            // The use-org occupancy rows are the records that the change events point to, so their
            // own ids are the lookup keys.
            List<Long> orgUseInfoIdList = Arrays.stream(occupyStaffInfoArr).map(info -> info.getLong("id")).collect(Collectors.toList());
            DynamicObject[] changeEventDynArr = PersonChangeEventRepository.getInstance().queryByUId(orgUseInfoIdList);
            occupyStaffInfoIdVsChangeEventNumMap = Arrays.stream(changeEventDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("orgusestaffdetail.id"), dyn -> dyn.getString("changeevent.number")));
        } else {
            occupyStaffInfoArr = muldimUseStaffRepository.queryOccupyDimenInfoByBOId(selectFields, queryDate, boIdSet);
            List<Long> orgUseInfoIdList = Arrays.stream(occupyStaffInfoArr).map(info -> info.getLong("orgusestaffdetail.id")).collect(Collectors.toList());
            DynamicObject[] changeEventDynArr = PersonChangeEventRepository.getInstance().queryByUId(orgUseInfoIdList);
            Map<Long, String> orgUseInfoIdVsChangeEventIdMap = Arrays.stream(changeEventDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("orgusestaffdetail.id"), dyn -> dyn.getString("changeevent.number")));
            // Re-keys the event numbers by the multi-dimension row id, so that later lookups by
            // row id work the same way in both branches.
            for (DynamicObject occupyStaffInfo : occupyStaffInfoArr) {
                long orgUseInfoId = occupyStaffInfo.getLong("orgusestaffdetail.id");
                String changeEventNum = orgUseInfoIdVsChangeEventIdMap.get(orgUseInfoId);
                occupyStaffInfoIdVsChangeEventNumMap.put(occupyStaffInfo.getLong("id"), changeEventNum);
            }
        }

        // 过滤数据
        List<DynamicObject> occupyStaffInfoList = filterStaffCase(queryDate, occupyStaffInfoArr);
        // 根据使用组织/岗位，分组人员列表
        Map<Long, List<DynamicObject>> useStaffInfoMap = occupyStaffInfoList.stream().collect(
                Collectors.groupingBy(dyn -> dyn.getLong("bo")));
        return buildStaffOccupyResultMap(staffDetailBOs, useStaffInfoMap, dimensionId, occupyStaffInfoIdVsChangeEventNumMap);
    }

    private List<DynamicObject> filterStaffCase(Date queryDate, DynamicObject[] occupyStaffInfoArr) {
        // A null date turns off the staff-case exclusion and keeps every occupancy row.
        if (Objects.isNull(queryDate)) {
            return Arrays.stream(occupyStaffInfoArr).collect(Collectors.toList());
        }
        // 1. 查询有效的单据
        DynamicObject[] staffCaseDyns = StaffCaseRepository.getInstance().queryAllEnableAndAuditDynsByDate(queryDate);
        // 2. 过滤生效日期期间的人员
        List<DynamicObject> staffCaseDynList = Arrays.stream(staffCaseDyns).filter(dyn ->
                dyn.getDate("bsled") == null || isContainsDate(queryDate, dyn.getDate("bsed"), dyn.getDate("bsled"))).collect(Collectors.toList());
        List<Long> personIdList = staffCaseDynList.stream().map(dyn -> dyn.getLong("person.id")).collect(Collectors.toList());
        // 3. 查询任职信息
        List<Long> personStaffInfoId = Arrays.stream(occupyStaffInfoArr).map(occupyStaffInfo -> occupyStaffInfo.getLong("personstaffinfo.id")).collect(Collectors.toList());
        DynamicObject[] personStaffInfoDyns = personStaffInfoRepository.queryById(personStaffInfoId);
        Map<Long, Long> personStaffInfoIdVsPersonIdMap = Arrays.stream(personStaffInfoDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("person.id")));
        // 4. 前置过滤
        List<DynamicObject> occupyStaffInfoList = Arrays.stream(occupyStaffInfoArr).filter(occupyStaffInfo -> {
            Long personId = personStaffInfoIdVsPersonIdMap.get(occupyStaffInfo.getLong("personstaffinfo.id"));
            return !personIdList.contains(personId);
        }).collect(Collectors.toList());
        return occupyStaffInfoList;
    }

    /**
     * 判断所选日期是否在区间内，含边界
     *
     * @return boolean true 所选日期在区间之内
     */
    private boolean isContainsDate(Date targetDate, Date startDate, Date endDate) {
        return !HRDateTimeUtils.dayAfter(targetDate, endDate) && !HRDateTimeUtils.dayBefore(targetDate, startDate);
    }

    private Map<String, StaffDetailBO> queryStaffInfo(String entityName,
                                                      List<StaffDetailBO> staffDetailBOList,
                                                      long dimensionId) {
        if (staffDetailBOList == null || staffDetailBOList.size() == 0) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        Set<Long> boIdSet = staffDetailBOList.stream().map(StaffDetailBO::getBoId).collect(Collectors.toSet());
        // The occupancy date is set only when every input has the same effDate. Two inputs with
        // different dates leave queryDate null; the repository query receives that null, and it
        // turns off filterStaffCase. The set covers all inputs, including those that
        // checkAndGetDetail dropped.
        Set<Date> queryDateSet = this.staffQueryInParams.stream().map(StaffQueryInParam::getEffDate).collect(Collectors.toSet());
        Date queryDate = null;
        if (queryDateSet.size() == 1) {
            queryDate = queryDateSet.iterator().next();
        }
        DynamicObject[] occupyStaffInfoArr;
        // 查询占用人员信息,从任职经历实体中查询
        Map<Long, String> occupyStaffInfoIdVsChangeEventNumMap = Maps.newHashMapWithExpectedSize(16);

        if ("haos_useorgdetail".equals(entityName)) {
            // The use-org branch leaves orgusestaffdetail out of the field list, because it keys
            // the change events by the row's own id.
            occupyStaffInfoArr = useStaffDetailRepository.queryOccupyUseStaffInfoByBOId(
                    "bo, stafftype, personstaffinfo, effdt, leffdt",
                    queryDate, boIdSet);

            List<Long> orgUseInfoIdList = Arrays.stream(occupyStaffInfoArr).map(info -> info.getLong("id")).collect(Collectors.toList());
            DynamicObject[] changeEventDynArr = PersonChangeEventRepository.getInstance().queryByUId(orgUseInfoIdList);
            occupyStaffInfoIdVsChangeEventNumMap = Arrays.stream(changeEventDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("orgusestaffdetail.id"), dyn -> dyn.getString("changeevent.number")));
        } else {
            occupyStaffInfoArr = muldimUseStaffRepository.queryOccupyDimenInfoByBOId(
                    "bo, stafftype, personstaffinfo, effdt, leffdt,orgusestaffdetail",
                    queryDate, boIdSet);
            List<Long> orgUseInfoIdList = Arrays.stream(occupyStaffInfoArr).map(info -> info.getLong("orgusestaffdetail.id")).collect(Collectors.toList());
            DynamicObject[] changeEventDynArr = PersonChangeEventRepository.getInstance().queryByUId(orgUseInfoIdList);
            Map<Long, String> orgUseInfoIdVsChangeEventIdMap = Arrays.stream(changeEventDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("orgusestaffdetail.id"), dyn -> dyn.getString("changeevent.number")));
            for (DynamicObject occupyStaffInfo : occupyStaffInfoArr) {
                long orgUseInfoId = occupyStaffInfo.getLong("orgusestaffdetail.id");
                String changeEventNum = orgUseInfoIdVsChangeEventIdMap.get(orgUseInfoId);
                occupyStaffInfoIdVsChangeEventNumMap.put(occupyStaffInfo.getLong("id"), changeEventNum);
            }
        }

        // 数据过滤
        List<DynamicObject> occupyStaffInfoList = filterStaffCase(queryDate, occupyStaffInfoArr);
        // 根据使用组织/岗位,分组人员列表
        Map<Long, List<DynamicObject>> useStaffInfoMap = occupyStaffInfoList.stream().collect(Collectors.groupingBy(dyn -> dyn.getLong("bo")));
        return buildStaffDetailMap(staffDetailBOList, useStaffInfoMap, dimensionId, occupyStaffInfoIdVsChangeEventNumMap);

    }

    private Map<String, Map<String, Object>> buildStaffOccupyResultMap(
            List<StaffDetailBO> staffDetailBOs, Map<Long, List<DynamicObject>> staffOccupyInfoMap, long dimensionId, Map<Long, String> occupyStaffInfoIdVsChangeEventNumMap) {
        Map<String, Map<String, Object>> staffOccupyResultMap = Maps.newHashMapWithExpectedSize(
                16);
        staffDetailBOs.forEach(staffDetailBO -> {
            long boId = staffDetailBO.getBoId();
            // The three switches are read per quota row from that row's org, with Boolean.TRUE
            // passed as the default.
            boolean effectOccupation = (boolean) StaffCommonService.getSystemParamBooleanValue(
                    staffDetailBO.getOrgId(), "effectoccupation", Boolean.TRUE);

            boolean effectRelease = (boolean) StaffCommonService.getSystemParamBooleanValue(
                    staffDetailBO.getOrgId(), "effectrelease", Boolean.TRUE);
            boolean mobilizeOccuOrRelease = (boolean) StaffCommonService.getSystemParamBooleanValue(
                    staffDetailBO.getOrgId(), "mobilizeoccuorrelease", Boolean.TRUE);
            Map<String, Object> staffPropertyInfoMap = Maps.newHashMapWithExpectedSize(16);
            // A missing quota counts as 0 before buildStrategySpringValue recalculates it. The
            // recalculated getStaffNum becomes both staffNum and the starting remainder.
            if (staffDetailBO.getStaffNum() == null) {
                staffDetailBO.setStaffNum(0);
            }
            staffDetailBO.buildStrategySpringValue(staffDetailBO.getStaffNum());
            int result = staffDetailBO.getStaffNum();
            staffPropertyInfoMap.put("remainStaffNum", result);
            staffPropertyInfoMap.put("staffNum", result);
            //在途事件计数
            int entryInTransit = 0;
            int transferInTransit = 0;
            int transferOutTransit = 0;
            int departInTransit = 0;
            int inTransitRelease = 0;
            int inTransitOccupy = 0;

            // The in-transit keys start at 0, so they exist even for a bo with no occupancy.
            // holdStaff, inTranHoldStaff and inTranReleaseStaff are written only when the bo has
            // rows.
            staffPropertyInfoMap.put("entryInTransit", entryInTransit);
            staffPropertyInfoMap.put("transferInTransit", transferInTransit);
            staffPropertyInfoMap.put("transferOutTransit", transferOutTransit);
            staffPropertyInfoMap.put("departInTransit", departInTransit);

            List<DynamicObject> useStaffInfos = staffOccupyInfoMap.get(boId);
            if (!CollectionUtils.isEmpty(useStaffInfos)) {
                //按占编类型分组
                Map<String, List<DynamicObject>> staffOccupyTypeMap = useStaffInfos.stream()
                        .collect(Collectors.groupingBy(
                                dyn -> dyn.getString("stafftype")));
                // Every row of stafftype "1" reduces the remainder and is counted in holdStaff.
                List<DynamicObject> holdStaffList = staffOccupyTypeMap.get("1");
                staffPropertyInfoMap.put("holdStaff",
                        CollectionUtils.isEmpty(holdStaffList) ? 0 : holdStaffList.size());
                if (!CollectionUtils.isEmpty(holdStaffList)) {
                    result = result - holdStaffList.size();
                }

                // A row of stafftype "2" counts only with event 1010_S while effectoccupation is
                // on, or with event 1050_S while mobilizeoccuorrelease is on. Other rows of type
                // "2" are ignored.
                List<DynamicObject> inTransitHold = staffOccupyTypeMap.get("2");
                if (!CollectionUtils.isEmpty(inTransitHold)) {
                    List<DynamicObject> inTransitHoldForEntry = inTransitHold.stream().filter(in -> HRStringUtils.equals("1010_S", occupyStaffInfoIdVsChangeEventNumMap.get(in.getLong("id")))).collect(Collectors.toList());
                    if (effectOccupation && !CollectionUtils.isEmpty(inTransitHoldForEntry)) {
                        result = result - inTransitHoldForEntry.size();
                        inTransitOccupy += inTransitHoldForEntry.size();
                        staffPropertyInfoMap.put("entryInTransit", inTransitHoldForEntry.size());
                    }

                    List<DynamicObject> inTransitHoldForIn = inTransitHold.stream().filter(in -> HRStringUtils.equals("1050_S", occupyStaffInfoIdVsChangeEventNumMap.get(in.getLong("id")))).collect(Collectors.toList());
                    if (mobilizeOccuOrRelease && !CollectionUtils.isEmpty(inTransitHoldForIn)) {
                        result = result - inTransitHoldForIn.size();
                        inTransitOccupy += inTransitHoldForIn.size();
                        staffPropertyInfoMap.put("transferInTransit", inTransitHoldForIn.size());
                    }
                }

                // Rows of stafftype "4" also reduce the remainder, but under the opposite
                // switches: event 1070_S counts when mobilizeoccuorrelease is off, and 1030_S
                // counts when effectrelease is off. Rows with types other than 1, 2 and 4 never
                // count.
                List<DynamicObject> inTransitFree = staffOccupyTypeMap.get("4");
                if (!CollectionUtils.isEmpty(inTransitFree)) {
                    if (!mobilizeOccuOrRelease) {
                        List<DynamicObject> inTransitFreeForOut = inTransitFree.stream().filter(in -> HRStringUtils.equals("1070_S", occupyStaffInfoIdVsChangeEventNumMap.get(in.getLong("id")))).collect(Collectors.toList());
                        if (!CollectionUtils.isEmpty(inTransitFreeForOut)) {
                            result = result - inTransitFreeForOut.size();
                            inTransitRelease += inTransitFreeForOut.size();
                            staffPropertyInfoMap.put("transferOutTransit", inTransitFreeForOut.size());
                        }
                    }

                    if (!effectRelease) {
                        List<DynamicObject> inTransitFreeForDepart = inTransitFree.stream().filter(in -> HRStringUtils.equals("1030_S", occupyStaffInfoIdVsChangeEventNumMap.get(in.getLong("id")))).collect(Collectors.toList());
                        if (!CollectionUtils.isEmpty(inTransitFreeForDepart)) {
                            result = result - inTransitFreeForDepart.size();
                            inTransitRelease += inTransitFreeForDepart.size();
                            staffPropertyInfoMap.put("departInTransit", inTransitFreeForDepart.size());
                        }
                    }
                }

                staffPropertyInfoMap.put("inTranHoldStaff", inTransitOccupy);
                staffPropertyInfoMap.put("inTranReleaseStaff", inTransitRelease);
                // Example: quota 10; three type 1 rows; two type 2 rows with 1010_S and
                // effectoccupation on; one type 4 row with 1030_S and effectrelease off. This
                // gives holdStaff 3, entryInTransit 2, departInTransit 1, inTranHoldStaff 2,
                // inTranReleaseStaff 1 and remainStaffNum 10 - 3 - 2 - 1 = 4.
                staffPropertyInfoMap.put("remainStaffNum", result);
            }
            // When two quota rows produce the same key, only the later row's map remains, since
            // HashMap.put replaces the earlier one.
            String key = this.getOccupyKey(dimensionId, staffDetailBO);
            staffOccupyResultMap.put(key, staffPropertyInfoMap);
        });
        return staffOccupyResultMap;
    }

    private Map<String, StaffDetailBO> buildStaffDetailMap(
            List<StaffDetailBO> staffDetailBOList, Map<Long, List<DynamicObject>> staffOccupyInfoMap, long dimensionId, Map<Long, String> occupyStaffInfoIdVsChangeEventNumMap) {
        Map<String, StaffDetailBO> staffOccupyResultMap = Maps.newHashMapWithExpectedSize(staffDetailBOList.size());

        for (StaffDetailBO staffDetailBO : staffDetailBOList) {
            long boId = staffDetailBO.getBoId();
            int year = TimeConvertUtil.getYear(staffDetailBO.getYear());
            String occupyKey = getOccupyKey(dimensionId, staffDetailBO);
            // Keys start with the year of the quota row. For example, year Y, dimension 1020, use
            // org 5 and job 7 give "Y-5-7". This lets one batch hold the same dimension bo in
            // several staff years.
            staffOccupyResultMap.put(year + "-" + occupyKey, staffDetailBO);
            List<DynamicObject> useStaffList = staffOccupyInfoMap.get(boId);
            // Quota rows without occupancy are still in the result, but setUseStaffList is not
            // called for them.
            if (useStaffList == null) {
                continue;
            }
            // Filters the list in place using the switches of the quota row's org; the same list
            // object is then set on the BO.
            this.filterUsestaff(useStaffList, staffDetailBO.getOrgId(), occupyStaffInfoIdVsChangeEventNumMap);
            staffDetailBO.setUseStaffList(useStaffList);
        }
        return staffOccupyResultMap;
    }

    @Override
    public void filterUsestaff(List<DynamicObject> useStaffList, long buId, Map<Long, String> occupyStaffInfoIdVsChangeEventNumMap) {
        if (CollectionUtils.isEmpty(useStaffList)) {
            return;
        }

        boolean effectOccupation = (boolean) StaffCommonService.getSystemParamBooleanValue(
                buId, "effectoccupation", Boolean.TRUE);

        boolean effectRelease = (boolean) StaffCommonService.getSystemParamBooleanValue(
                buId, "effectrelease", Boolean.TRUE);

        boolean mobilizeOccuOrRelease = (boolean) StaffCommonService.getSystemParamBooleanValue(
                buId, "mobilizeoccuorrelease", Boolean.TRUE);

        List<DynamicObject> invalidList = new ArrayList<>();

        // Uses the same switches as buildStaffOccupyResultMap, keyed by event number alone and not
        // by stafftype. 1010_S rows are removed when effectoccupation is off, 1030_S when
        // effectrelease is on, 1050_S when mobilizeoccuorrelease is off, and 1070_S when it is on.
        // Rows with any other event number, or none, stay.
        for (DynamicObject usestaff : useStaffList) {
            long id = usestaff.getLong("id");

            String changeeventnumber = occupyStaffInfoIdVsChangeEventNumMap.get(id);

            if (HRStringUtils.equals("1010_S", changeeventnumber)) {
                if (!effectOccupation) {
                    //如果不生效占用则不走此逻辑
                    invalidList.add(usestaff);
                    continue;
                }
            }

            if (HRStringUtils.equals("1030_S", changeeventnumber)) {
                if (effectRelease) {
                    invalidList.add(usestaff);
                    continue;
                }
            }

            if (HRStringUtils.equals("1050_S", changeeventnumber)) {
                if (!mobilizeOccuOrRelease) {
                    invalidList.add(usestaff);
                    continue;
                }
            }

            if (HRStringUtils.equals("1070_S", changeeventnumber)) {
                if (mobilizeOccuOrRelease) {
                    invalidList.add(usestaff);
                }
            }
        }

        // Removing after the loop avoids changing the list while it is being iterated.
        useStaffList.removeAll(invalidList);
    }

    private String getOccupyKey(long dimensionId, StaffDetailBO staffDetailBO) {
        Long dimensionBoId = staffDetailBO.getDimensionBOId();
        String key;
        // Dimension 0 (use org) and 1010 give the dimension bo alone. Any other id puts the
        // use-org bo in front: 1020 with use org 5 and job 7 gives "5-7", and a null use-org bo
        // prints as "null". The SQL path never sets the use-org bo, and its callers pass only 0 or
        // 1010.
        if (dimensionId != 0L && 1010L != dimensionId) {
            Long useOrgBoId = staffDetailBO.getUseOrgBOId();
            key = useOrgBoId + "-" + dimensionBoId;
        } else {
            key = String.valueOf(dimensionBoId);
        }
        return key;
    }

    private List<StaffDetailBO> getStaffDetailByOrgId(QueryStaffDetailParam queryStaffDetailParam) {
        String entityName = queryStaffDetailParam.getEntityName();
        List<StaffDetailBO> staffDetailList = Lists.newArrayListWithExpectedSize(16);
        // Only the two entity names registered in init have a builder on this path.
        Map<String, Object> result = commonFunctionMap.get(entityName).apply(queryStaffDetailParam);
        // try-with-resources closes the DataSet once the rows are read. diemsionboid is the column
        // alias that both SQL builders use.
        try (DataSet dataSet = HRDBUtil.queryDataSet("haos_useStaffSearch", new DBRoute("haos"),
                result.get(QUERY_SQL).toString(), (Object[]) result.get(QUERY_PARAM))) {

            for (Row row : dataSet) {
                StaffDetailBO staffDetailBO = new StaffDetailBO();
                // Rows from this path carry no staff year and no use-org bo. They feed
                // buildStaffOccupyResultMap through the four-argument queryStaffInfo.
                staffDetailBO.setStaffNum(row.getInteger("staffNum"));
                staffDetailBO.setControlStrategy(row.getString("controlstrategy"));
                staffDetailBO.setElasticControl(row.getString("elasticcontrol"));
                staffDetailBO.setElasticCount(row.getInteger("elasticcount"));
                staffDetailBO.setDimensionBOId(row.getLong("diemsionboid"));
                staffDetailBO.setOrgId(row.getLong("org"));
                staffDetailBO.setStaffProjectId(row.getLong("staffproject"));
                staffDetailBO.setEffdt(row.getDate("effdt"));
                staffDetailBO.setLeffdt(row.getDate("leffdt"));
                staffDetailBO.setBoId(row.getLong("bo"));
                staffDetailBO.setId(row.getLong("id"));
                staffDetailList.add(staffDetailBO);
            }
        }
        return staffDetailList;
    }

    private List<StaffDetailBO> getStaffDetailById(String entityName,
                                                   List<QueryStaffDetailParam> staffDetailParams) {
        List<StaffDetailBO> staffDetailBOList = Lists.newArrayListWithExpectedSize(16);
        for (QueryStaffDetailParam staffDetailParam : staffDetailParams) {
            // Runs one ORM load per date group and appends every result to a single list. The
            // loader for entityName must be present in functionMap.
            DynamicObject[] staffDetailArr = functionMap.get(entityName)
                    .apply(staffDetailParam);
            for (DynamicObject staffDetail : staffDetailArr) {
                StaffDetailBO staffDetailBO = new StaffDetailBO();
                staffDetailBO.setYear(staffDetail.getDate("staff.year"));
                staffDetailBO.setId(staffDetail.getLong("id"));
                // The key-field paths come from the group, and so from the entity's config:
                // useorg.boid, dutyworkrole.id, job.id, laborreltype.id, or a dynamic identifier
                // followed by .id.
                staffDetailBO.setDimensionBOId(staffDetail.getLong(staffDetailParam.getKeyFieldIdPropName()));
                if (!"haos_useorgdetail".equals(entityName)) {
                    staffDetailBO.setDimensionName(staffDetail.getString(staffDetailParam.getKeyFieldNamePropName()));
                }
                staffDetailBO.setBoId(staffDetail.getLong("bo"));
                staffDetailBO.setOrgId(staffDetail.getLong("staff.org.id"));
                staffDetailBO.setUseOrgBOId(staffDetail.getLong("useorg.boid"));
                // Only use-org rows carry a duty org, and only multi-dimension rows carry a
                // dimension name.
                if ("haos_useorgdetail".equals(entityName)) {
                    staffDetailBO.setDutyOrgId(staffDetail.getLong("dutyorg.id"));
                }
                staffDetailBO.setStaffId(staffDetail.getLong("staff.id"));
                staffDetailBO.setStaffProjectId(staffDetail.getLong("staff.staffproject.id"));
                staffDetailBO.setStaffCycleId(staffDetail.getLong("staff.staffcycle.id"));
                staffDetailBO.setEffdt(staffDetail.getDate("effdt"));
                staffDetailBO.setLeffdt(staffDetail.getDate("leffdt"));
                staffDetailBO.setControlStrategy(staffDetail.getString("controlstrategy"));
                staffDetailBO.setElasticControl(staffDetail.getString("elasticcontrol"));
                staffDetailBO.setElasticCount(staffDetail.getInt("elasticcount"));
                // The yearly and twelve monthly quotas pass through StaffDetailBO.box, which
                // receives the raw field value.
                staffDetailBO.setYearStaff(
                        staffDetailBO.box(staffDetail.get("yearstaff")));
                staffDetailBO.setMonth1(staffDetailBO.box(staffDetail.get("monthstaff1")));
                staffDetailBO.setMonth2(staffDetailBO.box(staffDetail.get("monthstaff2")));
                staffDetailBO.setMonth3(staffDetailBO.box(staffDetail.get("monthstaff3")));
                staffDetailBO.setMonth4(staffDetailBO.box(staffDetail.get("monthstaff4")));
                staffDetailBO.setMonth5(staffDetailBO.box(staffDetail.get("monthstaff5")));
                staffDetailBO.setMonth6(staffDetailBO.box(staffDetail.get("monthstaff6")));
                staffDetailBO.setMonth7(staffDetailBO.box(staffDetail.get("monthstaff7")));
                staffDetailBO.setMonth8(staffDetailBO.box(staffDetail.get("monthstaff8")));
                staffDetailBO.setMonth9(staffDetailBO.box(staffDetail.get("monthstaff9")));
                staffDetailBO.setMonth10(staffDetailBO.box(staffDetail.get("monthstaff10")));
                staffDetailBO.setMonth11(staffDetailBO.box(staffDetail.get("monthstaff11")));
                staffDetailBO.setMonth12(staffDetailBO.box(staffDetail.get("monthstaff12")));
                staffDetailBOList.add(staffDetailBO);
            }
        }
        return staffDetailBOList;
    }

    private Map<String, Object> getSingleDimensionSqlAndParam(QueryStaffDetailParam queryStaffDetailParam) {
        Date searchDate = queryStaffDetailParam.getRelDate();
        String entityName = queryStaffDetailParam.getEntityName();
        List<Long> useOrgIds = queryStaffDetailParam.getEntryBoList();
        // The first two bind values fill the s.fyear >= ? AND s.fyear <= ? placeholders with the
        // bounds that TimeConvertUtil derives from the staff year.
        Object[] param = new Object[]{TimeConvertUtil.getMinDate(queryStaffDetailParam.getStaffYear()),
                TimeConvertUtil.getMaxDate(queryStaffDetailParam.getStaffYear())};
        StringBuilder sql;
        if ("haos_useorgdetail".equals(entityName)) {
            sql = this.getUseOrgSql(searchDate);
        } else {
            sql = this.getPositionSql(searchDate);
        }
        // Appends one placeholder per id after the year bounds: ids [11, 22] give "in(?,?)" and
        // parameters [min, max, 11, 22]. Every caller returns early on an empty id list, so the
        // character deleted is a trailing comma.
        int size = useOrgIds.size();
        Object[] paramFinal = Arrays.copyOf(param, param.length + size);
        for (int i = 0; i < size; i++) {
            sql.append("?,");
            paramFinal[param.length + i] = useOrgIds.get(i);
        }
        sql.deleteCharAt(sql.length() - 1).append(")");
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        result.put(QUERY_SQL, sql);
        result.put(QUERY_PARAM, paramFinal);
        return result;
    }

    private StringBuilder getUseOrgSql(Date searchDate) {
        // The month of the search date picks the monthly quota column: month 3 reads
        // t.fmonthstaff3 when the staff cycle id is 1010, and fyearstaff otherwise. The statement
        // is left open at "in(" for getSingleDimensionSqlAndParam to complete.
        int month = HRDateTimeUtils.getMonth(searchDate);
        return new StringBuilder(
                "SELECT t.fentryid as id, s.forgid as org, t.fuseorgboid as diemsionboid, "
                        + "CASE WHEN s.fstaffcycleid = 1010 THEN t.fmonthstaff").append(month)
                .append(
                        " ELSE fyearstaff END AS staffNum, t.fcontrolstrategy as controlstrategy, t.felasticcontrol as elasticcontrol,")
                .append(
                        " t.felasticcount as elasticcount, s.fstaffprojectid as staffproject, t.feffdt as effdt, t.fleffdt as leffdt, t.fboid as bo")
                .append(" FROM t_haos_useorgdetail t LEFT JOIN t_haos_staff s ON t.fid = s.fid")
                .append(" WHERE t.fdatastatus in ('1') AND t.fenable = '1'")
                .append(" AND s.fenable = '1' AND s.fyear >= ? AND s.fyear <= ? AND ")
                .append("t.fuseorgboid in(");
    }

    private StringBuilder getPositionSql(Date searchDate) {
        // Same shape as the use-org query, but against the multi-dimension table, filtering and
        // keying on the duty work role. The useorgboid column selected here is not read by
        // getStaffDetailByOrgId.
        int month = HRDateTimeUtils.getMonth(searchDate);
        return new StringBuilder("SELECT t.fentryid as id, s.forgid as org, t.fdutyworkroleid "
                + "as diemsionboid,")
                .append(" t.fuseorgid as useorgboid, CASE WHEN s.fstaffcycleid = 1010 THEN t"
                        + ".fmonthstaff").append(month)
                .append(
                        " ELSE fyearstaff END AS staffNum, t.fcontrolstrategy as controlstrategy, t.felasticcontrol as elasticcontrol,")
                .append(
                        " t.felasticcount as elasticcount, s.fstaffprojectid as staffproject, t.feffdt as effdt, t.fleffdt as leffdt,")
                .append(" t.fboid as bo")
                .append(" FROM t_haos_muldimendetail t LEFT JOIN t_haos_staff s ON t.fid = s.fid")
                .append(" WHERE t.fdatastatus in ('1') AND t.fenable = '1'")
                .append(" AND s.fenable = '1' AND s.fyear >= ? AND s.fyear <= ? AND ")
                .append("t.fdutyworkroleid in(");
    }

    private DynamicObject[] getUseOrgDetailArr(QueryStaffDetailParam staffDetailParam) {
        List<StaffDimenPropertyBO> staffDimenPropertyBOs = staffDetailParam.getStaffDimenPropertyBOs();
        // Each config property becomes an "in" condition on the ids collected for the group,
        // combined with the common filter by AND.
        QFilter filter = getCommonFilter(staffDetailParam);
        staffDimenPropertyBOs.forEach(propertyBO -> filter.and(propertyBO.getPropertyName(), "in",
                propertyBO.getPropertyIds()));
        return useOrgDetailRepository.loadUseOrgDetailByFilter(filter);
    }

    private DynamicObject[] getDimensionDetailArr(QueryStaffDetailParam staffDetailParam) {
        List<StaffDimenPropertyBO> staffDimenPropertyBOs = staffDetailParam.getStaffDimenPropertyBOs();
        // Builds the same filter as getUseOrgDetailArr and loads from the multi-dimension
        // repository. It serves positions, jobs, labor relation types and the dynamic dimensions.
        QFilter filter = getCommonFilter(staffDetailParam);
        staffDimenPropertyBOs.forEach(propertyBO -> filter.and(propertyBO.getPropertyName(), "in",
                propertyBO.getPropertyIds()));
        return muldimDetailRepository.loadDimensionDetailByFilter(filter);
    }

    private QFilter getCommonFilter(QueryStaffDetailParam staffDetailParam) {
        // The staff year must fall in the group's window, but row validity is checked against the
        // current time, not against the inputs' effective dates.
        Date currentDate = new Date();
        QFilter filter = new QFilter("staff.year", ">=", staffDetailParam.getMinDate());
        filter.and("staff.year", "<=", staffDetailParam.getMaxDate());
        filter.and("staff.enable", "=", "1");
        filter.and("effdt", "<=", currentDate);
        filter.and("leffdt", ">=", currentDate);
        return filter;
    }

    private List<DynamicObject> getDynamicDimensionDbFieldName() {
        // Lists every staff dimension in the repository; dynamicDimensionConfigMapInit turns each
        // one into a config.
        DynamicObject[] dynamicObjects = StaffDimensionRepository.getInstance().listAllDimension();
        return Arrays.asList(dynamicObjects);

    }

    private void setDynamicDimensionDetailArr(
            String dimensionIdentify) {

        // Registers the ORM loader under the same entity name the config uses, so
        // checkAndGetDetail and getStaffDetailById find matching entries.
        functionMap.put(getDimensionPageIdByMark(dimensionIdentify),
                (Function<QueryStaffDetailParam, DynamicObject[]>) this::getDimensionDetailArr);
    }

    private void dynamicDimensionConfigMapInit(StaffDimenPropertyBO useOrgPropertyBO) {

        List<DynamicObject> dynamicDimensionDbFieldName =
                getDynamicDimensionDbFieldName();
        for (DynamicObject dynamicDimension : dynamicDimensionDbFieldName) {

            String staffdimensionIdentify = dynamicDimension
                    .getString("staffdimension");
            // The config stores the dimension's own id, while the queryLabor...DimensionStaffInfo
            // methods fetch the id again by identifier when building their keys.
            long dimensionId = dynamicDimension.getLong("id");
            List<StaffDimenPropertyBO> dimensionList = Lists.newArrayListWithExpectedSize(
                    16);
            // The dimension value is read from the input's other map under the identifier name;
            // for example, other {basicdata1: 7L} gives 7.
            StaffDimenPropertyBO dimensionBO = new StaffDimenPropertyBO(staffdimensionIdentify,
                    getStaffQueryInParamOtherField(staffdimensionIdentify));
            dimensionList.add(useOrgPropertyBO);
            dimensionList.add(dimensionBO);
            StaffDimensionConfig dimensionConfig = new StaffDimensionConfig(
                    getDimensionPageIdByMark(
                            staffdimensionIdentify),
                    appendIdSuffix(
                            staffdimensionIdentify),
                    appendNameSuffix(
                            staffdimensionIdentify), dimensionList, dimensionId

            );
            dimensionConfigMap.put(getDimensionPageIdByMark(staffdimensionIdentify), dimensionConfig);
            setDynamicDimensionDetailArr(staffdimensionIdentify);

        }
    }

    /**
     * 拼装扩展维度的查询条件项otherID
     */
    private Function<StaffQueryInParam, Long> getStaffQueryInParamOtherField(
            String mark) {
        // Returns 0 for a missing value, so checkAndGetDetail treats the input as lacking this
        // dimension. A value that is present is cast to Long, so it has to be stored as a Long.
        return temp -> {
            Map<String, Object> other = temp.getOther();
            if (other == null || other.isEmpty()) {
                logger.info("getStaffQueryInParamOtherField is null StaffQueryInParam:{}",
                        temp.toString());
                return 0L;
            }
            Long dimensionValue = (Long) other.getOrDefault(mark, 0L);
            return dimensionValue;
        };

    }

    private String getDimensionPageIdByMark(String mark) {
        // Used both for config keys and for loader registration. Its entity names must match those
        // used by the queryLabor...DimensionStaffInfo methods.
        switch (mark) {
            case "basicdata1":
                return "haos_muldimendetail4";
            case "basicdata2":
                return "haos_muldimendetail5";
            case "basicdata3":
                return "haos_muldimendetail6";
            case "basicdata4":
                return "haos_muldimendetail7";
            case "basicdata5":
                return "haos_muldimendetail8";
            default:
                throw new KDBizException("DynamicDimension match error");
        }
    }

    /**
     * Builds the property paths that getStaffDetailById reads for the dimension id and name:
     * basicdata2 gives basicdata2.id and basicdata2.name.
     */
    private String appendIdSuffix(String dimensionIdentify) {
        return dimensionIdentify + ".id";
    }

    private String appendNameSuffix(String dimensionIdentify) {
        return dimensionIdentify + ".name";
    }


}
