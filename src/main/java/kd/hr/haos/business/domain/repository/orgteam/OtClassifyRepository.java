/*
 * Reads haos_otclassify records through the inherited serviceHelper, with callers sharing one
 * instance from getInstance.
 */
package kd.hr.haos.business.domain.repository.orgteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

public class OtClassifyRepository extends HAOSBaseRepository{

    public OtClassifyRepository() {
        super("haos_otclassify");
    }

    private static class Instance {
        private static OtClassifyRepository INSTANCE = new OtClassifyRepository();
    }

    public static OtClassifyRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * Returns raw rows holding the caller's fields, limited only by the inherited enabledFilter.
     */
    public DynamicObject[] queryOriginalAllEnable(String selectField){
        return serviceHelper.queryOriginalArray(selectField, new QFilter[]{enabledFilter()});
    }
}
