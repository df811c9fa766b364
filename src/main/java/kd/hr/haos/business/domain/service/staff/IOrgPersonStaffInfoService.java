/*
 * Declares saving and updating of person staffing dimension records, plus a filter that keeps
 * employment records with a currently effective entry.
 */
package kd.hr.haos.business.domain.service.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 人员任职编制维度（haos_orgpersonstaffinfo）服务
 */
public interface IOrgPersonStaffInfoService {

    void save(List<DynamicObject> dynList);

    void update(List<DynamicObject> dynList);

    /**
     * 有当前有效记录的任职经历
     */
    List<Long> queryEffectingDepempId(List<Long> depEmpIds);
}
