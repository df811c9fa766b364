/*
 * Holds the state shared by one config query run: the inputs by entity type, the entity grouping,
 * the classification lookups and the result list. batchQueryStructProConfig fills the context
 * before any chain starts, and every strategy of every chain reads from it and appends to the same
 * list.
 */
package kd.hr.haos.business.application.impl.structproject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 机构项目配置链上下文
 */
public class StructProjectConfigContext {

    // 实体类型 -> 查询参数(propkey, baseDataType, needToAllAreasStructProject)
    private Map<String, Object> entityTypeParamMap = new HashMap<>(16);
    // 基础资料类型分组(adminorg, projteam, orgteam)
    private Map<String, List<String>> structEntityMapper = new HashMap<>(16);
    // 结果
    private List<Map<String, Object>> structConfigResult = new ArrayList<>(16);
    // 分类ID -> 机构项目
    private Map<Long, List<DynamicObject>> otClassifyStructProjectMap = new HashMap<>(16);
    // 分类ID -> 分类
    private Map<Long, DynamicObject> otClassifyInfoMap = new HashMap<>(16);

    /**
     * Returns the live map, with no setter, so callers fill it in place, e.g. through putAll.
     */
    public Map<String, Object> getEntityTypeParamMap() {
        return entityTypeParamMap;
    }

    public Map<String, List<String>> getStructEntityMapper() {
        return structEntityMapper;
    }

    public void setStructEntityMapper(Map<String, List<String>> structEntityMapper) {
        this.structEntityMapper = structEntityMapper;
    }

    /**
     * Returns the live list that the strategies add to; the batch query returns it as its whole
     * result.
     */
    public List<Map<String, Object>> getStructConfigResult() {
        return structConfigResult;
    }

    public Map<Long, List<DynamicObject>> getOtClassifyStructProjectMap() {
        return otClassifyStructProjectMap;
    }

    public void setOtClassifyStructProjectMap(Map<Long, List<DynamicObject>> otClassifyStructProjectMap) {
        this.otClassifyStructProjectMap = otClassifyStructProjectMap;
    }

    public Map<Long, DynamicObject> getOtClassifyInfoMap() {
        return otClassifyInfoMap;
    }

    public void setOtClassifyInfoMap(Map<Long, DynamicObject> otClassifyInfoMap) {
        this.otClassifyInfoMap = otClassifyInfoMap;
    }
}
