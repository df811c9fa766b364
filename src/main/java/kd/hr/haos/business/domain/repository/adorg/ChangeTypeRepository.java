/*
 * Reads haos_orgchangetype rows through the inherited serviceHelper. Its one query returns, with
 * the caller's fields, the rows that pass QFilterHelper.createEnabledFilter.
 */
package kd.hr.haos.business.domain.repository.adorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;

/**
 * haos_orgchangetype - 组织发展类型Repository
 *
 */
public class ChangeTypeRepository extends HAOSBaseRepository {
    private ChangeTypeRepository() {
        super("haos_orgchangetype");
    }

    private static class Instance {
        /**
         * INSTANCE is final in this holder. It is built once, on the first getInstance call.
         */
        private static final ChangeTypeRepository INSTANCE = new ChangeTypeRepository();
    }

    public static ChangeTypeRepository getInstance()  {
        return Instance.INSTANCE;
    }

    /**
     * 查询所有已启用的组织变动类型
     *
     * @param selectFields 查询字段列表
     * @return 组织变动类型对象数组
     */
    public DynamicObject[] queryOriginalArrayAllByEnabled(String selectFields) {
        // No other condition or ordering is applied, so every row passing the enabled filter is
        // returned.
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{QFilterHelper.createEnabledFilter()});
    }
}
