/*
 * Answers structure-project configuration and structure queries and reacts to project add, modify,
 * enable and delete events. For a config query, enabled projects grouped by classification, every
 * classification row and a fixed grouping of entity numbers are loaded into one
 * StructProjectConfigContext. A strategy chain (default, empty, base data type) then runs for each
 * requested entity type, and all chains append to the context's shared result list. Structure
 * queries read haos_adminorgstructure by project, with a date-driven version filter, and flatten
 * each row with toMap. Lifecycle events hand the writes to OtherTeamStructService or
 * StructClassHelper, and the modify path first needs queryRootByStructId to find a root.
 */
package kd.hr.haos.business.application.impl.structproject;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.application.structproject.IStructProjectApplication;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamStructRepository;
import kd.hr.haos.business.domain.repository.structproject.StructConfigRepository;
import kd.hr.haos.business.meta.StructClassHelper;
import kd.hr.haos.business.service.orgteam.OtherTeamStructService;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 机构项目应用服务：配置查询走策略链 Default -> Empty -> BaseDataType
 */
public class StructProjectApplicationImpl implements IStructProjectApplication {

    private static final HRBaseServiceHelper STRUCT_PROJECT = new HRBaseServiceHelper("haos_structproject");
    private static final HRBaseServiceHelper OT_CLASSIFY = new HRBaseServiceHelper("haos_otclassify");
    private static final HRBaseServiceHelper STRUCT = new HRBaseServiceHelper("haos_adminorgstructure");
    /**
     * Shared by the config loading and by queryStructProjectById, which appends
     * relyonstructproject.id to it.
     */
    private static final String STRUCT_PROJECT_FIELDS = "id,name,number,enable,otclassify.id,issyspreset,istoallareas";
    /**
     * toMap reads each of these fields, so every query whose rows reach toMap must select at least
     * this list.
     */
    private static final String STRUCT_FIELDS = "id,orgteam.id,parentorgteam.id,structproject.id,structlongnumber,level,isroot,isleaf";

    /**
     * Created eagerly, and every field is static, so the one instance holds no per-call state.
     */
    private static final IStructProjectApplication INSTANCE = new StructProjectApplicationImpl();

    public static IStructProjectApplication getInstance() {
        return INSTANCE;
    }

    @Override
    public List<Map<String, Object>> queryStructProConfig(String entityType, String propKey, Long otClassifyId) {
        // Passes a null extParam, so no baseDataType entry is put into the parameters.
        return queryStructProConfig(entityType, propKey, otClassifyId, null);
    }

