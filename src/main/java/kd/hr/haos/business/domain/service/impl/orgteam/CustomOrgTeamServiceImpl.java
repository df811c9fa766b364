/*
 * Creates, changes, enables, disables and deletes custom organisation teams, keeping three
 * history-versioned entities in step: the team itself (haos_cusadminorgteam), its structure row
 * (haos_customotstruct) and its sort row (haos_customotsort). add and change build versioned
 * records in memory and derive each team's sort code and structure long number from its parent by
 * joining segments with "!". They then hand all three entity batches to HisModelController in one
 * non-atomic batch call, and afterwards re-point the orgteamhisid of current structure rows at the
 * team's id. Within one add or change call, teams are handled in list order, so a parent earlier
 * in the list is visible to its children later in the same list. Any failure in add or change is
 * logged and rethrown as a KDBizException that carries only a localized message.
 */
package kd.hr.haos.business.domain.service.impl.orgteam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamSortRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamStructRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructHelper;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructProjectRepository;
import kd.hr.haos.business.domain.repository.customstruct.NumberPrefixRepository;
import kd.hr.haos.business.domain.service.orgteam.ICustomOrgTeamService;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 自定义组织服务实现
 *
 */
public class CustomOrgTeamServiceImpl implements ICustomOrgTeamService {

    /**
     * Shared logger; add and change log the batch size at start and end, and log the cause before
     * wrapping a failure.
     */
    private static Log LOGGER = LogFactory.getLog(CustomOrgTeamServiceImpl.class);

    /**
     * End date written to bsled of every team created by add; resolved once, when the class loads,
     * from the shared history-date service.
     */
    private static final Date DATE_2999 = HisEffDateCommonService.getInstance().getDate2999(null);

