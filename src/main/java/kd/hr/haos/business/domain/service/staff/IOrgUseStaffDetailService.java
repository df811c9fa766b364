/*
 * Declares maintenance of control-ownership records: save, update and delete, generation from
 * employment records, lookup of records still being released per employment record, and bulk
 * deletion by use org, person or employment record, the first and last filtered by a start date.
 */
package kd.hr.haos.business.domain.service.staff;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 控制主属（haos_orgusestaffdetail）服务
 */
public interface IOrgUseStaffDetailService {

    void save(List<DynamicObject> dynList);

    void update(List<DynamicObject> dynList);

    void deleteByIds(List<Long> ids);

    /**
     * 根据任职经历生成控制主属
     */
    void saveByDepempIdList(List<Long> depEmpIdList);

    /**
     * 任职经历 vs 释放中的控制主属
     */
    Map<Long, DynamicObject> getDepEmpIdToReleasingOrgUesStaffMap(List<Long> depEmpIdList);

    void delByUseOrgIdAndDateList(List<Long> useOrgIdList, Date startDate);

    void delByDepEmpIdListInStaffTYPE(List<Long> depempIdList, List<String> staffType);

    void delByPersonIdAndDateList(List<Long> personIdList, Date startDate);
}
