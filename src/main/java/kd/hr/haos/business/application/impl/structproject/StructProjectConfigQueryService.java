/*
 * Base node of a chain that builds structure project configuration for one entity type. Each node
 * reads that type's parameter map from a shared context, and subclasses supply the work in
 * buildStructConfig. invokeStructConfigChain runs the current node and hands control to the next
 * node only when this node returns true and a successor was set with setNextConfigQueryService, so
 * the chain must be linked before it is invoked. The helpers turn structure project records into
 * front-end maps, adding team type data from the context's classify map. They also fetch records
 * by classification, using a cache kept per node.
 */
package kd.hr.haos.business.application.impl.structproject;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;

/**
 *
 * @desc:机构项目配置链
 */
public abstract class StructProjectConfigQueryService implements StructProjectConstants {

    protected static final Log logger = LogFactory.getLog(StructProjectConfigQueryService.class);

    //机构项目配置上下文
    protected StructProjectConfigContext structProjectConfigContext;
    //实体类型
    protected String entityType;
    //下个节点
    protected StructProjectConfigQueryService nextConfigQueryService;
    //参数
    protected Map<String, Object> params;
    /**
     * Per-instance cache keyed "classifyId-flag", for example "1001-true". Nothing in this class
     * clears it, so entries live as long as the node does.
     */
    private Map<String, List<DynamicObject>> structProjectCache = Maps.newHashMapWithExpectedSize(16);

    public StructProjectConfigQueryService(StructProjectConfigContext structProjectConfigContext, String entityType) {
        this.structProjectConfigContext = structProjectConfigContext;
        this.entityType = entityType;
        // The cast is unchecked. getStructProjectMapByEntityType dereferences params, so the
        // context map must hold an entry for this entity type before that helper is called.
        this.params = (Map<String, Object>) structProjectConfigContext.getEntityTypeParamMap().get(entityType);
    }

    public void setNextConfigQueryService(StructProjectConfigQueryService nextConfigQueryService) {
        this.nextConfigQueryService = nextConfigQueryService;
    }

    /**
     * A node that returns false stops the chain, and none of the later nodes run.
     */
    protected void invokeStructConfigChain() {
        boolean isContinue = buildStructConfig();
        if (this.nextConfigQueryService != null && isContinue) {
            nextConfigQueryService.invokeStructConfigChain();
        }
    }

    /**
     * Subclasses build their part of the configuration here; returning true lets the next node
     * run.
     */
    protected abstract boolean buildStructConfig();

    /**
     * 描述: <组织-构建前端所需信息>
     * <p>
     */
    protected List<Map<String, Object>> buildStructProjectInfo(List<DynamicObject> structProjectList) {
        // Null or empty input yields null rather than an empty list, so callers must check for
        // null.
        if (CollectionUtils.isEmpty(structProjectList)) {
            return null;
        }
        List<Map<String, Object>> structProjectInfoList = Lists.newArrayListWithCapacity(structProjectList.size());
        for (DynamicObject structProjectInfo : structProjectList) {
            Map<String, Object> structProjectInfoMap = Maps.newHashMapWithExpectedSize(16);
            structProjectInfoMap.put("id", structProjectInfo.get("id"));
            structProjectInfoMap.put("name", structProjectInfo.getString("name"));
            structProjectInfoMap.put("number", structProjectInfo.getString("number"));
            structProjectInfoMap.put("enable", structProjectInfo.getString("enable"));
            // The classification id goes into the output map and is also the key for the team type
            // lookup below.
            long otClassifyId = structProjectInfo.getLong("otclassify.id");
            structProjectInfoMap.put("otclassify", otClassifyId);
            // The preset flag is renamed to structprojissyspreset in the output map.
            structProjectInfoMap.put("structprojissyspreset", structProjectInfo.get("issyspreset"));
            structProjectInfoMap.put("istoallareas", structProjectInfo.get("istoallareas"));
            // teamtype and iscustom are added only when the context has a record for this
            // classification.
            getTeamTypeInfo(structProjectConfigContext, otClassifyId, structProjectInfoMap);
            structProjectInfoList.add(structProjectInfoMap);
        }
        return structProjectInfoList;
    }