    /**
     * Creates new teams with their structure and sort rows. All ids are allocated up front, one
     * per team in each array, and read by list position i. A team whose truncated bsed falls a day
     * before its parent's is first stored without a parent, then given a second version dated on
     * the parent's bsed and placed under the parent. The second-version batch is saved after the
     * first, whose bo ids its boid values point at.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public void add(List<DynamicObject> orgTeams) {
        // Null or empty input is a no-op; nothing is logged, allocated or queried.
        if (CollectionUtils.isEmpty(orgTeams)) {
            return;
        }
        int size = orgTeams.size();
        LOGGER.info("add start size:{}", size);
        try {
            // Repository handles are fetched once and reused for every team in the loop.
            CustomOrgTeamRepository customOrgTeamRepository = CustomOrgTeamRepository.getRepository();
            CustomOrgTeamSortRepository customOrgTeamSortRepository = CustomOrgTeamSortRepository.getRepository();
            CustomOrgTeamStructRepository customOrgTeamStructRepository = CustomOrgTeamStructRepository.getRepository();
            CustomStructProjectRepository customStructProjectRepository = CustomStructProjectRepository.getRepository();
            // 主版本id
            long[] orgTeamBoIds = ORM.create().genLongIds("haos_cusadminorgteam", size);
            // 历史版本id
            long[] orgTeamHisIds = ORM.create().genLongIds("haos_cusadminorgteam", size);
            // 组织结构表id
            long[] cusOrgTeamStructBoIds = ORM.create().genLongIds("haos_customotstruct", size);
            // 组织排序表id
            long[] cusOrgTeamSortBoIds = ORM.create().genLongIds("haos_customotsort", size);
            // 结构编号
            String[] structNumbers = ORM.create().genStringIds("haos_cusadminorgteam", size);
            // 生效日期前移，新增第二个版本id
            long[] secondOrgTeamHisIds = ORM.create().genLongIds("haos_cusadminorgteam", size);
            // 查询对应的结构项目，获取组织类别和编号前缀
            List<Long> structProjectIds = orgTeams.stream().map(orgTeam -> orgTeam.getLong("structproject.id")).collect(
                Collectors.toList());
            // Keyed by structure project id. Each team's project must be present here with an
            // otclassify; a missing one ends the loop with an exception that the catch block turns
            // into the generic KDBizException.
            Map<Long, DynamicObject> structProjectMap = customStructProjectRepository.queryByStructProjectIds(
                structProjectIds, "otclassify");
            List<Long> otClassifyIds = structProjectMap.values().stream()
                .map(dy -> dy.getLong("otclassify.id"))
                .collect(Collectors.toList());
            // Prefixes are keyed by classification id and used to turn the entered display number
            // into the stored real number.
            Map<Long, String> prefixNumberMap = NumberPrefixRepository.getRepository()
                .getNumberPrefixByIds(otClassifyIds);
            // The three second-version lists are only filled for teams that start before their
            // parent.
            List<DynamicObject> secondOrgTeamList = new ArrayList<>(size);
            List<DynamicObject> secondCusOrgTeamStructList = new ArrayList<>(size);
            List<DynamicObject> secondCusOrgTeamSortList = new ArrayList<>(size);
            List<DynamicObject> cusOrgTeamStructList = new ArrayList<>(size);
            List<DynamicObject> cusOrgTeamSortList = new ArrayList<>(size);
            // These two maps start with the parents already stored in the database and grow with
            // every team built in the loop, so a child later in the list can resolve a parent
            // created earlier in the same batch. A child listed before its new parent finds no
            // entry and gets only its own segment.
            Map<Long, String> structLongNumberMap = new HashMap<>(size);
            Map<Long, String> sortCodeMap = new HashMap<>(size);
            List<Long> parentOrgTeamIds = orgTeams.stream().map(orgTeam -> orgTeam.getLong("parent.id")).collect(
                Collectors.toList());
            // Only structlongnumber and sortcode are loaded for the parents.
            Map<Long, DynamicObject> parentOrgTeamMap = customOrgTeamRepository.queryByIds(parentOrgTeamIds,
                String.join(",", "structlongnumber", "sortcode"));
            if (!parentOrgTeamMap.isEmpty()) {
                parentOrgTeamMap.forEach((parentOrgTeamId, parentOrgTeam) -> {
                    structLongNumberMap.put(parentOrgTeamId, parentOrgTeam.getString("structlongnumber"));
                    sortCodeMap.put(parentOrgTeamId, parentOrgTeam.getString("sortcode"));
                });
            }
            for (int i = 0; i < size; i++) {
                DynamicObject orgTeam = orgTeams.get(i);
                long orgTeamBoId = orgTeam.getLong("id");
                // An id already set on the incoming object is kept; zero marks a new team, which
                // takes the pre-generated bo id for its position.
                if (orgTeamBoId == 0L) {
                    orgTeamBoId = orgTeamBoIds[i];
                }
                long cusOrgTeamStructBoId = cusOrgTeamStructBoIds[i];
                long cusOrgTeamSortBoId = cusOrgTeamSortBoIds[i];
                // bsed is cut to the start of its day before it is stored or compared with the
                // parent's date.
                Date effStartDate = HRDateTimeUtils.truncateDate(orgTeam.getDate("bsed"));
                // 初始化公共字段
                initCommonFieldValue(orgTeam, orgTeamBoId, effStartDate);
                // 整理组织类别，组织类型等数据
                Long structProjectId = orgTeam.getLong("structproject.id");
                DynamicObject structProject = structProjectMap.get(structProjectId);
                // teamtype and orgtype come from the project's classification, replacing whatever
                // the input carried.
                DynamicObject otClassify = structProject.getDynamicObject("otclassify");
                DynamicObject teamType = otClassify.getDynamicObject("teamtype");
                DynamicObject orgType = otClassify.getDynamicObject("orgtype");
                // 赋值组织类别，组织类型
                orgTeam.set("otclassify", otClassify);
                orgTeam.set("teamtype", teamType);
                orgTeam.set("orgtype", orgType);
                // If the classification has no prefix in the map, null is passed as the prefix.
                String numberPrefix = prefixNumberMap.get(otClassify.getLong("id"));
                String showNumber = orgTeam.getString("number");
                orgTeam.set("number", CustomStructHelper.showNumberToRealNumber(showNumber, numberPrefix));
                // 生成排序码和结构长编码(如果上级组织生效日期比当前组织生效日期大，移除上级后生成)
                DynamicObject parentOrgTeam = orgTeam.getDynamicObject("parent");
                // Computed under the parent as given; it is replaced below if the parent is
                // dropped.
                String sortCode = getSortCode(orgTeam, sortCodeMap);
                String structNumber = structNumbers[i];
                orgTeam.set("structnumber", structNumber);
                // A team without a usable parent keeps its own structure number as its whole long
                // number.
                String structLongNumber = structNumber;
                boolean effStartDateDayBeforeParent = false;
                if (!HRObjectUtils.isEmpty(parentOrgTeam)) {
                    Date parentEffStartDate = parentOrgTeam.getDate("bsed");
                    // Example: a team starting on day 10 under a parent starting on day 15 is
                    // moved forward, so its first version is stored as a root and a second version
                    // from day 15 hangs it under the parent.
                    effStartDateDayBeforeParent = HRDateTimeUtils.dayBefore(effStartDate, parentEffStartDate);
                    // 生效日期前移，父级清空，重新生成排序码，结构长编码
                    if (effStartDateDayBeforeParent) {
                        orgTeam.set("parent", null);
                        // Recomputed by CustomStructHelper now that parent is null, so the first
                        // version's sort code has no parent prefix.
                        sortCode = CustomStructHelper.generateSortCode(orgTeam);
                    }
                    // 生效日期未前移，设置父级，生成结构长编码
                    else {
                        structLongNumber = getStructLongNumber(orgTeam, structLongNumberMap);
                    }
                }
                // Values written here belong to the first version, the one starting on this team's
                // own bsed.
                orgTeam.set("sortcode", sortCode);
                orgTeam.set("structlongnumber", structLongNumber);
                orgTeam.set("level", CustomStructHelper.calculateLevel(structLongNumber));
                // Registering this team lets later teams in the list that name it as parent build
                // on its long number and sort code.
                structLongNumberMap.put(orgTeamBoId, structLongNumber);
                sortCodeMap.put(orgTeamBoId, sortCode);
                // 整理自定义组织结构表数据，组织排序表数据
                DynamicObject cusOrgTeamStruct = customOrgTeamStructRepository.generateEmptyDynamicObject();
                // The structure row starts as a copy of the team, then receives its own id and
                // links back to the team's bo id and first history id.
                HRDynamicObjectUtils.copy(orgTeam, cusOrgTeamStruct);
                cusOrgTeamStruct.set("id", cusOrgTeamStructBoId);
                cusOrgTeamStruct.set("orgteam", orgTeamBoId);
                // parent is read again from the team, so a cleared parent gives a structure row
                // with no parent.
                cusOrgTeamStruct.set("parentorgteam", orgTeam.getDynamicObject("parent"));
                long orgTeamHisId = orgTeamHisIds[i];
                // orgteamhisid first holds the pre-generated first history id, the same array
                // saveOrgTeam passes as firstVersionIds; updateStructCurOrgTeamHisId rewrites it
                // for current versions after the save.
                cusOrgTeamStruct.set("orgteamhisid", orgTeamHisId);
                cusOrgTeamStructList.add(cusOrgTeamStruct);
                DynamicObject customOrgTeamSort = customOrgTeamSortRepository.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(orgTeam, customOrgTeamSort);
                customOrgTeamSort.set("id", cusOrgTeamSortBoId);
                customOrgTeamSort.set("orgteam", orgTeamBoId);
                cusOrgTeamSortList.add(customOrgTeamSort);

                // 组织生效日期早于上级时，在上级生效日期新增一个挂在上级下的版本
                if (effStartDateDayBeforeParent) {
                    // parentOrgTeam was captured before parent was cleared, so this is the same
                    // bsed compared above.
                    Date parentEffStartDate = parentOrgTeam.getDate("bsed");
                    DynamicObject secondOrgTeam = customOrgTeamRepository.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(orgTeam, secondOrgTeam);
                    long secondOrgTeamHisId = secondOrgTeamHisIds[i];
                    secondOrgTeam.set("parent", parentOrgTeam);
                    secondOrgTeam.set("bsed", parentEffStartDate);
                    // Computed with the parent restored; for example a parent sort code 00001 and
                    // index 3 give 00001!00003.
                    String secondSortCode = getSortCode(secondOrgTeam, sortCodeMap);
                    secondOrgTeam.set("sortcode", secondSortCode);
                    String secondStructLongNumber = getStructLongNumber(secondOrgTeam, structLongNumberMap);
                    secondOrgTeam.set("structlongnumber", secondStructLongNumber);
                    secondOrgTeam.set("level", CustomStructHelper.calculateLevel(secondStructLongNumber));

                    // 第二个版本的历史id
                    secondOrgTeam.set("id", secondOrgTeamHisId);
                    // 原org记录
                    secondOrgTeam.set("boid", orgTeamBoId);
                    // The id is the second history id and boid is the team's bo id, so this is
                    // saved as another version of the same team.
                    secondOrgTeamList.add(secondOrgTeam);
                    // Map entries now hold the second version's values, so later children in the
                    // list are built under the version attached to the parent.
                    structLongNumberMap.put(orgTeamBoId, secondStructLongNumber);
                    sortCodeMap.put(orgTeamBoId, secondSortCode);

                    // 自定义组织结构表
                    DynamicObject secondCusOrgTeamStruct = customOrgTeamStructRepository.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(secondOrgTeam, secondCusOrgTeamStruct);
                    // id is cleared and boid set to the first structure row's bo id, so this is
                    // saved as a later version of that row.
                    secondCusOrgTeamStruct.set("id", null);
                    secondCusOrgTeamStruct.set("boid", cusOrgTeamStructBoId);
                    secondCusOrgTeamStruct.set("parentorgteam", parentOrgTeam);
                    // 新id
                    secondCusOrgTeamStruct.set("orgteamhisid", secondOrgTeamHisId);
                    // 原org id
                    secondCusOrgTeamStruct.set("orgteam_id", orgTeamBoId);
                    secondCusOrgTeamStructList.add(secondCusOrgTeamStruct);

                    // 组织排序
                    DynamicObject secondCustomOrgTeamSort = customOrgTeamSortRepository.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(secondOrgTeam, secondCustomOrgTeamSort);
                    secondCustomOrgTeamSort.set("id", null);
                    secondCustomOrgTeamSort.set("boid", cusOrgTeamSortBoId);
                    // orgteam_id carries the team's bo id, the same team the first sort row points
                    // at through orgteam.
                    secondCustomOrgTeamSort.set("orgteam_id", orgTeamBoId);
                    secondCusOrgTeamSortList.add(secondCustomOrgTeamSort);

                }
            }
            // First batch: teams, structure rows and sort rows, with orgTeamHisIds as the teams'
            // first version ids.
            HisResponse<BatchVersionChangeRespData> response =
                saveOrgTeam(orgTeams, cusOrgTeamStructList, cusOrgTeamSortList, orgTeamHisIds);
            updateStructCurOrgTeamHisId(response);
            // The second batch runs only when some team started before its parent, and passes no
            // first version ids.
            if (!CollectionUtils.isEmpty(secondOrgTeamList)) {
                HisResponse<BatchVersionChangeRespData> secondVersionResponse =
                    saveOrgTeam(secondOrgTeamList, secondCusOrgTeamStructList, secondCusOrgTeamSortList, null);
                updateStructCurOrgTeamHisId(secondVersionResponse);
            }
        } catch (Exception e) {
            // Any exception above, including runtime ones, is logged with its cause and replaced
            // by a KDBizException holding only the localized message.
            String message = ResManager.loadKDString("新增组织失败", "CustomOrgTeamServiceImpl_0", "hrmp-haos-business",
                new Object[0]);
            LOGGER.error(message, e);
            throw new KDBizException(message);
        }
        LOGGER.info("add end size:{}", size);
    }

    /**
     * Appends this team's structnumber to its parent's long number from the map, joined with "!".
     * With no parent, or a parent not in the map, the team's own structnumber is returned.
     * Example: parent A!B and structnumber C give A!B!C.
     */
    private String getStructLongNumber(DynamicObject orgTeam, Map<Long, String> structLongNumberMap) {
        DynamicObject parentOrgTeam = orgTeam.getDynamicObject("parent");
        String structNumber = orgTeam.getString("structnumber");
        if (HRObjectUtils.isEmpty(parentOrgTeam)) {
            return structNumber;
        }
        Long parentOrgTeamId = parentOrgTeam.getLong("id");
        String parentStructLongNumber = structLongNumberMap.get(parentOrgTeamId);
        if (HRStringUtils.isEmpty(parentStructLongNumber)) {
            return structNumber;
        }
        return String.join("!", parentStructLongNumber, structNumber);
    }

