/*
 * Resolves requested property keys against a structure project config record, turning each
 * configured key into a result entry. Keys not handled are collected in a "propKeySetDiff" set,
 * which is stored in the inherited params map for later strategies. setStructConfigInfo must be
 * called before buildStructConfig; otherwise every key is treated as unconfigured. For a
 * configured key, the row's sub-entries supply the projects; without sub-entries, its otclassify
 * ids are used to look projects up; with neither, the key goes back to the leftover set. The
 * return value is true when keys remain.
 */
package kd.hr.haos.business.application.impl.structproject;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;

/**
 * 根据propKey查询结构项目配置中是否有对应的配置
 *
 */
public class StructConfigDefaultStrategy extends StructProjectConfigQueryService {

    /**
     * Config record whose "entryentity" rows are matched to keys by their propkey; null means no
     * config is available.
     */
    private DynamicObject structConfigInfo;

    public StructConfigDefaultStrategy(StructProjectConfigContext structProjectConfigContext, String entityType) {
        super(structProjectConfigContext, entityType);
    }

    /**
     * 设置结构项目配置
     */
    public void setStructConfigInfo(DynamicObject structConfigInfo) {
        this.structConfigInfo = structConfigInfo;
    }

    @Override
    public boolean buildStructConfig() {
        List<String> propKeys = (List<String>)params.get("propkey");
        if (CollectionUtils.isEmpty(propKeys)) {
            return true;
        }

        // Starts as every requested key; keys found among the config rows are removed below.
        Set<String> propKeySetDiff = new HashSet<>(propKeys);

        if (this.structConfigInfo != null && !CollectionUtils.isEmpty(this.structConfigInfo.getDynamicObjectCollection("entryentity"))) {
            List<String> baseDataTypes = (List<String>)params.get("baseDataType");
            DynamicObjectCollection entryEntities = this.structConfigInfo.getDynamicObjectCollection("entryentity");
            // When two rows share a propkey, the first row is kept.
            Map<String, DynamicObject> propKeyEntryMap = entryEntities.stream().collect(Collectors.toMap(entry -> entry.getString("propkey"),
                entry -> entry, (entry1, entry2) -> entry1));
            // For example, keys [a, b, c] with rows for a and b give propKeySetIn {a, b} and
            // propKeySetDiff {c}.
            Set<String> propKeySetIn = new HashSet<>(propKeys);
            // 取交集，从一个集合中获取同时也在另一个集合里的值
            propKeySetIn.retainAll(propKeyEntryMap.keySet());
            // 取集合差集，从一个集合中移除在另一个集合中存在的元素
            propKeySetDiff.removeIf(propKeyEntryMap.keySet()::contains);
            for (String propKey : propKeySetIn) {
                DynamicObject structConfigEntryInfo = propKeyEntryMap.get(propKey);
                Map<String, Object> structInfoMap = Maps.newHashMapWithExpectedSize(16);
                structInfoMap.put("entitytype", entityType);
                structInfoMap.put("allowmodify", structConfigEntryInfo.get("isallowmodify"));
                structInfoMap.put("propkey", propKey);
                structInfoMap.put("baseDataType", getPropKeyOrBaseDataType(propKey, propKeys, baseDataTypes));
                structInfoMap.put("teamtype", structConfigEntryInfo.get("teamtype.id"));
                DynamicObjectCollection otClassifyList = structConfigEntryInfo.getDynamicObjectCollection("otclassify");
                Set<Long> otClassifies = otClassifyList.stream().map(otClassify -> otClassify.getLong("fbasedataid.id")).collect(Collectors.toSet());
                structInfoMap.put("otclassify", otClassifies);
                DynamicObjectCollection subEntryEntity = structConfigEntryInfo.getDynamicObjectCollection("subentryentity");
                List<Map<String, Object>> structProjectInfoList = Lists.newArrayListWithCapacity(16);
                if (CollectionUtils.isEmpty(subEntryEntity)) {
                    // 单据配置维度是否为空
                    if (CollectionUtils.isEmpty(otClassifies)) {
                        // A row with neither sub-entries nor otclassify ids carries no projects,
                        // so its key is handed back to the leftover set for the later strategies.
                        propKeySetDiff.add(propKey);
                    } else {
                        // 单据配置维度不为空，则查询配置维度对应的结构项目，并封装结构项目
                        for (Long otClassifyId : otClassifies) {
                            // Projects from each otclassify id are appended in turn, and ids
                            // yielding none are skipped.
                            List<DynamicObject> structProjectList = getStructProjectMapByEntityType(otClassifyId);
                            List<Map<String, Object>> structProjectInfoListMap = super.buildStructProjectInfo(structProjectList);
                            if (!CollectionUtils.isEmpty(structProjectInfoListMap)) {
                                structProjectInfoList.addAll(structProjectInfoListMap);
                            }
                        }
                    }

                } else {
                    // Sub-entries take precedence over otclassify ids and replace the list; the
                    // overload below returns null for empty input.
                    structProjectInfoList = buildStructProjectInfo(structProjectConfigContext, subEntryEntity);
                }
                // A configured key that produced no project info gets no result entry and is not
                // re-added to the leftover set either.
                if (!CollectionUtils.isEmpty(structProjectInfoList)) {
                    structInfoMap.put("structproject", structProjectInfoList);
                    structProjectConfigContext.getStructConfigResult().add(structInfoMap);
                }
            }
            params.put("propKeySetDiff", propKeySetDiff);
            // True means some keys still need another strategy.
            return !CollectionUtils.isEmpty(propKeySetDiff);
        } else {
            // Without config rows, the leftover set is every requested key.
            params.put("propKeySetDiff", propKeySetDiff);
            return true;
        }

    }

    /**
     * 封装结构项目
     */
    protected List<Map<String, Object>> buildStructProjectInfo(StructProjectConfigContext structProjectConfigContext,
        List<DynamicObject> structProjectList) {
        // Returns null rather than an empty list for empty input.
        if (CollectionUtils.isEmpty(structProjectList)) {
            return null;
        }
        List<Map<String, Object>> structProjectInfoList = Lists.newArrayListWithCapacity(structProjectList.size());

        for (DynamicObject structProjectInfo : structProjectList) {
            Map<String, Object> structProjectInfoMap = Maps.newHashMapWithExpectedSize(16);
            // Each sub-entry row is flattened into a map of its referenced structure project's
            // fields. The row's own preset flag goes under issyspreset and the project's own under
            // structprojissyspreset.
            structProjectInfoMap.put("id", structProjectInfo.get("structproject.id"));
            structProjectInfoMap.put("name", structProjectInfo.getString("structproject.name"));
            structProjectInfoMap.put("number", structProjectInfo.getString("structproject.number"));
            structProjectInfoMap.put("enable", structProjectInfo.getString("structproject.enable"));
            structProjectInfoMap.put("issyspreset", structProjectInfo.get("subentryissyspreset"));
            structProjectInfoMap.put("istoallareas", structProjectInfo.get("structproject.istoallareas"));
            long otClassifyId =structProjectInfo.getLong("structproject.otclassify.id");
            structProjectInfoMap.put("otclassify", otClassifyId);
            structProjectInfoMap.put("structprojissyspreset", structProjectInfo.get("structproject.issyspreset"));

            // The parent adds team type data to the map, keyed off the project's otclassify id
            // read just above.
            super.getTeamTypeInfo(structProjectConfigContext, otClassifyId,structProjectInfoMap );
            structProjectInfoList.add(structProjectInfoMap);
        }
        return structProjectInfoList;
    }
}