    /**
     *
     * @param otClassify 分类ID
     * @desc:按实体类型获取机构项目
     */
    protected List<DynamicObject> getStructProjectMapByEntityType(Long otClassify) {
        // A null classification returns a new empty list, which is not cached.
        if (otClassify == null) {
            return Lists.newArrayListWithExpectedSize(16);
        }
        // The flag defaults to false when the parameter is absent. It is part of the cache key
        // because it changes the filtering below.
        boolean needToAllAreas = (Boolean) params.getOrDefault("needToAllAreasStructProject", false);
        String cacheKey = otClassify + "-" + needToAllAreas;
        List<DynamicObject> structProjectInfos = structProjectCache.getOrDefault(cacheKey,new ArrayList<>());
        // An empty cached list counts as a miss, so a classification whose filtered result is
        // empty is recomputed on every call.
        if (CollectionUtils.isEmpty(structProjectInfos)) {
            Map<Long, List<DynamicObject>> otClassifyStructProjectMap = structProjectConfigContext.getOtClassifyStructProjectMap();
            List<DynamicObject> structProjectInfoFromDB = otClassifyStructProjectMap.get(otClassify);

            if (CollectionUtils.isEmpty(structProjectInfoFromDB)) {
                return Lists.newArrayListWithExpectedSize(16);
            }
            // 1.若指定需要全地区，或为机构项目、架构、组织详情实体时，不进行地区筛选
            if (needToAllAreas || "haos_structproject".equals(entityType) ||
                    "haos_structure".equals(entityType) || "haos_structorgdetail".equals(entityType)) {
                structProjectInfos = structProjectInfoFromDB;
            }
            // 2.其他情况只保留适用全地区的机构项目
            else {
                // Only records with istoallareas true are kept. For example, three records with
                // one flagged gives a list of one.
                structProjectInfos = structProjectInfoFromDB.stream().filter(structProjectInfo -> structProjectInfo.getBoolean("istoallareas") == true).collect(Collectors.toList());
            }
            // In the unfiltered branch the cache holds the context's own list, so changes made
            // through the returned list also show in the context.
            structProjectCache.put(cacheKey, structProjectInfos);
        }
        return structProjectInfos;

    }

    /**
     *
     * @param structProjectConfigContext 上下文，包含参数
     * @param otClassifyId 分类ID
     * @param structProjectInfoMap 信息
     * @desc:获取机构项目的班组类型
     */
    protected void getTeamTypeInfo(StructProjectConfigContext structProjectConfigContext, long otClassifyId, Map<String, Object> structProjectInfoMap) {
        Map<Long, DynamicObject> otClassifyInfoMap = structProjectConfigContext.getOtClassifyInfoMap();
        if (!CollectionUtils.isEmpty(otClassifyInfoMap)) {
            DynamicObject otClassifyDyn = otClassifyInfoMap.get(otClassifyId);
            if (otClassifyDyn != null) {
                structProjectInfoMap.put("teamtype", otClassifyDyn.get("teamtype.id"));
                structProjectInfoMap.put("iscustom", otClassifyDyn.get("teamtype.iscustom"));
            }
        }
    }



    /**
     * 获取字段或者基础资料类型
     *
     * @param param 参数
     * @param fromParams 参数转化前
     * @param targetParams 转化后
     * @return 对应的目标值，未匹配时为空串
     */
    protected String getPropKeyOrBaseDataType(String param, List<String> fromParams,List<String> targetParams){
        // Returns "" when either list is null or empty, or when their sizes differ, because
        // indexes must pair up one-to-one.
        if(CollectionUtils.isEmpty(fromParams) || CollectionUtils.isEmpty(targetParams) || fromParams.size() != targetParams.size()){
            return "";
        }
        // indexOf finds the first equal entry. For example, from [a, b] and target [x, y], param b
        // maps to y.
        int i = fromParams.indexOf(param);
        if(i >= 0){
            return targetParams.get(i);
        }
        return "";
    }

}