    /**
     * Pads index to five digits by prefixing four zeros and keeping the last five characters: 7
     * gives 00007 and 123 gives 00123, while 123456 keeps only 23456. The segment is appended to
     * the parent's sort code from the map with "!"; with no parent, or a parent not in the map,
     * the segment alone is returned.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    private String getSortCode(DynamicObject orgTeam, Map<Long, String> secondSortCodeMap) {
        DynamicObject parentOrgTeam = orgTeam.getDynamicObject("parent");
        int index = orgTeam.getInt("index");
        String sortCode = "0000" + index;
        sortCode = sortCode.substring(sortCode.length() - 5);
        if (HRObjectUtils.isEmpty(parentOrgTeam)) {
            return sortCode;
        }
        Long parentOrgTeamId = parentOrgTeam.getLong("id");
        String parentSortCode = secondSortCodeMap.get(parentOrgTeamId);
        if (HRStringUtils.isEmpty(parentSortCode)) {
            return sortCode;
        }
        return String.join("!", parentSortCode, sortCode);
    }

    /**
     * Takes the newly created structure rows from the batch response whose iscurrentversion reads
     * as the string true, sets each row's orgteamhisid to its orgteam_id value and saves them.
     * Rows of other entities and non-current structure versions are untouched; when the response
     * carries no data nothing is saved.
     */
    private void updateStructCurOrgTeamHisId(HisResponse<BatchVersionChangeRespData> response) {
        BatchVersionChangeRespData data = response.getData();
        if (data != null) {
            List<VersionChangeRespData> versionChangeRespDataList = data.getVersionChangeRespDataList();
            List<DynamicObject> curVersionOrgTeamStructDys = new ArrayList<>(versionChangeRespDataList.size());
            // 取组织结构表新生成的数据
            List<DynamicObject[]> newOrgTeamStructDys = versionChangeRespDataList.stream().filter(
                versionChange -> HRStringUtils.equals(versionChange.getEntityNumber(),
                    "haos_customotstruct")).map(
                VersionChangeRespData::getNewDynamicObjects).collect(Collectors.toList());
            newOrgTeamStructDys.forEach(arrays -> curVersionOrgTeamStructDys.addAll(
                Arrays.stream(arrays).filter(dy -> HRStringUtils.equals(dy.getString("iscurrentversion"), "true"))
                    .collect(Collectors.toList())));
            curVersionOrgTeamStructDys.forEach(dy -> dy.set("orgteamhisid", dy.getLong("orgteam_id")));
            SaveServiceHelper.update(curVersionOrgTeamStructDys.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Applies edits to existing teams. Each team gets a new history version with a fresh id and
     * has its long number and sort code regenerated. When either differs from the stored value,
     * current descendants found by prefix that are not themselves in the batch have the old prefix
     * swapped for the new one. Structure and sort rows of all affected teams are versioned in the
     * same batch call; descendants and their most recent history versions are then updated in
     * place and the structure rows re-pointed.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public void change(List<DynamicObject> orgTeams) {
        if (CollectionUtils.isEmpty(orgTeams)) {
            return;
        }
        int size = orgTeams.size();
        LOGGER.info("change start size:{}", size);
        try {
            CustomOrgTeamRepository customOrgTeamRepository = CustomOrgTeamRepository.getRepository();
            CustomOrgTeamStructRepository customOrgTeamStructRepository = CustomOrgTeamStructRepository.getRepository();
            CustomOrgTeamSortRepository customOrgTeamSortRepository = CustomOrgTeamSortRepository.getRepository();
            List<HisVersionParamBo> hisVersionParamBos = new ArrayList<>(size);
            List<Long> ids = orgTeams.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            // Stored values are needed to detect a change in long number or sort code; every team
            // in the list must already exist here, since a missing one fails on the classification
            // lookup.
            Map<Long, DynamicObject> oldOrgTeamMap =
                customOrgTeamRepository.queryByIds(ids, String.join(",", "otclassify.id", "sortcode",
                    "structlongnumber"));
            List<DynamicObject> hisChangeOrgTeams = new ArrayList<>(size);
            List<DynamicObject> curVersionChangeOrgTeams = new ArrayList<>(size);
            Map<Long, DynamicObject> orgTeamMap = new HashMap<>(size);
            // The next four maps are keyed by a team's old long number and hold its new long
            // number, new sort code, old sort code and new bsed; the descendant loop uses them to
            // rewrite prefixes.
            List<String> changedLongNumbers = new ArrayList<>(size);
            Map<String, String> structLongNumberMap = new HashMap<>(size);
            Map<String, String> structLongNumberSortCodeMap = new HashMap<>(size);
            Map<String, String> structLongNumberOldSortCodeMap = new HashMap<>(size);
            Map<String, Date> structLongNumberBsedMap = new HashMap<>(size);
            // 获取编号前缀
            List<Long> otClassifyIds = oldOrgTeamMap.values().stream()
                .map(dy -> dy.getLong("otclassify.id"))
                .collect(Collectors.toList());
            Map<Long, String> prefixNumberMap = NumberPrefixRepository.getRepository()
                .getNumberPrefixByIds(otClassifyIds);
            // 历史版本id
            long[] orgTeamHisIds = ORM.create().genLongIds("haos_cusadminorgteam", size);
            // 组织id对应新历史版本id
            Map<Long, Long> orgTeamHisIdMap = new HashMap<>(size);
            // 组织变更主服务(历史版本)
            for (int i = 0; i < orgTeams.size(); i++) {
                DynamicObject orgTeam = orgTeams.get(i);
                long orgTeamId = orgTeam.getLong("id");
                DynamicObject oldOrgTeam = oldOrgTeamMap.get(orgTeamId);
                // The prefix follows the stored classification, not any value on the incoming
                // object.
                Long otClassifyId = oldOrgTeam.getLong("otclassify.id");
                String numberPrefix = prefixNumberMap.get(otClassifyId);
                String showNumber = orgTeam.getString("number");
                String realNumber = CustomStructHelper.showNumberToRealNumber(showNumber, numberPrefix);
                orgTeam.set("number", realNumber);
                orgTeamMap.put(orgTeamId, orgTeam);
                // 上级组织也在本次变更中时，使用本次变更后的上级组织
                long parentOrgTeamId = orgTeam.getLong("parent.id");
                // orgTeamMap holds only teams already handled in this loop, so a parent edited in
                // the same batch must come earlier in the list for its new values to be used.
                if (orgTeamMap.containsKey(parentOrgTeamId)) {
                    orgTeam.set("parent", orgTeamMap.get(parentOrgTeamId));
                }
                // 生成排序码，结构长编码
                String oldSortCode = oldOrgTeam.getString("sortcode");
                String sortCode = CustomStructHelper.generateSortCode(orgTeam);
                orgTeam.set("sortcode", sortCode);
                String oldStructLongNumber = oldOrgTeam.getString("structlongnumber");
                String structLongNumber = CustomStructHelper.generateStructLongNumber(orgTeam);
                // 编码或排序码变更，需要根据新旧编码将其子组织进行修改
                if (!HRStringUtils.equals(structLongNumber, oldStructLongNumber)) {
                    changedLongNumbers.add(oldStructLongNumber);
                    structLongNumberMap.put(oldStructLongNumber, structLongNumber);
                    structLongNumberSortCodeMap.put(oldStructLongNumber, sortCode);
                    structLongNumberOldSortCodeMap.put(oldStructLongNumber, oldSortCode);
                    orgTeam.set("structlongnumber", structLongNumber);
                    // 计算层级，赋值
                    orgTeam.set("level", CustomStructHelper.calculateLevel(structLongNumber));
                } else if (!HRStringUtils.equals(sortCode, oldSortCode)) {
                    changedLongNumbers.add(oldStructLongNumber);
                    structLongNumberMap.put(oldStructLongNumber, structLongNumber);
                    structLongNumberSortCodeMap.put(oldStructLongNumber, sortCode);
                    structLongNumberOldSortCodeMap.put(oldStructLongNumber, oldSortCode);
                }
                // Recorded for every team, but only read back for keys that are also in
                // structLongNumberMap.
                structLongNumberBsedMap.put(oldStructLongNumber, orgTeam.getDate("bsed"));
                // 复制一份历史版本
                DynamicObject customOrgTeam = customOrgTeamRepository.generateEmptyDynamicObject();
                // The history copy carries all edits made above, including the real number and new
                // sort code, and gets the pre-generated history id for position i.
                HRDynamicObjectUtils.copy(orgTeam, customOrgTeam);
                // 历史版本赋值Id
                long orgTeamHisId = orgTeamHisIds[i];
                customOrgTeam.set("id", orgTeamHisId);
                // 记录组织对应的历史版本Id
                orgTeamHisIdMap.put(orgTeamId, orgTeamHisId);
                hisChangeOrgTeams.add(customOrgTeam);
            }
            // Team versions are the first entry in the batch list; structure and sort entries
            // follow.
            hisVersionParamBos.add(AdminOrgHisDynamicUtils.getInstance()
                .getHisVersionParam(hisChangeOrgTeams.toArray(new DynamicObject[0]), "haos_cusadminorgteam", false));

            // 查询结构长编码或排序码变化的组织的当前版本子组织
            DynamicObject[] relChildOrgTeams =
                CustomOrgTeamRepository.getRepository().queryCurByRightLikeStructLongNumber(changedLongNumbers, null);
            int length = relChildOrgTeams.length;
            // Starts with the batch ids; each rewritten descendant is appended so its structure
            // and sort rows are versioned too.
            List<Long> orgTeamIds = new ArrayList<>(ids.size() + length);
            orgTeamIds.addAll(ids);
            Map<Long, Date> relChildOrgTeamBsedMap = new HashMap<>(length);
            // 更新子组织的结构长编码、排序码和层级(当前版本)
            if (length > 0) {
                Arrays.stream(relChildOrgTeams).forEach(childOrgTeam -> {
                    long childOrgTeamId = childOrgTeam.getLong("id");
                    // Teams edited in this batch were already handled above and are not rewritten
                    // as descendants.
                    if (orgTeamMap.containsKey(childOrgTeamId)) {
                        return;
                    }
                    String oldStructLongNumber = childOrgTeam.getString("structlongnumber");
                    String oldSortCode = childOrgTeam.getString("sortcode");
                    for (Map.Entry<String, String> entry : structLongNumberMap.entrySet().stream()
                        .sorted((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()))
                        .collect(Collectors.toList())) {
                        String key = entry.getKey();
                        // Only strict descendants of a changed parent are rewritten; a key equal
                        // to the child's own long number is the moved team itself. Keys are tried
                        // longest first, so the nearest changed ancestor wins and the child takes
                        // its new prefix and effective date.
                        if (!oldStructLongNumber.startsWith(key) || HRStringUtils.equals(oldStructLongNumber, key)) {
                            continue;
                        }
                        // The descendant takes the new bsed of that ancestor, used below as a
                        // lower bound for its structure and sort rows.
                        Date bsed = structLongNumberBsedMap.get(key);
                        if (bsed != null) {
                            relChildOrgTeamBsedMap.put(childOrgTeam.getLong("id"), bsed);
                        }
                        // Example: A!B!C with key A!B mapped to D!B becomes D!B!C; String.replace
                        // swaps every occurrence of the key, not only the prefix.
                        String structLongNumber = oldStructLongNumber.replace(key, entry.getValue());
                        childOrgTeam.set("structlongnumber", structLongNumber);
                        // replaceFirst reads the old sort code as a regular expression; with old
                        // 00001!00002 and new 00004!00001, a child code 00001!00002!00003 becomes
                        // 00004!00001!00003.
                        String sortCode =
                            oldSortCode.replaceFirst(structLongNumberOldSortCodeMap.get(key),
                                structLongNumberSortCodeMap.get(key));
                        childOrgTeam.set("sortcode", sortCode);
                        // 计算层级，赋值
                        childOrgTeam.set("level", CustomStructHelper.calculateLevel(structLongNumber));
                        // Adding the descendant to orgTeamMap lets the structure and sort loops
                        // below read its new values.
                        curVersionChangeOrgTeams.add(childOrgTeam);
                        orgTeamIds.add(childOrgTeamId);
                        orgTeamMap.put(childOrgTeamId, childOrgTeam);
                        break;
                    }
                });
            }

            // 查询子组织最近的历史版本，记录组织id对应的历史版本id
            Map<Long, Long> relChildOrgTeamHisIdMap = null;
            DynamicObject[] recentHisDys = queryRecentHisVersion(curVersionChangeOrgTeams);
            if (recentHisDys != null && recentHisDys.length > 0) {
                // Maps each rewritten descendant's boid to the id of its most recent history
                // version; toMap throws if two returned rows share a boid.
                relChildOrgTeamHisIdMap = Arrays.stream(recentHisDys)
                    .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getLong("id")));
            }

            // 组织结构-当前版本
            DynamicObject[] orgTeamStructArrays = customOrgTeamStructRepository.queryCurDyByOrgTeamBoIds(orgTeamIds,
                null);
            if (orgTeamStructArrays.length > 0) {
                List<DynamicObject> customOrgTeamStructList = new ArrayList<>(orgTeamStructArrays.length);
                for (DynamicObject orgTeamStruct : orgTeamStructArrays) {
                    long orgTeamId = orgTeamStruct.getLong("orgteam.id");
                    DynamicObject orgTeam = orgTeamMap.get(orgTeamId);
                    orgTeamStruct.set("parentorgteam", orgTeam.getLong("parent.id"));
                    orgTeamStruct.set("structlongnumber", orgTeam.getString("structlongnumber"));
                    // 层级赋值
                    orgTeamStruct.set("level", orgTeam.get("level"));
                    // 子组织取自身与对应父组织生效日期中较晚的一个，其余组织取变更后的生效日期
                    Date bsed = relChildOrgTeamBsedMap.get(orgTeamId);
                    if (bsed != null) {
                        if (bsed.after(orgTeamStruct.getDate("bsed"))) {
                            orgTeamStruct.set("bsed", bsed);
                        }
                    } else {
                        orgTeamStruct.set("bsed", orgTeam.getDate("bsed"));
                    }
                    // 本次变更的组织，设置新的历史版本id
                    if (orgTeamHisIdMap.containsKey(orgTeamId)) {
                        orgTeamStruct.set("orgteamhisid", orgTeamHisIdMap.get(orgTeamId));
                    } else if (relChildOrgTeamHisIdMap != null) {
                        Long hisId = relChildOrgTeamHisIdMap.get(orgTeamId);
                        if (hisId != null) {
                            orgTeamStruct.set("orgteamhisid", hisId);
                        }
                    }
                    // The copy goes to the history batch; the queried row itself is saved again at
                    // the end.
                    DynamicObject customOrgTeamStruct = customOrgTeamStructRepository.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(orgTeamStruct, customOrgTeamStruct);
                    customOrgTeamStructList.add(customOrgTeamStruct);
                }
                hisVersionParamBos.add(AdminOrgHisDynamicUtils.getInstance()
                    .getHisVersionParam(customOrgTeamStructList.toArray(new DynamicObject[0]),
                        "haos_customotstruct", false));
            }
            // 组织排序-当前版本
            DynamicObject[] orgTeamSortArrays = customOrgTeamSortRepository.queryCurDyByOrgTeamBoIds(orgTeamIds, null);
            if (orgTeamSortArrays.length > 0) {
                List<DynamicObject> customOrgTeamSortList = new ArrayList<>(orgTeamSortArrays.length);
                Arrays.stream(orgTeamSortArrays).forEach(orgTeamSort -> {
                    long orgTeamId = orgTeamSort.getLong("orgteam.id");
                    DynamicObject orgTeam = orgTeamMap.get(orgTeamId);
                    // 排序码，序号，赋值
                    orgTeamSort.set("index", orgTeam.getInt("index"));
                    orgTeamSort.set("sortcode", orgTeam.getString("sortcode"));
                    // 比较时间，结构排序表时间取最新，子组织的比较相应父组织的时间。
                    Date bsed = relChildOrgTeamBsedMap.get(orgTeamId);
                    if (bsed != null) {
                        if (bsed.after(orgTeamSort.getDate("bsed"))) {
                            orgTeamSort.set("bsed", bsed);
                        }
                    } else {
                        orgTeamSort.set("bsed", orgTeam.getDate("bsed"));
                    }
                    DynamicObject customOrgTeamSort = customOrgTeamSortRepository.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(orgTeamSort, customOrgTeamSort);
                    customOrgTeamSortList.add(customOrgTeamSort);
                });
                hisVersionParamBos.add(AdminOrgHisDynamicUtils.getInstance()
                    .getHisVersionParam(customOrgTeamSortList.toArray(new DynamicObject[0]),
                        "haos_customotsort", false));
            }
            // Non-atomic batch of team versions, then structure rows, then sort rows, in the order
            // they were added.
            HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
            hisVersionParamListBo.setAtomicTrans(false);
            hisVersionParamListBo.setListHisVersionParamBo(hisVersionParamBos);
            HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);

            // 设置排序码、编码、层级，更新
            addRecentHisVersion(curVersionChangeOrgTeams, recentHisDys);
            customOrgTeamRepository.update(curVersionChangeOrgTeams.toArray(new DynamicObject[0]));
            // The queried structure rows, already carrying the in-place edits above, are saved
            // with orgteamhisid reset to their orgteam id.
            Arrays.stream(orgTeamStructArrays).forEach(dy -> dy.set("orgteamhisid", dy.getLong("orgteam.id")));
            SaveServiceHelper.update(orgTeamStructArrays);
        } catch (Exception e) {
            // Failure handling mirrors add, with its own message key.
            String message =
                ResManager.loadKDString("变更组织失败", "CustomOrgTeamServiceImpl_1", "hrmp-haos-business", new Object[0]);
            LOGGER.error(message, e);
            throw new KDBizException(message);
        }
        LOGGER.info("change end size:{}", size);
    }