    @Override
    public List<Map<String, Object>> queryStructProConfig(String entityType, String propKey, Long otClassifyId, String extParam) {
        // extParam: 字段对应的基础资料类型
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);
        // The single property key is wrapped in a list, giving the same parameter shape that batch
        // callers supply.
        params.put("propkey", Lists.newArrayList(propKey));
        if (HRStringUtils.isNotEmpty(extParam)) {
            // Only a non-empty extParam adds the key, so the strategies see it absent rather than
            // empty.
            params.put("baseDataType", Lists.newArrayList(extParam));
        }
        Map<String, Map<String, Object>> queryParams = Maps.newHashMapWithExpectedSize(1);
        queryParams.put(entityType, params);
        List<Map<String, Object>> result = batchQueryStructProConfig(queryParams);
        // With no classification given, the batch result is returned unfiltered.
        if (otClassifyId == null) {
            return result;
        }
        // 只保留指定分类下的机构项目
        List<Map<String, Object>> filtered = new ArrayList<>(result.size());
        for (Map<String, Object> structInfo : result) {
            // Assumes each result map holds a list of project maps under "structproject", each
            // with its classification id under "otclassify"; Long.equals matches only another Long
            // of the same value.
            List<Map<String, Object>> projects = ((List<Map<String, Object>>) structInfo.get("structproject")).stream()
                .filter(project -> otClassifyId.equals(project.get("otclassify"))).collect(Collectors.toList());
            // Entries left with no matching project are dropped; kept entries are changed in
            // place, so the returned maps are the same objects the batch call produced.
            if (!projects.isEmpty()) {
                structInfo.put("structproject", projects);
                filtered.add(structInfo);
            }
        }
        return filtered;
    }

    @Override
    public List<Map<String, Object>> batchQueryStructProConfig(Map<String, Map<String, Object>> queryParams) {
        // A fresh context per call keeps results of separate calls apart.
        StructProjectConfigContext context = new StructProjectConfigContext();
        context.getEntityTypeParamMap().putAll(queryParams);
        // These three loads run again on every call; nothing is cached between calls.
        context.setStructEntityMapper(getStructEntityMapper());
        context.setOtClassifyStructProjectMap(getOtClassifyStructProjectMap());
        context.setOtClassifyInfoMap(getOtClassifyInfoMap());
        // One config row per entity type; when two share a type the first is kept, and a type with
        // no config yields null for its default strategy.
        Map<String, DynamicObject> configMap = Arrays.stream(StructConfigRepository.getInstance()
                .queryStructConfigByEntityType("id,entitytype,entryentity", queryParams.keySet()))
            .collect(Collectors.toMap(config -> config.getString("entitytype.id"), config -> config, (c1, c2) -> c1));
        // Each entity type gets its own chain objects, but all share the context, so the result
        // list gathers entries for every type in the key set's iteration order.
        for (String entityType : queryParams.keySet()) {
            StructConfigDefaultStrategy defaultStrategy = new StructConfigDefaultStrategy(context, entityType);
            defaultStrategy.setStructConfigInfo(configMap.get(entityType));
            StructConfigEmptyStrategy emptyStrategy = new StructConfigEmptyStrategy(context, entityType);
            StructConfigBaseDataTypeStrategy baseDataTypeStrategy = new StructConfigBaseDataTypeStrategy(context, entityType);
            // The links must be set before the chain is invoked, and the chain always starts at
            // the default strategy.
            defaultStrategy.setNextConfigQueryService(emptyStrategy);
            emptyStrategy.setNextConfigQueryService(baseDataTypeStrategy);
            defaultStrategy.invokeStructConfigChain();
        }
        return context.getStructConfigResult();
    }

    private Map<String, List<String>> getStructEntityMapper() {
        // Fixed mapping of the three group names to their entity numbers.
        Map<String, List<String>> mapper = Maps.newHashMapWithExpectedSize(3);
        mapper.put("adminorg", Lists.newArrayList("haos_adminorghr", "bos_adminorg"));
        mapper.put("projteam", Lists.newArrayList("haos_projteambaseinfo"));
        mapper.put("orgteam", Lists.newArrayList("haos_adminorgteam", "haos_orgteamquery"));
        return mapper;
    }

    private Map<Long, List<DynamicObject>> getOtClassifyStructProjectMap() {
        // Only enabled projects, sorted by number; groupingBy keeps that order inside each
        // classification's list.
        DynamicObject[] structProjects = STRUCT_PROJECT.query(STRUCT_PROJECT_FIELDS,
            new QFilter[] {new QFilter("enable", "=", "1")}, "number");
        return Arrays.stream(structProjects).collect(Collectors.groupingBy(project -> project.getLong("otclassify.id")));
    }

    private Map<Long, DynamicObject> getOtClassifyInfoMap() {
        // No filter, so every classification is loaded; duplicate ids keep the first row.
        DynamicObject[] otClassifies = OT_CLASSIFY.query("id,teamtype.id,teamtype.iscustom", new QFilter[0]);
        return Arrays.stream(otClassifies).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (d1, d2) -> d1));
    }

    @Override
    public Map<String, Map<String, Object>> queryStructInfoByProId(List<Long> structProjectIds, Date date, Long orgId, boolean flag) {
        // flag becomes containSub, with no level limit.
        return queryStructInfo(structProjectIds, date, orgId, flag, null);
    }

    @Override
    public Map<String, Map<String, Object>> queryStructInfoByProIdAndLevel(List<Long> structProjectIds, Date date, Long orgId,
        Integer level) {
        // The level variant always includes subordinates.
        return queryStructInfo(structProjectIds, date, orgId, true, level);
    }

    /**
     * 机构项目下某组织(及下级)在某日的架构信息，键为 "项目ID_组织ID"
     */
    private Map<String, Map<String, Object>> queryStructInfo(List<Long> structProjectIds, Date date, Long orgId,
        boolean containSub, Integer level) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        // A null or empty id list returns an empty map without querying.
        if (CollectionUtils.isEmpty(structProjectIds)) {
            return result;
        }
        // With no org, the 1 = 1 filter makes every structure row of the projects at the date a
        // starting point.
        QFilter startFilter = orgId == null ? new QFilter("1", "=", 1) : new QFilter("orgteam", "=", orgId);
        // With a level but no org, the start is the root rows, so depth is counted from the root.
        if (orgId == null && level != null) {
            // 未指定组织时，层级从项目的根组织算起
            startFilter = new QFilter("isroot", "=", "1");
        }
        // The outer query finds starting rows, and each starting row runs one more query for its
        // own subtree.
        for (DynamicObject struct : STRUCT.queryOriginalArray(STRUCT_FIELDS, new QFilter[] {
            new QFilter("structproject", "in", structProjectIds), dateFilter(date), startFilter})) {
            QFilter filter = new QFilter("structproject", "=", struct.getLong("structproject.id")).and(dateFilter(date));
            String longNumber = struct.getString("structlongnumber");
            // containSub uses a prefix match on the long number, which takes the start row and all
            // its descendants; otherwise only rows with exactly that long number match.
            filter.and(containSub ? new QFilter("structlongnumber", "like", longNumber + "%")
                : new QFilter("structlongnumber", "=", longNumber));
            if (level != null) {
                // Relative depth: a start row at level 2 with level 1 keeps rows at levels 2 and
                // 3.
                filter.and("level", "<=", struct.getInt("level") + level);
            }
            for (DynamicObject sub : STRUCT.queryOriginalArray(STRUCT_FIELDS, new QFilter[] {filter})) {
                // The key is project id and org id, e.g. "100_200"; when subtrees of several start
                // rows overlap, the later row overwrites the same key, so each org appears once
                // per project.
                result.put(sub.getLong("structproject.id") + "_" + sub.getLong("orgteam.id"), toMap(sub));
            }
        }
        return result;
    }

    private QFilter dateFilter(Date date) {
        // A null date selects current versions; otherwise it selects the versions valid at that
        // point.
        return date == null ? QFilterHelper.createHisCurrentDataFilter()
            : QFilterHelper.createValidHisVersionFilterByOnePoint(date);
    }

    /**
     * "id" holds the org team id, not the structure row id.
     */
    private Map<String, Object> toMap(DynamicObject struct) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
        map.put("id", struct.getLong("orgteam.id"));
        map.put("parent", struct.getLong("parentorgteam.id"));
        map.put("structproject", struct.getLong("structproject.id"));
        map.put("structlongnumber", struct.getString("structlongnumber"));
        map.put("level", struct.getInt("level"));
        map.put("isroot", struct.getString("isroot"));
        map.put("isleaf", struct.getString("isleaf"));
        return map;
    }

    @Override
    public Map<String, Map<String, Object>> queryStructProjectById(List<Long> structProjectIds) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        DynamicObject[] structProjects = STRUCT_PROJECT.query(STRUCT_PROJECT_FIELDS + ",relyonstructproject.id",
            new QFilter[] {new QFilter("id", "in", structProjectIds)});
        for (DynamicObject structProject : structProjects) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
            map.put("id", structProject.getLong("id"));
            map.put("name", structProject.getString("name"));
            map.put("number", structProject.getString("number"));
            map.put("enable", structProject.getString("enable"));
            map.put("otclassify", structProject.getLong("otclassify.id"));
            map.put("relyonstructproject", structProject.getLong("relyonstructproject.id"));
            // Keys are the id as a string, e.g. project 100 is stored under "100".
            result.put(String.valueOf(structProject.getLong("id")), map);
        }
        return result;
    }

    @Override
    public void doWithStructModify(DynamicObject structProject) {
        // 不删除架构：有根组织时按项目及其根组织重建根组织下的架构；项目变动本身不带组织变动
        Map<String, Object> root = queryRootByStructId(structProject.getLong("id"), null);
        // With no root, nothing is rebuilt.
        if (root.isEmpty()) {
            return;
        }
        OtherStructEntity otherStructEntity = new OtherStructEntity();
        otherStructEntity.setStructProjectId(structProject.getLong("id"));
        otherStructEntity.setRootOrgId((Long) root.get("id"));
        // The effect date is today with its time part truncated.
        otherStructEntity.setEffectDate(HRDateTimeUtils.truncateDate(new Date()));
        // Empty maps are passed, so the rebuild is driven only by the project id, root org and
        // effect date.
        OtherTeamStructService otherTeamStructService = new OtherTeamStructService(otherStructEntity, Collections.emptyMap());
        otherTeamStructService.setOtMap(Collections.emptyMap());
        otherTeamStructService.saveOtherTeamStruct();
    }

    @Override
    public void doWithAddNew(DynamicObject structProject) {
        // 自定义结构类型(与组织类别同id)的项目：为类型下启用且尚无根组织的项目建根组织团队
        DynamicObject structType = StructClassHelper.getStructTypeServiceHelper()
            .loadDynamicObject(structProject.getLong("otclassify.id"));
        // With no structure type for that id, no org team is created.
        if (structType != null) {
            DynamicObject otClassify = OT_CLASSIFY.loadDynamicObject(structType.getPkValue());
            StructClassHelper.createOrgTeam(structType, otClassify.getDynamicObject("teamtype"), otClassify);
        }
    }

    @Override
    public Boolean isRootOrgMaintain(DynamicObject structProject) {
        Map<String, Object> root = queryRootByStructId(structProject.getLong("id"), null);
        // An empty map from the lookup means no root, so the result is false.
        return root != null && !root.isEmpty();
    }

    @Override
    public void doWithEnable(DynamicObject[] structProjects) {
        // A set removes duplicate project ids.
        Set<Long> structProjectSet = Arrays.stream(structProjects).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // No date or version filter here, so org ids from every structure row of those projects
        // are collected.
        Set<Long> orgSet = Arrays.stream(STRUCT.queryOriginalArray("orgteam.id",
                new QFilter[] {new QFilter("structproject", "in", structProjectSet)}))
            .map(dy -> dy.getLong("orgteam.id")).collect(Collectors.toCollection(HashSet::new));
        new OtherTeamStructService().enabledByStructProjectAndOrg(structProjectSet, orgSet);
    }

    @Override
    public void doWithDelete(DynamicObject[] structProjects) {
        Set<Long> structProjectSet = Arrays.stream(structProjects).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Deletion is driven only by the project ids.
        new OtherTeamStructService().deleteByStructProject(structProjectSet);
    }

    @Override
    public Map<String, Object> queryRootByStructId(Long structProjectId, Date date) {
        // Without a date, the repository returns the current root; with a date, rows marked root
        // and valid on that date are queried.
        if (date == null) {
            DynamicObject root = CustomOrgTeamStructRepository.getRepository().getRootOrgTeamStruct(STRUCT_FIELDS, structProjectId);
            return root == null ? Collections.emptyMap() : toMap(root);
        }
        DynamicObject[] roots = STRUCT.queryOriginalArray(STRUCT_FIELDS, new QFilter[] {
            new QFilter("structproject", "=", structProjectId), new QFilter("isroot", "=", "1"), dateFilter(date)});
        // If several root rows match, the first one returned is used; if none match, an empty map
        // is returned.
        return roots.length == 0 ? Collections.emptyMap() : toMap(roots[0]);
    }
}
