/*
 * Base repository bound to one entity through an HRBaseServiceHelper created in the constructor.
 * Save, update, delete, load and id queries delegate to that helper. The class also builds
 * reusable QFilters for version, enable, init status, data status and effective date conditions,
 * which callers combine with their own filters.
 */
package kd.hr.haos.business.domain.repository;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Through IRepository it inherits the default queryPerformanceUpdateFields, which returns an empty
 * array unless overridden.
 */
public class HAOSBaseRepository implements IRepository {
    protected HRBaseServiceHelper serviceHelper;

    public HAOSBaseRepository(String entityName) {
        this.serviceHelper = new HRBaseServiceHelper(entityName);
    }

    public void save(DynamicObject[] dynamicObjects) {
        this.serviceHelper.save(dynamicObjects);
    }

    public void saveOne(DynamicObject dynamicObject) {
        this.serviceHelper.saveOne(dynamicObject);
    }

    public HRBaseServiceHelper getServiceHelper() {
        return this.serviceHelper;
    }

    /**
     * Builds a record whose type holds only the listed fields of this entity, for partial records.
     */
    public DynamicObject genEmptyDy(List<String> fieldList) {
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(this.serviceHelper.getEntityName(),
                fieldList);
        return new DynamicObject(subDataEntityType);
    }

    public DynamicObject genEmptyDy() {
        return this.serviceHelper.generateEmptyDynamicObject();
    }

    public DynamicObject queryOriginalOneByPk(String selectFields, Object pk) {
        return this.serviceHelper.queryOriginalOne(selectFields, pk);
    }

    /**
     * Uses an id "in" filter over pks; the original-form query itself is left to the helper.
     */
    public DynamicObject[] queryOriginalByPks(String selectFields, Collection<Long> pks) {
        QFilter idFilter = new QFilter("id", "in", pks);
        return this.serviceHelper.queryOriginalArray(selectFields, new QFilter[]{idFilter});
    }

    public DynamicObjectCollection queryOriginalColByPks(String selectFields, Collection<Long> pks) {
        QFilter idFilter = new QFilter("id", "in", pks);
        return this.serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{idFilter});
    }

    public DynamicObject queryByPk(String fields, Object pk) {
        QFilter idFilter = new QFilter("id", "=", pk);
        return this.serviceHelper.queryOne(fields, new QFilter[]{idFilter});
    }

    public DynamicObject[] queryByPks(String fields, Collection<Long> pks) {
        QFilter idFilter = new QFilter("id", "in", pks);
        return this.serviceHelper.query(fields, new QFilter[]{idFilter});
    }

    public DynamicObject[] loadByIds(Collection<Long> idSet) {
        QFilter idFilter = new QFilter("id", "in", idSet);
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    public Object[] update(DynamicObject[] dynamicObjects) {
        return this.serviceHelper.update(dynamicObjects);
    }

    public void deleteByIds(Object[] ids) {
        this.serviceHelper.delete(ids);
    }

    /**
     * iscurrentversion is stored as a char, '1' here for the current version and '0' in the next
     * method for historical ones.
     */
    public QFilter currentVersionFilter() {
        return new QFilter("iscurrentversion", "=", Character.valueOf('1'));
    }

    public QFilter hisVersionFilter() {
        return new QFilter("iscurrentversion", "=", Character.valueOf('0'));
    }

    /**
     * Init status "2" is compared as a string.
     */
    public QFilter initFinishedFilter() {
        return new QFilter("initstatus", "=", "2");
    }

    /**
     * enable is compared as a string, "1" here and "0" in disabledFilter.
     */
    public QFilter enabledFilter() {
        return new QFilter("enable", "=", "1");
    }

    public QFilter disabledFilter() {
        return new QFilter("enable", "=", "0");
    }

    public QFilter effDataStatusFilter() {
        return new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus());
    }

    public QFilter invalidedDataStatusFilter() {
        return new QFilter("datastatus", "=", EnumHisDataVersionStatus.INVALIDED.getStatus());
    }

    /**
     * Accepts both effecting and invalided statuses, unlike the two single-status filters above.
     */
    public QFilter dataStatusFilter() {
        return new QFilter("datastatus", "in", new String[]{EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()});
    }

    /**
     * The date passes through truncateDate before comparison. Combining bsedFilter(d) with
     * blsedFilter(d) selects versions whose bsed..bsled range contains d.
     */
    public QFilter bsedFilter(Date bsed) {
        Date date = HRDateTimeUtils.truncateDate(bsed);
        return new QFilter("bsed", "<=", date);
    }

    /**
     * Despite the method name, the field filtered is bsled. The date is truncated the same way as
     * in bsedFilter.
     */
    public QFilter blsedFilter(Date blsed) {
        Date date = HRDateTimeUtils.truncateDate(blsed);
        return new QFilter("bsled", ">=", date);
    }
}