    /**
     * Returns null for an empty list, otherwise the repository's most recent history versions for
     * the distinct boid values of the given current versions.
     */
    private DynamicObject[] queryRecentHisVersion(List<DynamicObject> curVersionChangeOrgTeams) {
        if (curVersionChangeOrgTeams.isEmpty()) {
            return null;
        }
        Set<Long> boIds = curVersionChangeOrgTeams.stream()
            .map(val -> val.getLong("boid"))
            .collect(Collectors.toSet());
        return CustomOrgTeamRepository.getRepository().queryRecentHisVersion(boIds);
    }

    /**
     * Copies structlongnumber, sortcode and level from each current version onto its most recent
     * history version, matched by boid, and appends the history row to the same list so both are
     * updated together. Does nothing for an empty list or null array; history rows with no
     * matching current version are skipped. Duplicate boid values in the list make toMap throw.
     */
    private void addRecentHisVersion(List<DynamicObject> curVersionChangeOrgTeams, DynamicObject[] recentHisDys) {
        if (curVersionChangeOrgTeams.isEmpty() || recentHisDys == null) {
            return;
        }
        Map<Long, DynamicObject> map = curVersionChangeOrgTeams
            .stream()
            .collect(Collectors.toMap(val -> val.getLong("boid"), val -> val));
        if (recentHisDys != null && recentHisDys.length > 0) {
            for (DynamicObject dynamicObject : recentHisDys) {
                DynamicObject currentVersionDy = map.get(dynamicObject.getLong("boid"));
                if (currentVersionDy != null) {
                    dynamicObject.set("structlongnumber", currentVersionDy.get("structlongnumber"));
                    dynamicObject.set("sortcode", currentVersionDy.get("sortcode"));
                    dynamicObject.set("level", currentVersionDy.get("level"));
                    curVersionChangeOrgTeams.add(dynamicObject);
                }
            }
        }
    }

