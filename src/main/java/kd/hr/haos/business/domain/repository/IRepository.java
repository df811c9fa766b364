/*
 * Repository interface whose only member is a default method returning an empty array.
 */
package kd.hr.haos.business.domain.repository;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 仓储接口
 */
public interface IRepository {
    /**
     * 效能平台查询BD字段更新数据
     *
     * @param adminOrgIds 行政组织ID
     * @return 默认返回空数组
     */
    default DynamicObject[] queryPerformanceUpdateFields(Collection<Long> adminOrgIds) {
        // Returns a new zero-length array, so callers can iterate over it without a null check.
        return new DynamicObject[0];
    }

}
