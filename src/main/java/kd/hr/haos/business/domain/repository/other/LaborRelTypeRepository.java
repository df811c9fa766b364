/*
 * Thin wrapper over one HRBaseServiceHelper for hbss_laborreltype, with a single instance created
 * lazily through the holder class.
 */
package kd.hr.haos.business.domain.repository.other;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 用工关系类型（hbss_laborreltype）
 */
public class LaborRelTypeRepository {

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_laborreltype");

    private static class Instance {
        private static final LaborRelTypeRepository INSTANCE = new LaborRelTypeRepository();
    }

    public static LaborRelTypeRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * Passes the fields and filters through unchanged and adds no filter of its own.
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return serviceHelper.queryOriginalArray(selectFields, filters);
    }
}