    /**
     * Enables teams together with their current structure and sort rows.
     */
    @Override
    public void enable(List<Long> orgTeamBoIds) {
        LOGGER.info("enable orgTeamBoIds:{}", orgTeamBoIds);
        disableOrEnable(orgTeamBoIds, false, true);
    }

    /**
     * Disables teams together with their current structure and sort rows.
     */
    @Override
    public void disable(List<Long> orgTeamBoIds) {
        LOGGER.info("disable orgTeamBoIds:{}", orgTeamBoIds);
        disableOrEnable(orgTeamBoIds, true, true);
    }

    /**
     * Deletes teams together with their current structure and sort rows.
     */
    @Override
    public void delete(List<Long> orgTeamBoIds) {
        delete(orgTeamBoIds, true);
    }

    /**
     * Deletes by team bo id; with deleteOrgTeam false only the structure and sort rows are
     * removed. Those rows are found through their team's bo id, and their own bo ids are then
     * passed to the delete helper. Null or empty input does nothing.
     */
    @Override
    public void delete(List<Long> orgTeamBoIds, boolean deleteOrgTeam) {
        if (CollectionUtils.isEmpty(orgTeamBoIds)) {
            return;
        }
        // 删除组织
        if (deleteOrgTeam) {
            // Team rows are deleted through the haos_adminorgteam entity name.
            CustomStructHelper.deleteByBoIds(orgTeamBoIds, "haos_adminorgteam");
        }
        // 删除自定义组织结构-当前版本
        CustomOrgTeamStructRepository customOrgTeamStructRepository = CustomOrgTeamStructRepository.getRepository();
        // Only boid is loaded; those bo ids, not the team ids, identify the structure rows to
        // delete.
        DynamicObject[] customOrgTeamStructDys = customOrgTeamStructRepository.queryCurDyByOrgTeamBoIds(orgTeamBoIds,
            "boid");
        List<Long> customOrgTeamStructBoIds = Arrays.stream(customOrgTeamStructDys).map(dy -> dy.getLong("boid"))
            .collect(Collectors.toList());
        CustomStructHelper.deleteByBoIds(customOrgTeamStructBoIds, customOrgTeamStructRepository.getEntityName());
        // 删除组织排序-当前版本
        CustomOrgTeamSortRepository customOrgTeamSortRepository = CustomOrgTeamSortRepository.getRepository();
        DynamicObject[] customOrgTeamSortDys = customOrgTeamSortRepository.queryCurDyByOrgTeamBoIds(orgTeamBoIds,
            "boid");
        List<Long> customOrgTeamBoIds = Arrays.stream(customOrgTeamSortDys).map(dy -> dy.getLong("boid"))
            .collect(Collectors.toList());
        CustomStructHelper.deleteByBoIds(customOrgTeamBoIds, customOrgTeamSortRepository.getEntityName());
    }

