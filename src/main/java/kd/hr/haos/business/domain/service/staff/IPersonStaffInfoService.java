/*
 * Declares save, update and delete by id for person staffing information records.
 */
package kd.hr.haos.business.domain.service.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 人员编制信息（haos_personstaffinfo）服务
 */
public interface IPersonStaffInfoService {

    void save(List<DynamicObject> personStaffInfoList);

    void update(List<DynamicObject> personStaffInfoList);

    void deleteByIds(List<Long> ids);
}
