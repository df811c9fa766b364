/*
 * Declares storage and lookup of person change events: save, delete by id, queries by business
 * bill or by staff person and event, and a nested map of releasing events per employment record
 * keyed by event code.
 */
package kd.hr.haos.business.domain.service.staff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 人员变动事件（haos_personchangeevent）服务
 */
public interface IPersonChangeEventService {

    void save(List<DynamicObject> personChangeEventList);

    DynamicObject[] queryByBizBillIds(List<Long> bizBillIds);

    void deleteByIds(List<Long> ids);

    /**
     * 任职经历 vs (变动事件编码 vs 释放中的变动事件)
     */
    Map<Long, Map<String, DynamicObject>> getDepEmpIdToReleasingDataMap(List<Long> depEmpIdList);

    DynamicObject[] queryByBizStaffPersonAndChangeEventId(List<Long> staffPersonIdList, Long changeEventId);
}
