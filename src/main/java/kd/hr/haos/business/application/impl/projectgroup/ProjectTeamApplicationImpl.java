/*
 * Builds, for up to 50 project team version ids, a before-and-after view of each team keyed by its
 * boid. getProjectTeamVersionInfoById loads the requested versions into the "after" slot. It then
 * collects each version's sourcevid and loads those rows into the "before" slot. Finally it fills
 * the project name and identifier from each team's root project team. assemblyProTeamBaseInfo
 * records a version-id-to-root-boid map that handleForRootProTeamInfo and handleRootProTeamData
 * later read, so assembly of both versions must finish before any root information is resolved.
 */
package kd.hr.haos.business.application.impl.projectgroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.application.projectgroup.IProjectTeamApplication;
import kd.hr.haos.business.domain.service.impl.proteamgroup.ProjectTeamServiceImpl;
import kd.hr.haos.business.domain.service.projectgroup.IProjectTeamService;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class ProjectTeamApplicationImpl implements IProjectTeamApplication {

    private static final Log logger = LogFactory.getLog(ProjectTeamApplicationImpl.class);

    /**
     * Holder idiom: INSTANCE is created only when getInstance first touches this nested class,
     * giving one lazily built shared instance.
     */
    private static class ProjectTeamApplicationInstance{
        private static ProjectTeamApplicationImpl INSTANCE = new ProjectTeamApplicationImpl();
    }

    public static ProjectTeamApplicationImpl getInstance() {
        return ProjectTeamApplicationInstance.INSTANCE;
    }

    @Override
    public Map<Long, Map<String, Map<String, Object>>> getProjectTeamVersionInfoById(List<Long> proTeamVerIdList) {

        // Null or empty input and lists longer than 50 ids are rejected with KDBizException before
        // any lookup runs; exactly 50 ids is accepted.
        if (ObjectUtils.isEmpty(proTeamVerIdList)) {
            throw new KDBizException("proTeamVerIdList params is empty!");
        }
        if (proTeamVerIdList.size() > 50) {
            throw new KDBizException("The number of parameters cannot exceed 50.");
        }

        IProjectTeamService projectTeamService = ProjectTeamServiceImpl.getInstance();
        DynamicObject[] projectTeamInfoArr = projectTeamService.getProjectTeamInfoByIdList(proTeamVerIdList);

        Map<String, String> fieldMap = getFieldMap();

        // 历史版本 id
        List<Long> sourceVidList = new ArrayList<>(8);

        // A null result from the service yields an empty map rather than an exception.
        if (projectTeamInfoArr == null) {
            return new HashMap<>();
        }

        // The result is keyed by boid, so two requested versions of the same team would collide in
        // one entry; any repeated boid aborts the whole call.
        Set<Long> boIdSet = new HashSet<>(16);
        for (DynamicObject dyn : projectTeamInfoArr){
            long boId = dyn.getLong("boid");
            if (boIdSet.contains(boId)) {
                throw new KDBizException("Cannot have more than one version of boid id.");
            }
            boIdSet.add(boId);
        }

        // Map<vid, rootProTeamBoId>
        Map<Long, Long> vidVsRootProTeamBoIdMap = new HashMap<>(16);

        // Map<boid, Map<versionType, Map<fieldKey, fieldValue>>>
        Map<Long, Map<String, Map<String, Object>>> dataMap = new HashMap<>(16);

        // 解析当前版本
        assemblyProTeamBaseInfo(projectTeamInfoArr, fieldMap, dataMap, "after", sourceVidList, vidVsRootProTeamBoIdMap);

        // Only one step of history is loaded, because the second assembly passes null for
        // sourceVidList and so gathers no older source ids; history rows fill the before slot of
        // the entry that shares their boid.
        DynamicObject[] beforeProTeamDynArr = projectTeamService.getProjectTeamInfoByIdList(sourceVidList);
        // 解析历史版本
        assemblyProTeamBaseInfo(beforeProTeamDynArr, fieldMap, dataMap, "before", null, vidVsRootProTeamBoIdMap);

        // 处理当前版本的根团队信息
        handleForRootProTeamInfo(vidVsRootProTeamBoIdMap, dataMap, projectTeamInfoArr, "after");

        // 处理历史版本的根团队信息
        handleForRootProTeamInfo(vidVsRootProTeamBoIdMap, dataMap, beforeProTeamDynArr, "before");

        // The whole result is logged as JSON on every call.
        logger.info("ProjectTeamApplicationImpl.getProjectTeamVersionInfoById,dataList={}", SerializationUtils.toJsonString(dataMap));

        return dataMap;
    }

    /**
     * Fills projectName and projectIdentify in the given version slot. A team that is its own root
     * copies them from its own row. For other teams the root boids are gathered and their
     * historical root versions are fetched in one call. Then every entry of dataMap, not only the
     * entries for the rows passed in, is matched against those root versions by date.
     */
    private void handleForRootProTeamInfo(Map<Long, Long> vidVsRootProTeamBoIdMap, Map<Long, Map<String, Map<String, Object>>> dataMap,
                                          DynamicObject[] projectTeamInfoArr, String versionKey) {

        if (ObjectUtils.isEmpty(projectTeamInfoArr)) {
            return;
        }

        Set<Long> rootProTeamBoIdSet = new HashSet<>(16);

        if (!ObjectUtils.isEmpty(projectTeamInfoArr)) {
            for (DynamicObject pjTeamDyn : projectTeamInfoArr) {
                // 根团队 id
                Long rootProTeamBoId = pjTeamDyn.getLong("rootprojectteam.id");

                long rootPjTeamBoId = pjTeamDyn.getLong("rootprojectteam.id");
                long pjTeamBoId = pjTeamDyn.getLong("boid");

                // 本身即为根项目组，直接取自身的项目信息
                if (rootPjTeamBoId == pjTeamBoId) {

                    // The entry exists because assembly stored it under this boid from the same
                    // array, with both slots already created.
                    Map<String, Map<String, Object>> hisVersionMap = dataMap.get(pjTeamBoId);

                    Map<String, Object> verHisDataMap = hisVersionMap.get(versionKey);
                    setProjectInfo(verHisDataMap, pjTeamDyn);

                } else {
                    // 非该根项目组数据，加入集合，后续进行查询、处理
                    rootProTeamBoIdSet.add(rootProTeamBoId);
                }
            }
        }

        IProjectTeamService projectTeamService = ProjectTeamServiceImpl.getInstance();
        if (!ObjectUtils.isEmpty(rootProTeamBoIdSet)) {
            // 根团队历史版本数据
            DynamicObject[] hisRootProTeamArr = projectTeamService.getHisRootProjectTeamInfoByBoIdSet(rootProTeamBoIdSet);
            for (Map.Entry<Long, Map<String, Map<String, Object>>> entryMap : dataMap.entrySet()) {

                Map<String, Map<String, Object>> hisVersionMap = entryMap.getValue();
                Map<String, Object> verHisDataMap = hisVersionMap.get(versionKey);

                // 处理 Root 团队操作
                handleRootProTeamData(vidVsRootProTeamBoIdMap, hisRootProTeamArr, verHisDataMap);
            }
        }
    }

    /**
     * Looks up the root boid through the slot's own version id. It then copies project fields from
     * the first historical root version whose window from bsed to bsled contains the slot's bsed,
     * with both ends inclusive. For example, with times in milliseconds, a slot bsed of 150
     * matches a root version spanning 100 to 200 but not one spanning 160 to 300.
     */
    private void handleRootProTeamData(Map<Long, Long> vidVsRootProTeamBoIdMap, DynamicObject[] hisRootProTeamArr, Map<String, Object> hisDataMap) {

        if (ObjectUtils.isEmpty(hisRootProTeamArr)) {
            return;
        }

        Long vid = (Long)hisDataMap.get("id");
        Date bSed = (Date)hisDataMap.get("bsed");
        Long rootProTeamBoId = vidVsRootProTeamBoIdMap.get(vid);

        for (DynamicObject hisRootProTeamDyn : hisRootProTeamArr) {

            long hisProTeamBoId = hisRootProTeamDyn.getLong("boid");
            // A slot without a version (a first version has no before) has no root team boid.
            if (Long.valueOf(hisProTeamBoId).equals(rootProTeamBoId)) {
                Date rootProTeamEffDate = hisRootProTeamDyn.getDate("bsed");
                Date rootProTeamBSLED = hisRootProTeamDyn.getDate("bsled");

                if ( bSed.getTime() >= rootProTeamEffDate.getTime() && bSed.getTime() <= rootProTeamBSLED.getTime() ) {
                    setProjectInfo(hisDataMap, hisRootProTeamDyn);
                    return;
                }
            }
        }
    }

    /**
     * projectName stores the property value as returned, while projectIdentify is read as a
     * string.
     */
    private void setProjectInfo(Map<String, Object> hisDataMap, DynamicObject hisRootProTeamDyn) {
        hisDataMap.put("projectName", hisRootProTeamDyn.get("projectname"));
        hisDataMap.put("projectIdentify", hisRootProTeamDyn.getString("projectidentify"));
    }

    /**
     * Writes each row into the versionKey slot of its boid's entry. It creates the entry and both
     * the after and before slots on first sight, so later steps can fetch either slot directly. It
     * records each row's version id against its root team boid, and when sourceVidList is supplied
     * it appends each row's sourcevid for the history query.
     */
    private void assemblyProTeamBaseInfo(DynamicObject[] projectTeamInfoArr, Map<String, String> fieldMap,
                                         Map<Long, Map<String, Map<String, Object>>> dataMap, String versionKey,
                                         List<Long> sourceVidList, Map<Long, Long> vidVsRootProTeamBoIdMap) {

        if (ObjectUtils.isEmpty(projectTeamInfoArr)) {
            return;
        }

        // 组织组前缀
        String orgNumberPrefix = OrgTeamSynService.getNumberByPrefixId(1010L) + "_";
        // 项目组前缀
        String proNumberPrefix = OrgTeamSynService.getNumberByPrefixId(1020L) + "_";

        for (DynamicObject proTeamDyn : projectTeamInfoArr) {

            Map<String, Map<String, Object>> versionDataMap = dataMap.get(proTeamDyn.getLong("boid"));

            if (versionDataMap == null) {
                versionDataMap = new HashMap<>(16);
            }

            versionDataMap.putIfAbsent("after", new HashMap<>(16));
            versionDataMap.putIfAbsent("before", new HashMap<>(16));

            Map<String, Object> dataInfoMap = versionDataMap.get(versionKey);

            if (dataInfoMap != null) {

                // 版本 id 与根团队 boid 的对应关系
                vidVsRootProTeamBoIdMap.put(proTeamDyn.getLong("id"), proTeamDyn.getLong("rootprojectteam.id"));
                // 解析数据
                HRDynamicObjectUtils.assemblyDynToMap(proTeamDyn, dataInfoMap, fieldMap);

                // 特殊处理 parent 字段
                String parentProjectTeamNumber = (String) dataInfoMap.get("parentProjectTeamNumber");
                // When the parent number contains either prefix, its first four characters are
                // dropped and the shorter value replaces the stored one; numbers without a prefix
                // stay unchanged.
                if (!StringUtils.isEmpty(parentProjectTeamNumber)
                        &&
                        (parentProjectTeamNumber.contains(orgNumberPrefix) || parentProjectTeamNumber.contains(proNumberPrefix))) {
                    // 截取编号
                    parentProjectTeamNumber = parentProjectTeamNumber.substring(4);
                    dataInfoMap.put("parentProjectTeamNumber", parentProjectTeamNumber);
                }

                // Storing the entry here is what first registers a new boid in dataMap.
                dataMap.put(proTeamDyn.getLong("boid"), versionDataMap);
            }

            if (sourceVidList != null) {
                sourceVidList.add(proTeamDyn.getLong("sourcevid"));
            }
        }
    }

    /**
     * Maps source property paths to the output keys callers receive; handleRootProTeamData later
     * reads the id and bsed outputs back, so those two keys must stay.
     */
    private Map<String, String> getFieldMap() {
        Map<String, String> fieldMap = new HashMap<>(16);

        fieldMap.put("id", "id");
        fieldMap.put("name", "name");
        fieldMap.put("number", "number");
        fieldMap.put("belongadminorg.number", "belongAdminOrgNumber");
        // 所属行政组织 boid
        fieldMap.put("belongadminorg.id", "belongAdminOrgBoId");
        fieldMap.put("bsed", "bsed");
        return fieldMap;
    }
}
