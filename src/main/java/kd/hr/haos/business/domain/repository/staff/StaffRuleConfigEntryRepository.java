/*
 * Reads rule configuration entry records from haos_staffruleconfigentry through one helper owned
 * by a lazily built singleton. Callers can list the id and refstaff of every entry, query id,
 * refstaff and staffruleconfig under their own filter, or load whole objects one or many at a
 * time.
 */
package kd.hr.haos.business.domain.repository.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人力编制数据层
 */
public class StaffRuleConfigEntryRepository {

    private static Log LOG = LogFactory.getLog(StaffRuleConfigEntryRepository.class);

    private HRBaseServiceHelper serviceHelper;

    public StaffRuleConfigEntryRepository() {
        this.serviceHelper = new HRBaseServiceHelper("haos_staffruleconfigentry");
    }

    private static class StaffRuleConfigEntryInstance {
        private static StaffRuleConfigEntryRepository INSTANCE = new StaffRuleConfigEntryRepository();
    }

    public static StaffRuleConfigEntryRepository getInstance() {
        return StaffRuleConfigEntryInstance.INSTANCE;
    }

    /**
     * 查询全部规则配置分录的id和引用方案
     */
    public DynamicObject[] queryAllInfo() {
        // Always-true filter, so every entry is returned, with only id and refstaff filled.
        final QFilter qFilter = new QFilter("1", "=", 1);
        DynamicObject[] staffRuleConfigEntryDyns =
            serviceHelper.queryOriginalArray("id, refstaff", new QFilter[] {qFilter});
        return staffRuleConfigEntryDyns;
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        // Returns one full object for the filter; use loadDynamicObjectArray when several rows can
        // match.
        return serviceHelper.loadDynamicObject(new QFilter[] {filter});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter filter) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {filter});
    }

    /**
     * 根据filter查询规则配置分录
     *
     * @param qFilter 查询条件
     */
    public DynamicObject[] queryByFilter(QFilter qFilter) {
        DynamicObject[] dyms = serviceHelper.query("id, refstaff, staffruleconfig", new QFilter[] {qFilter});
        return dyms;
    }



}
