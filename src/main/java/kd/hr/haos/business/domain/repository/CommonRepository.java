/*
 * Static helpers that query, load, save and update records of any entity by name, creating a new
 * HRBaseServiceHelper for that entity on each call. Most query methods branch on selectProperties.
 * An empty selection loads full records, while a comma-separated field list runs a query that
 * returns only those fields. The last overload builds that field list itself from entity metadata,
 * leaving out ignored keys.
 */
package kd.hr.haos.business.domain.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *针对跨实体查询，不适合提供具体实体仓储方法，提供通用方法
 *
 */
public class CommonRepository {


    /**
     * Matches on id equal to pk and returns a single record, either fully loaded or with only the
     * selected fields.
     */
    public static DynamicObject queryDynamicObjectByPk(String entityName, String selectProperties, Object pk) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObject(new QFilter("id", "=", pk));
        }
        return serviceHelper.queryOne(selectProperties, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * With no selection the keys go straight to the load call. Otherwise an id "in" filter over
     * all keys is used.
     */
    public static DynamicObject[] queryDynamicObjectByPks(String entityName, String selectProperties, Object... pks) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObjectArray(pks);
        }
        return serviceHelper.query(selectProperties, new QFilter[]{new QFilter("id", "in", pks)});
    }

    /**
     * Uses the same load-or-query choice as the id lookup, but matches on the number field
     * instead.
     */
    public static DynamicObject queryDynamicObjectByNumber(String entityName, String selectProperties, Object number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("number", "=", number)
        };
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObject(qFilters);
        }
        return serviceHelper.queryOne(selectProperties, qFilters);
    }

    public static void updateDynamicObject(String entityName, DynamicObject dynamicObject) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.updateDataOne(dynamicObject);
    }

    public static void updateDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.update(dynamicObjects);
    }

    public static void saveDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.save(dynamicObjects);
    }

    public static void saveDynamicObject(String entityName, DynamicObject dynamicObject) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.saveOne(dynamicObject);
    }

    public static DynamicObject[] queryDynamicObjects(String entityName, String selectProperties, QFilter ... qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObjectArray(qFilters);
        }
        return serviceHelper.query(selectProperties, qFilters);
    }

    /**
     * orderBys applies only on the query path. With an empty selection the filters alone are
     * passed to the load call, so no ordering is requested.
     */
    public static DynamicObject[] queryDynamicObjects(String entityName, String selectProperties,String orderBys, QFilter ... qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObjectArray(qFilters);
        }
        return serviceHelper.query(selectProperties, qFilters,orderBys);
    }
    public static DynamicObject queryDynamicObject(String entityName, String selectProperties, QFilter ... qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObject(qFilters);
        }
        return serviceHelper.queryOne(selectProperties, qFilters);
    }
    /**
     * Returns whether any record of the entity matches the given filters.
     */
    public static boolean exist(String entityName,QFilter ... qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.isExists(qFilters);
    }

    /**
     * Selects every top-level property of the entity except those in ignoreKeys; a null ignoreKeys
     * keeps all of them.
     */
    public static DynamicObject[] queryDynamicObjects(String entityName,
                                                      Set<String> ignoreKeys,
                                                      String orderBys,
                                                      QFilter ... qFilters) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<String> propList = new ArrayList<>(properties.size());
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            String name = property.getName();
            if(ignoreKeys != null && ignoreKeys.contains(name)){
               continue;
            }
            propList.add(name);
        }
        // When every property is ignored, an empty array is returned and no query runs.
        if(propList.size() == 0){
            return new DynamicObject[0];
        }
        // For example, properties id, number and name with ignoreKeys {name} give "id,number".
        String selectProperties = String.join(",", propList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObjectArray(qFilters);
        }
        return serviceHelper.query(selectProperties, qFilters,orderBys);
    }

}