    /**
     * Switches the enable state of teams (only when disableOrEnableOrgTeam is true), their current
     * structure rows and their current sort rows, each by bo id. Between the structure and sort
     * steps, effecting structure rows are re-linked to the matching effecting team version. Null
     * or empty input does nothing.
     */
    @Override
    public void disableOrEnable(List<Long> orgTeamBoIds, boolean disable, boolean disableOrEnableOrgTeam) {
        if (CollectionUtils.isEmpty(orgTeamBoIds)) {
            return;
        }

        // 停启用组织
        if (disableOrEnableOrgTeam) {
            CustomStructHelper.disableOrEnableByBoIds(orgTeamBoIds, "haos_adminorgteam", disable);
        }
        // 停启用组织结构-当前版本
        CustomOrgTeamStructRepository customOrgTeamStructRepository = CustomOrgTeamStructRepository.getRepository();
        DynamicObject[] customOrgTeamStructDys = customOrgTeamStructRepository.queryCurDyByOrgTeamBoIds(orgTeamBoIds,
            "boid");
        List<Long> customOrgTeamStructBoIds = Arrays.stream(customOrgTeamStructDys).map(dy -> dy.getLong("boid"))
            .collect(Collectors.toList());
        // Structure rows are switched by their own bo ids, collected from the current rows of the
        // given teams.
        CustomStructHelper.disableOrEnableByBoIds(customOrgTeamStructBoIds,
            customOrgTeamStructRepository.getEntityName(), disable);

        // 按当前版本或历史版本号重新关联组织结构表的组织历史版本id
        QFilter StatusFilter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus());
        DynamicObject[] orgTeamStructArrays = customOrgTeamStructRepository
            .loadDynamicObjectArray(new QFilter[]{new QFilter("orgteam.id", "in", orgTeamBoIds), StatusFilter});
        DynamicObject[] orgDys = CustomOrgTeamRepository.getRepository()
            .loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", orgTeamBoIds), StatusFilter});
        if (orgTeamStructArrays != null && orgTeamStructArrays.length > 0
            && orgDys != null && orgDys.length > 0) {
            // Team versions grouped by bo id, so each structure row scans only its own team's
            // versions.
            Map<Long, List<DynamicObject>> boidMap = Arrays.stream(orgDys).collect(Collectors.groupingBy(val -> val.getLong("boid")));
            for (DynamicObject structDy : orgTeamStructArrays) {
                long orgTeamId = structDy.getLong("orgteam.id");
                List<DynamicObject> list = boidMap.get(orgTeamId);
                if (list != null) {
                    boolean isCurVersion = structDy.getBoolean("iscurrentversion");
                    for (DynamicObject orgTeam : list) {
                        // Team versions are tried in order: a current structure row takes a
                        // current team version, and any row takes a version with an equal
                        // hisversion; the first match wins and a row with no match keeps its
                        // value.
                        if (Boolean.TRUE.equals(isCurVersion) && orgTeam.getBoolean("iscurrentversion")) {
                            structDy.set("orgteamhisid", orgTeam.get("id"));
                            break;
                        } else if (HRStringUtils.equals(orgTeam.getString("hisversion"), structDy.getString("hisversion"))) {
                            structDy.set("orgteamhisid", orgTeam.get("id"));
                            break;
                        }
                    }
                }
            }
            // Saved only when both loads returned rows.
            SaveServiceHelper.update(orgTeamStructArrays);
        }

