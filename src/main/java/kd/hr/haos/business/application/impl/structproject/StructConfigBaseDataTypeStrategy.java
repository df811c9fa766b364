/*
 * Builds structure project result entries from base data types, sharing the inherited params map,
 * context and entity type with the other strategies. buildStructConfig processes every key in the
 * "propKeySetDiff" set, resolving each to a base data type. When that set is empty, it processes
 * the listed base data types directly instead. For each base data type, the context's entity
 * mapper lists decide which otclassify project groups apply. buildStructConfigResultMap then
 * appends a result map to the context's result list only when project info was found.
 */
package kd.hr.haos.business.application.impl.structproject;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;

/**
 * 按基础资料类型构建结构项目配置
 *
 */
public class StructConfigBaseDataTypeStrategy extends StructProjectConfigQueryService {

    public StructConfigBaseDataTypeStrategy(StructProjectConfigContext structProjectConfigContext, String entityType) {
        super(structProjectConfigContext, entityType);
    }

    @Override
    protected boolean buildStructConfig() {
        Set<String> propKeySetDiff = (Set<String>)params.get("propKeySetDiff");
        List<String> baseDataTypes = (List<String>)params.get("baseDataType");
        List<String> propKeys = (List<String>)params.get("propkey");
        if (CollectionUtils.isEmpty(propKeySetDiff)) {
            // With no leftover keys, base data types become results only when no propkey list was
            // given. For example, propkey [] with baseDataType ["x"] builds one entry whose
            // propKey is empty, while any non-empty propkey list skips this step.
            if (CollectionUtils.isEmpty(baseDataTypes) || !CollectionUtils.isEmpty(propKeys)){
                return true;
            }
            baseDataTypes.forEach(baseDataType -> {buildStructConfigResultMap("", baseDataType,
                getStructProjectByBaseDataType(baseDataType));});
            return true;
        }

        for (String propKey : propKeySetDiff) {
            String baseDataType = getPropKeyOrBaseDataType(propKey, propKeys, baseDataTypes);
            buildStructConfigResultMap(propKey, baseDataType, getStructProjectByBaseDataType(baseDataType));
        }
        // Returns false once leftover keys were processed, and true on both earlier exits.
        return false;
    }

    /**
     * 根据基础资料类型获取项目维度
     */
    protected List<DynamicObject> getStructProjectByBaseDataType(String baseDataType) {
        List<DynamicObject> structProjectList = Lists.newArrayListWithExpectedSize(16);
        Map<String, List<String>> structEntityMapper = structProjectConfigContext.getStructEntityMapper();
        // Lists are checked in the order adminorg, projteam, orgteam, and the first match wins. So
        // a type listed in both adminorg and orgteam gets only the 1010 projects. An orgteam-only
        // type gets the 1010 projects followed by the 1020 ones, and an unmatched type yields an
        // empty list.
        if (structEntityMapper.get("adminorg").contains(baseDataType)){
            structProjectList.addAll(getStructProjectMapByEntityType(Long.valueOf(1010L)));
        } else if (structEntityMapper.get("projteam").contains(baseDataType)){
            structProjectList.addAll(getStructProjectMapByEntityType(Long.valueOf(1020L)));
        } else if (structEntityMapper.get("orgteam").contains(baseDataType)){
            structProjectList.addAll(getStructProjectMapByEntityType(Long.valueOf(1010L)));
            structProjectList.addAll(getStructProjectMapByEntityType(Long.valueOf(1020L)));
        }
        return structProjectList;
    }

    protected void buildStructConfigResultMap(String propKey, String baseDataType, List<DynamicObject> structProjectList) {
        Map<String, Object> structInfoMap = Maps.newHashMapWithExpectedSize(16);
        structInfoMap.put("entitytype", entityType);
        // Entries from this strategy are always marked not modifiable, unlike configured entries,
        // whose flag comes from their config row.
        structInfoMap.put("allowmodify", false);
        structInfoMap.put("propkey", propKey);
        structInfoMap.put("baseDataType", baseDataType);
        List<Map<String, Object>> structProjectInfoList = buildStructProjectInfo(structProjectList);
            if (!CollectionUtils.isEmpty(structProjectInfoList)) {
                structInfoMap.put("structproject", structProjectInfoList);
                structProjectConfigContext.getStructConfigResult().add(structInfoMap);
        }
    }
}
