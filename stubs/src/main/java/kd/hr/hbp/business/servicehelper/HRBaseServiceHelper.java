// Stand-in of the HR platform's entity service helper, over the in-memory entity store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityRegistry;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityRegistry.get(entityName));
    }

    private static QFilter idFilter(Object pk) {
        return new QFilter("id", "=", pk);
    }

    // ---------- loading whole objects

    public DynamicObject[] query(String selectFields, QFilter... filters) {
        return query(selectFields, filters, null);
    }

    /**
     * The select fields are ignored in this stub, so each matching row comes back with all its
     * fields; the platform's query loads only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.find(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject queryOne(Object pk) {
        return EntityStore.loadOne(entityName, pk);
    }

    /**
     * The select fields are ignored here as well, so the whole object is loaded by its pk; the
     * platform loads only the listed fields.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return EntityStore.loadOne(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter... filters) {
        List<DynamicObject> rows = EntityStore.find(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** One filter: more specific than the pk form, so a single QFilter is not taken for a pk. */
    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(QFilter... filters) {
        return queryOne((String) null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter... filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).loadDynamicObjectArray(filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<Object> ids = pks == null ? new ArrayList<>() : Arrays.asList(pks);
        return query(null, new QFilter[]{new QFilter("id", "in", ids)}, null);
    }

    public DynamicObject loadDynamicObject(QFilter... filters) {
        return queryOne((String) null, filters);
    }

    /** One filter: more specific than the pk form, so a single QFilter is not taken for a pk. */
    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne((String) null, new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return EntityStore.loadOne(entityName, pk);
    }

    public boolean isExists(QFilter... filters) {
        return !EntityStore.find(entityName, filters).isEmpty();
    }

    /** One filter: more specific than the pk form, so a single QFilter is not taken for a pk. */
    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(Object pk) {
        return EntityStore.loadOne(entityName, pk) != null;
    }

    public int count(String entityName, QFilter[] filters) {
        return EntityStore.find(entityName, filters).size();
    }

    // ---------- flat rows

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter... filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.queryPlain(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy,
                                                           int top) {
        return EntityStore.queryPlain(entityName, selectFields, filters, orderBy, top);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter... filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter... filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** One filter: more specific than the pk form, so a single QFilter is not taken for a pk. */
    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter[]{idFilter(pk)});
    }

    // ---------- writing

    /** Returns the saved objects (their ids set). */
    public Object[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }

    public DynamicObject saveOne(DynamicObject object) {
        EntityStore.save(object);
        return object;
    }

    public Object[] update(DynamicObject[] objects) {
        return save(objects);
    }

    public void updateOne(DynamicObject object) {
        EntityStore.save(object);
    }

    public void updateDataOne(DynamicObject object) {
        EntityStore.save(object);
    }

    public void delete(Object[] pks) {
        EntityStore.delete(entityName, Arrays.asList(pks));
    }

    public int deleteByFilter(QFilter... filters) {
        return EntityStore.delete(entityName, filters);
    }
}