        // 停启用组织排序-当前版本
        CustomOrgTeamSortRepository customOrgTeamSortRepository = CustomOrgTeamSortRepository.getRepository();
        DynamicObject[] customOrgTeamSortDys = customOrgTeamSortRepository.queryCurDyByOrgTeamBoIds(orgTeamBoIds,
            "boid");
        List<Long> customOrgTeamBoIds = Arrays.stream(customOrgTeamSortDys).map(dy -> dy.getLong("boid"))
            .collect(Collectors.toList());
        // Sort rows are switched last, by their own bo ids, in the same way as structure rows.
        CustomStructHelper.disableOrEnableByBoIds(customOrgTeamBoIds, customOrgTeamSortRepository.getEntityName(),
            disable);

    }

    /**
     * Stamps the fields every new team starts with: the given id, initialisation markers, enabled,
     * status C, bsed as given and bsled set to the shared end date. Values already on the object
     * are overwritten.
     */
    private void initCommonFieldValue(DynamicObject dy, long id, Date effStartDate) {
        dy.set("id", id);
        // 初始化相关字段
        dy.set("initstatus", "2");
        dy.set("initbatch", 0L);
        dy.set("initdatasource", "0");
        // 启用
        dy.set("enable", "1");
        // 数据状态
        dy.set("status", "C");
        // 开始时间,截断到当日开始
        dy.set("bsed", effStartDate);
        // 结束日期—常数值
        dy.set("bsled", DATE_2999);
    }

    /**
     * Builds one history-version entry for each of the three entities, teams first, then structure
     * rows, then sort rows, and runs them as one non-atomic batch. orgTeamFirstVersionIds may be
     * null; in add it is indexed like orgTeamList. The response is returned so the caller can
     * re-link current structure rows.
     */
    private HisResponse<BatchVersionChangeRespData> saveOrgTeam(List<DynamicObject> orgTeamList,
        List<DynamicObject> cusOrgTeamStructList,
        List<DynamicObject> cusOrgTeamSortList,
        long[] orgTeamFirstVersionIds) {
        List<HisVersionParamBo> hisVersionParamBos = new ArrayList<>(orgTeamList.size());
        HisVersionParamBo hisOrgTeamHisVersionParam = AdminOrgHisDynamicUtils.getInstance()
            .getHisVersionParam(orgTeamList.toArray(new DynamicObject[0]), "haos_cusadminorgteam", false);
        // First version ids apply only to the team entry; structure and sort rows get none.
        hisOrgTeamHisVersionParam.setFirstVersionIds(orgTeamFirstVersionIds);
        hisVersionParamBos.add(hisOrgTeamHisVersionParam);

        hisVersionParamBos.add(AdminOrgHisDynamicUtils.getInstance()
            .getHisVersionParam(cusOrgTeamStructList.toArray(new DynamicObject[0]), "haos_customotstruct",
                false));
        hisVersionParamBos.add(AdminOrgHisDynamicUtils.getInstance()
            .getHisVersionParam(cusOrgTeamSortList.toArray(new DynamicObject[0]), "haos_customotsort", false));

        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        hisVersionParamListBo.setAtomicTrans(false);
        hisVersionParamListBo.setListHisVersionParamBo(hisVersionParamBos);
        return HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

}
