/*
 * Looks up structure-project configuration rows in the "haos_structproconfig" entity. It uses the
 * serviceHelper inherited from HAOSBaseRepository and exposes a lazily built shared instance. Its
 * one query returns rows whose entitytype is in the given set.
 */
package kd.hr.haos.business.domain.repository.structproject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

/**
 * 架构方案配置数据访问
 */
public class StructConfigRepository extends HAOSBaseRepository{

    /**
     * 单例
     */
    private static class StructConfigInstance {
        private static StructConfigRepository INSTANCE = new StructConfigRepository();
    }

    public static StructConfigRepository getInstance() {
        return StructConfigInstance.INSTANCE;
    }


    /**
     * 构造函数
     */
    public StructConfigRepository() {
        super("haos_structproconfig");
    }

    /**
     * 根据实体类型查询配置
     */
    public DynamicObject[] queryStructConfigByEntityType(String selectField, Set<String> entityTypes) {
        // Matches entitytype against every value in the set. No status or enable condition is
        // applied.
        QFilter filter = new QFilter("entitytype", "in", entityTypes);
        return serviceHelper.query(selectField, new QFilter[] {filter});
    }
}
