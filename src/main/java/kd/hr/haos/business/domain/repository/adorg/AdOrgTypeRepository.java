/*
 * Reads haos_adminorgtype rows through the inherited serviceHelper. It offers a first-row lookup
 * and a fetch by primary keys, and instances come from a lazily built singleton.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

/**
 * haos_adminorgtype - 行政组织类型数据仓储
 *
 */
public class AdOrgTypeRepository extends HAOSBaseRepository {
    private AdOrgTypeRepository() {
        super("haos_adminorgtype");
    }

    private static class Instance {
        private static AdOrgTypeRepository INSTANCE = new AdOrgTypeRepository();
    }

    public static AdOrgTypeRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 单个数据查找方法
     *
     * @param selectedProperties 查询字段属性
     * @param qFilters           查询条件
     * @return 第一条数据，无数据时为null
     */
    public DynamicObject query(String selectedProperties, QFilter[] qFilters) {
        // When several rows match, only the first is kept; with no orderBy, which row comes first
        // depends on the query. A null or empty result gives null.
        DynamicObject[] query = serviceHelper.query(selectedProperties, qFilters);
        if (query != null && query.length > 0) {
            return query[0];
        } else {
            return null;
        }
    }

    /**
     * 按id查询行政组织类型
     *
     * @param selectFields 查询字段
     * @param ids          行政组织类型id
     */
    public DynamicObjectCollection queryColByIds(String selectFields, Set<Long> ids) {
        // Delegates to the inherited queryOriginalColByPks, so ids are matched as primary keys of
        // haos_adminorgtype.
        return queryOriginalColByPks(selectFields, ids);
    }

}
