/*
 * Handles keys still in the "propKeySetDiff" set by reading the field metadata of the entity type.
 * A basedata or multi-basedata field gets its projects through its referenced base entity, using
 * the inherited base data type lookup. An org field whose org function is "01" instead takes the
 * projects stored in the context under otclassify 1010. Each handled key is removed from the
 * shared set, and its result goes through the inherited buildStructConfigResultMap.
 * getDynamicProperty resolves plain keys and one-level dotted keys to their property metadata.
 */
package kd.hr.haos.business.application.impl.structproject;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 如果字段是职能为01的组织，使用行政组织的结构项目，其他情况用基础资料类型配置结构项目维度
 *
 */
public class StructConfigEmptyStrategy extends StructConfigBaseDataTypeStrategy {

    public StructConfigEmptyStrategy(StructProjectConfigContext structProjectConfigContext, String entityType) {
        super(structProjectConfigContext, entityType);
    }

    @Override
    public boolean buildStructConfig() {
        // Reads the same set object left in params by the earlier strategy, so removals here are
        // seen by anything reading params afterwards.
        Set<String> propKeySetDiff = (Set<String>)params.get("propKeySetDiff");
        if (CollectionUtils.isEmpty(propKeySetDiff)) {
            return true;
        }

        // An explicit iterator lets handled keys be removed while looping.
        for (Iterator<String> iterator = propKeySetDiff.iterator(); iterator.hasNext();){
            String propKey = iterator.next();
            // Empty keys are skipped and stay in the set.
            if (HRStringUtils.isEmpty(propKey)){
                continue;
            }
            Map<Long, List<DynamicObject>> otClassifyStructProjectMap = structProjectConfigContext.getOtClassifyStructProjectMap();
            IDataEntityProperty property = getDynamicProperty(propKey);
            List<DynamicObject> structProjectList = Lists.newArrayListWithExpectedSize(16);
            String baseEntityId = "";
            // Keys whose property is missing or of another kind stay in the set, as does every key
            // when the context's otclassify map is empty.
            if (((property instanceof BasedataProp) || (property instanceof MulBasedataProp))
                && !CollectionUtils.isEmpty(otClassifyStructProjectMap)) {

                baseEntityId = property instanceof BasedataProp
                    ? ((BasedataProp) property).getBaseEntityId()
                    : ((MulBasedataProp) property).getBaseEntityId();

                // Org fields with function "01" bypass the mapper lookup and use the 1010 list
                // straight from the context map.
                if (property instanceof OrgProp && "01".equals(((OrgProp) property).getOrgFunc())) {
                    structProjectList.addAll(otClassifyStructProjectMap.get(Long.valueOf(1010L)));
                } else {
                    structProjectList = super.getStructProjectByBaseDataType(baseEntityId);
                }
                // 有基础资料动态对象的就不需要别的类型了，移除
                iterator.remove();
                super.buildStructConfigResultMap(propKey, baseEntityId, structProjectList);
            }

        }
        // True while unhandled keys remain.
        return !CollectionUtils.isEmpty(propKeySetDiff);
    }

    /**
     * Returns null for an empty key or an unknown entity type, which makes the caller's type
     * checks fail so the key is left unhandled.
     */
    private IDataEntityProperty getDynamicProperty(String propKey) {
        if (HRStringUtils.isEmpty(propKey)){
            return null;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        if (dataEntityType == null){
            return null;
        }
        Map<String, IDataEntityProperty> entityMap = dataEntityType.getAllFields();
        if (propKey.contains(".")) {
            String[] propKeyArr = propKey.split("\\.");
            // split drops trailing empty strings, so a key such as "org." yields one part and
            // throws. Any text after the dot gives at least two parts, and for "a.b.c" only a and
            // b are used.
            if (propKeyArr.length < 2) {
                throw new KDBizException("can not find base data entity type!");
            }
            IDataEntityProperty property = entityMap.get(propKeyArr[0]);
            // For a basedata first segment, the second segment is looked up among the referenced
            // base entity's fields.
            if (property instanceof BasedataProp){
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                MainEntityType cascadeDataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
                Map<String, IDataEntityProperty> cascadePropertyMap = cascadeDataEntityType.getAllFields();
                return cascadePropertyMap.get(propKeyArr[1]);
            } else if (property instanceof EntryProp){
                // For an entry first segment, the second segment is looked up in the entry row
                // type.
                DynamicObjectType entryProperty = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                return entryProperty.getProperty(propKeyArr[1]);
            } else if (property instanceof MulBasedataProp){
                String baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
                MainEntityType cascadeDataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
                return cascadeDataEntityType.getProperty(propKeyArr[1]);
            }


        }
        // Plain keys are looked up whole, as are dotted keys whose first segment is unknown or of
        // another kind.
        return entityMap.get(propKey);

    }
}
