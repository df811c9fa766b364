/*
 * Serves batch reads and writes of organization team records. The read path maps input team ids to
 * their superior structure numbers, finds the teams at those numbers, and returns their
 * cooperation relations of one type as key/value maps. The write paths first run
 * batchCommonValidate. The update paths then load the current rows by id and sort bad rows into
 * name lists. The validators append those lists into one ApiResult message. The save operation or
 * the history-version change runs only while that result is still successful. The class keeps no
 * state beyond its logger and constants.
 */
package kd.hr.haos.business.servicehelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Static helpers only; every public method returns either a list of plain maps or an ApiResult
 * converted by ApiResult.toMap.
 */
public class OrgTeamServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(OrgTeamServiceHelper.class);
    /**
     * 接口最大数量
     */
    private static final int ORG_TEAM_MAX = 2000;

    /**
     * Property path used to read a team's classification id from both input rows and loaded rows.
     */
    private final static String OTCLASSIFY_TEAMTYPE_ID = "teamtype.id";
    /**
     * Rows whose team type id string equals this value are treated as administrative. Add rejects
     * them, and both update paths refuse to change them.
     */
    private final static String ADMIN_ORG_TYPE = "1010";
    /**
     * Joins the names of offending rows inside one error message.
     */
    private final static String DELIMITER = "、";

    /**
     * 批量获取上级组织团队及其协作关系组织团队
     *
     * @param orgTeamIdList
     * @param date
     * @return
     */
    public static List<Map<String, Object>> batchGetSupOrgTeamInfo(List<Long> orgTeamIdList, Date date, Long coopType) {
        // Empty or null input is logged and answered with an empty list before any query runs.
        if (CollectionUtils.isEmpty(orgTeamIdList)) {
            LOGGER.error("batchGetSupOrgTeamInfo() param orgTeamIdList is empty");
            return Lists.newArrayListWithExpectedSize(0);
        }
        long startTime = System.currentTimeMillis();
        LOGGER.info(String.format(Locale.ROOT, "batchGetSupOrgTeamInfo() params orgTeamIdList: %s, date: %s, coopType: %s.", orgTeamIdList, date, coopType));
        // 根据orgId和组织架构版本获取所有层级上级
        DynamicObject[] dynamicObjects = AdminOrgHisServiceHelper.batchGetStructLongNumber(orgTeamIdList, date,
                "haos_adminorgstructure", "orgteam");
        // Without structure rows there is no hierarchy to walk, so an empty list is returned.
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // Each structlongnumber holds hierarchy level numbers separated by '!'. Flattening every
        // split gives one set across all inputs: "A!B!C" and "A!B!D" give {A, B, C, D}.
        Set<String> structNumberSet = Stream.of(dynamicObjects).map(dy -> dy.getString("structlongnumber").split("!")).flatMap(Arrays::stream).collect(Collectors.toSet());
        // 根据上级层级查询是否符合需求条件
        QFilter structNumberFilter = new QFilter("structnumber", "in", structNumberSet);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        QFilter dateFilter = AdminOrgHisServiceHelper.hisDateQueryFilter(date);
        // The date filter, with this condition added, is reused below for the relation and name
        // queries.
        dateFilter.and(new QFilter("initstatus", "=", "2"));
        // Only boid is fetched, because the next step only needs the business ids of the matching
        // teams.
        DynamicObject[] orgTeamIdDyn = serviceHelper.query("boid", new QFilter[]{structNumberFilter, dateFilter});
        // If no team sits at any of the collected structure numbers, there are no relations to
        // look up.
        if (ObjectUtils.isEmpty(orgTeamIdDyn)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<Long> needSearchOrgTeamIdList = Stream.of(orgTeamIdDyn).map(dy -> dy.getLong("boid")).collect(Collectors.toList());
        HRBaseServiceHelper teamCoopRelServiceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        // 根据需求条件批量获得能够连接的组织团队
        QFilter orgFilter = new QFilter("org", "in", needSearchOrgTeamIdList);
        QFilter coopTypeFilter = new QFilter("coopreltype", "=", coopType);
        // Loads the relations whose org is one of the found teams, have the requested cooperation
        // type, and are valid at the date.
        DynamicObject[] teamCoopRelInfos = teamCoopRelServiceHelper.loadDynamicObjectArray(new QFilter[]{orgFilter, coopTypeFilter, dateFilter});
        // Both ends of every relation are collected so one query can fetch all names and numbers.
        Set<Long> orgTeamIdSet = new HashSet<>(teamCoopRelInfos.length);
        for (DynamicObject dynamicObject : teamCoopRelInfos) {
            orgTeamIdSet.add(dynamicObject.getLong("org.id"));
            orgTeamIdSet.add(dynamicObject.getLong("cooporgteam.id"));
        }
        //  批量查询所有组织团队信息
        DynamicObject[] objects = serviceHelper.query("name,number,boid", new QFilter[]{dateFilter, new QFilter("boid", "in", orgTeamIdSet)});
        // Collectors.toMap throws IllegalStateException on a repeated boid, so the date filter
        // must leave one row per business id.
        Map<Long, DynamicObject> objectMap = Stream.of(objects).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        //  设置返回参数信息
        List<Map<String, Object>> result = new ArrayList<>(teamCoopRelInfos.length);
        for (DynamicObject dynamicObject : teamCoopRelInfos) {
            // One map per relation, so a team with several cooperating teams appears in several
            // maps.
            Map<String, Object> map = new HashMap<>(8);
            long orgTeamId = dynamicObject.getLong("org.id");
            map.put("orgTeamId", orgTeamId);
            DynamicObject orgTeamDy = objectMap.get(orgTeamId);
            map.put("orgTeamNumber", orgTeamDy.getString("number"));
            map.put("orgTeamName", orgTeamDy.getString("name"));
            map.put("coopTypeId", dynamicObject.getLong("coopreltype.id"));
            long coopOrgTeamId = dynamicObject.getLong("cooporgteam.id");
            map.put("coopOrgTeamId", coopOrgTeamId);
            DynamicObject coopOrgTeamDy = objectMap.get(coopOrgTeamId);
            // When no team row matched the cooperating id under the date filter, the coop number
            // and name keys are left out.
            if (Objects.nonNull(coopOrgTeamDy)) {
                map.put("coopOrgTeamNumber", coopOrgTeamDy.getString("number"));
                map.put("coopOrgTeamName", coopOrgTeamDy.getString("name"));
            }
            // Reports the relation row's own enable flag, not the team's.
            map.put("businessStatus", dynamicObject.getString("enable"));
            result.add(map);
        }
        // Logs elapsed milliseconds since the start of the method.
        LOGGER.info(String.format(Locale.ROOT, "batchGetSupOrgTeamInfo() time cost is: %s", System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * 根据dyn新增组织团队
     *
     * @param orgTeamArr
     * @return
     */
    public static Map<String, Object> batchAddOrgTeam(DynamicObject[] orgTeamArr) {
        // 入参校验
        ApiResult apiResult = batchAddValidate(orgTeamArr);
        // Validation runs first, and callOp saves only when it passed; otherwise the validation
        // message is returned.
        return callOp(apiResult, orgTeamArr, "save");
    }

    /**
     * 根据dyn更新组织团队名称、编码和生效日期
     *
     * @param orgTeamArr
     * @return
     */
    public static Map<String, Object> batchUpdateOrgTeamInfo(DynamicObject[] orgTeamArr) {
        // 入参校验
        ApiResult apiResult = batchCommonValidate(orgTeamArr);
        // An empty or oversized batch is answered at once, before any loading.
        if (!apiResult.getSuccess()) {
            return ApiResult.toMap(apiResult);
        }
        // The message is cleared because each validator below passes the current message as %1$s,
        // so its text comes first.
        apiResult.setMessage("");
        // 赋值
        Map<Long, DynamicObject> orgTeamMap = Arrays.stream(orgTeamArr).collect(Collectors.toMap(team -> team.getLong("id"), team -> team));
        // 查询
        Map<Long, DynamicObject> newOrgTeamMap = getNewOrgTeamMap(orgTeamMap);
        List<String> orgTeamIdNotExistList = new ArrayList<>();
        List<String> orgTeamTypeErrorList = new ArrayList<>();
        List<DynamicObject> list = new ArrayList<>();
        // Each input row ends up in exactly one place: the missing list, the administrative list,
        // or the save list.
        orgTeamMap.forEach((orgTeamId, orgTeam) -> {
            DynamicObject newOrgTeam = newOrgTeamMap.get(orgTeamId);
            if (newOrgTeam!=null) {
                String teamTypeId = newOrgTeam.getString(OTCLASSIFY_TEAMTYPE_ID);
                if (HRStringUtils.equals(teamTypeId, ADMIN_ORG_TYPE)) {
                    orgTeamTypeErrorList.add(orgTeam.getString("name"));
                } else {
                    // Only name, number and bsed are taken from the input; every other field keeps
                    // its loaded value.
                    newOrgTeam.set("name", orgTeam.getString("name"));
                    newOrgTeam.set("number", orgTeam.getString("number"));
                    newOrgTeam.set("bsed", orgTeam.getDate("bsed"));
                    // A fresh object of the same type receives a copy of the updated row, and that
                    // copy is what gets saved.
                    DynamicObject team = new DynamicObject(newOrgTeam.getDynamicObjectType());
                    HRDynamicObjectUtils.copy(newOrgTeam, team);
                    list.add(team);
                }
            } else {
                orgTeamIdNotExistList.add(orgTeam.getString("name"));
            }
        });
        // 入参校验
        orgTeamIdValidate(apiResult, orgTeamIdNotExistList);
        orgTeamTypeValidate(apiResult, orgTeamTypeErrorList);
        // 保存
        return callOp(apiResult, list.toArray(new DynamicObject[0]), "save");
    }

    /**
     * 查询数据库组织团队最新信息
     *
     * @param orgTeamMap
     * @return
     */
    private static Map<Long, DynamicObject> getNewOrgTeamMap(Map<Long, DynamicObject> orgTeamMap) {
        // Looks rows up by id, not boid, so callers must pass the row ids of the current records.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        QFilter filter = new QFilter("id", "in", orgTeamMap.keySet());
        DynamicObject[] newOrgTeamArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        // Full rows are loaded because the update paths copy them whole before saving.
        return Arrays.stream(newOrgTeamArr).collect(Collectors.toMap(team -> team.getLong("id"), team -> team));
    }

    /**
     * 调用操作，成功返回map，失败返回map
     *
     * @param apiResult
     * @param orgTeamArr
     * @return
     */
    private static Map<String, Object> callOp(ApiResult apiResult, DynamicObject[] orgTeamArr, String operate) {
        // 保存
        if (apiResult.getSuccess()) {
            // Runs the named operation locally on the given rows with default options.
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            OperationResult operationResult = opImpl.localInvokeOperation(operate, orgTeamArr, operateOption);
            // All error and validation texts from the operation replace the message and mark the
            // result failed.
            if (!operationResult.isSuccess()) {
                apiResult.setSuccess(false);
                apiResult.setMessage(operationResult.getAllErrorOrValidateInfo().toString());
                LOGGER.info("ot callOp fail" + operationResult.getAllErrorOrValidateInfo().toString());
            }
        }
        // Successful or not, the caller always gets the map form of the result.
        return ApiResult.toMap(apiResult);
    }

    /**
     * 批量修改组织团队启停用,更新bsed和enable，bsed必填
     *
     * @param orgTeamArr 组织团队list
     * @return
     */
    public static Map<String, Object> batchUpdateOrgTeamEnable(DynamicObject[] orgTeamArr) {
        // 入参校验
        ApiResult apiResult = batchCommonValidate(orgTeamArr);
        // Rejects an empty batch or one over 2000 rows before anything is loaded.
        if (!apiResult.getSuccess()) {
            return ApiResult.toMap(apiResult);
        }
        // Cleared so the validators' %1$s prefix starts empty.
        apiResult.setMessage("");
        // 赋值
        Map<Long, DynamicObject> orgTeamMap = Arrays.stream(orgTeamArr).collect(Collectors.toMap(team -> team.getLong("id"), team -> team));
        // A null bsed is kept as a null value here, so the null-date check further down reports
        // such rows.
        Map<Long, Date> effDateAndDynMap = Arrays.stream(orgTeamArr).collect(HashMap::new, (m, dyn) -> m.put(dyn.getLong("id"), dyn.getDate("bsed")), HashMap::putAll);
        // Current stored rows, whose enable value decides which way the toggle goes.
        Map<Long, DynamicObject> newOrgTeamMap = getNewOrgTeamMap(orgTeamMap);

        List<String> orgTeamTypeErrorList = new ArrayList<>();
        List<String> orgTeamIdNotExistList = new ArrayList<>();
        List<String> orgTeamEffDateErrorList = new ArrayList<>();
        List<DynamicObject> list = new ArrayList<>();
        // Recorded as disabler on rows that are being disabled.
        long currUserId = RequestContext.get().getCurrUserId();
        // 业务逻辑
        orgTeamMap.forEach((orgTeamId, orgTeam) -> {
            DynamicObject newOrgTeam = newOrgTeamMap.get(orgTeamId);
            if (newOrgTeam!=null) {
                String teamTypeId = newOrgTeam.getString(OTCLASSIFY_TEAMTYPE_ID);
                if (HRStringUtils.equals(teamTypeId, ADMIN_ORG_TYPE)) {
                    orgTeamTypeErrorList.add(orgTeam.getString("name"));
                } else {
                    // 取传过来的生效日期作为这条记录的日期
                    Date effDate = effDateAndDynMap.get(orgTeamId);
                    // A row whose bsed is missing cannot become a dated version, so it is reported
                    // instead of changed.
                    if (effDate == null) {
                        orgTeamEffDateErrorList.add(orgTeam.getString("name"));
                    } else {
                        // 设置新的DYN 生效日期，停启用
                        setNewOrgTeam(list, currUserId, newOrgTeam, effDate);
                    }
                }
            } else {
                orgTeamIdNotExistList.add(orgTeam.getString("name"));
            }
        });
        // 入参校验
        orgTeamIdValidate(apiResult, orgTeamIdNotExistList);
        orgTeamTypeValidate(apiResult, orgTeamTypeErrorList);
        orgTeamEffDateValidate(apiResult, orgTeamEffDateErrorList);
        // 保存
        return orgTeamBatchHisVersionChange(apiResult, list.toArray(new DynamicObject[0]));
    }

    /**
     * 设置生效日期并切换启停用状态，复制结果加入列表
     *
     * @param list
     * @param currUserId
     * @param newOrgTeam
     * @param effDate
     */
    private static void setNewOrgTeam(List<DynamicObject> list, long currUserId, DynamicObject newOrgTeam, Date effDate) {
        // 生效日期字段
        newOrgTeam.set("bsed", effDate);
        // 启停用
        if (HRStringUtils.equals("1", newOrgTeam.getString("enable"))) {
            newOrgTeam.set("enable", "0");
            newOrgTeam.set("disabledate", effDate);
            newOrgTeam.set("disabler", currUserId);
        } else {
            newOrgTeam.set("enable", "1");
            newOrgTeam.set("disabledate", null);
            newOrgTeam.set("disabler", null);
        }
        // 获得新的结果
        DynamicObject team = new DynamicObject(newOrgTeam.getDynamicObjectType());
        HRDynamicObjectUtils.copy(newOrgTeam, team);
        list.add(team);
    }

    /**
     * 组织团队分类是行政时不允许修改
     *
     * @param apiResult
     * @param orgTeamTypeErrorList
     */
    private static void orgTeamTypeValidate(ApiResult apiResult, List<String> orgTeamTypeErrorList) {
        // The message template embeds the previous message as %1$s and the joined names as %2$s.
        if (!orgTeamTypeErrorList.isEmpty()) {
            String orgTeamTypeErrorStr = orgTeamTypeErrorList.stream().collect(Collectors.joining(DELIMITER));
            apiResult.setSuccess(false);
            apiResult.setMessage(ResManager.loadKDString("“%1$s%2$s”为行政类组织团队，不允许修改。", "OrgTeamServiceHelper_0", "hrmp-haos-business", apiResult.getMessage(), orgTeamTypeErrorStr));
        }
    }

    /**
     * 组织团队ID不存在
     *
     * @param apiResult
     * @param orgTeamIdNotExistList
     */
    private static void orgTeamIdValidate(ApiResult apiResult, List<String> orgTeamIdNotExistList) {
        // Example: names A and B with an empty prior message give "A、B" followed by the not-exist
        // text.
        if (!orgTeamIdNotExistList.isEmpty()) {
            String orgTeamIdNotExistStr = orgTeamIdNotExistList.stream().collect(Collectors.joining(DELIMITER));
            apiResult.setSuccess(false);
            apiResult.setMessage(ResManager.loadKDString("%1$s%2$s所属数据不存在，请检查。", "OrgTeamServiceHelper_1", "hrmp-haos-business", apiResult.getMessage(), orgTeamIdNotExistStr));
        }
    }

    /**
     * 生效日期不能为空
     *
     * @param apiResult
     * @param orgTeamEffDateErrorList
     */
    private static void orgTeamEffDateValidate(ApiResult apiResult, List<String> orgTeamEffDateErrorList) {
        // Appends the names of rows whose input bsed was null.
        if (!orgTeamEffDateErrorList.isEmpty()) {
            String orgTeamEffDateErrorStr = orgTeamEffDateErrorList.stream().collect(Collectors.joining(DELIMITER));
            apiResult.setSuccess(false);
            apiResult.setMessage(ResManager.loadKDString("%1$s%2$s生效日期不能为空。", "OrgTeamServiceHelper_2", "hrmp-haos-business", apiResult.getMessage(), orgTeamEffDateErrorStr));
        }
    }

    /**
     * 多版本更新
     *
     * @param apiResult
     * @param newOrgTeamArr
     * @return
     */
    private static Map<String, Object> orgTeamBatchHisVersionChange(ApiResult apiResult, DynamicObject[] newOrgTeamArr) {
        // Versioning is attempted only if every validation passed.
        if (apiResult.getSuccess()) {
            try {
                // Builds history-version parameters for the rows against haos_adminorgteam, then
                // applies them.
                HisVersionParamBo hisVersionParam = AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(newOrgTeamArr, "haos_adminorgteam", false);
                HisModelController.getInstance().hisVersionChange(hisVersionParam);
            } catch (Exception e) {
                apiResult.setSuccess(false);
                apiResult.setMessage(e.getMessage());
            }
        }
        return ApiResult.toMap(apiResult);
    }

    /**
     * 批量新增组织团队入参校验
     *
     * @param orgTeamArr
     * @return
     */
    private static ApiResult batchAddValidate(DynamicObject[] orgTeamArr) {
        // Size and emptiness checks come first; their failure is returned unchanged.
        ApiResult apiResult = batchCommonValidate(orgTeamArr);
        if (!apiResult.getSuccess()) {
            return apiResult;
        }
        // Collects the names of input rows whose team type is administrative; an empty string
        // means there are none.
        String orgTeamNameStr = Arrays.stream(orgTeamArr).filter(team -> HRStringUtils.equals(team.getString(OTCLASSIFY_TEAMTYPE_ID), ADMIN_ORG_TYPE)).map(team -> team.getString("name")).collect(Collectors.joining(DELIMITER));
        // One administrative row rejects the whole batch, and the message lists every such name.
        if (HRStringUtils.isNotEmpty(orgTeamNameStr)) {
            apiResult.setSuccess(false);
            apiResult.setMessage(ResManager.loadKDString("“%s”为行政类组织团队，不允许新增。", "OrgTeamServiceHelper_3", "hrmp-haos-business", orgTeamNameStr));
            return apiResult;
        }
        return apiResult;
    }

    /**
     * 公共校验
     *
     * @param orgTeamArr
     * @return
     */
    private static ApiResult batchCommonValidate(DynamicObject[] orgTeamArr) {
        // Starts as success; the checks below only ever switch it to failure.
        ApiResult apiResult = ApiResult.success(null);
        // Null and zero-length arrays are treated alike.
        if (orgTeamArr == null || orgTeamArr.length == 0) {
            apiResult.setSuccess(false);
            apiResult.setMessage("orgTeamArr is null or empty!");
            return apiResult;
        }
        // Example: 2001 rows fail, while exactly 2000 pass.
        if (orgTeamArr.length > ORG_TEAM_MAX) {
            apiResult.setSuccess(false);
            apiResult.setMessage(ResManager.loadKDString("单次操作不能超过2000条数据。", "OrgTeamServiceHelper_4", "hrmp-haos-business"));
        }
        return apiResult;
    }
}
