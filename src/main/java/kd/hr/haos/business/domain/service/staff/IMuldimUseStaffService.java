/*
 * Declares save, update and delete by id for multi-dimension staffing usage records.
 */
package kd.hr.haos.business.domain.service.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多维度编制占用（haos_muldimusestaff）服务
 */
public interface IMuldimUseStaffService {

    void save(List<DynamicObject> dynList);

    void update(List<DynamicObject> dynList);

    void deleteByIds(List<Long> ids);
}
