package kd.hr.haos.business.domain.service.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 人员编制域服务
 */
public interface IStaffService {

    /**
     * 保存编制方案分录（明细及历史）
     */
    void saveEntryData(DynamicObject[] staffDynArr, String operationKey);

    /**
     * 保存编制方案基本信息
     */
    void saveBaseData(DynamicObject[] staffDyns);

    /**
     * 删除编制方案
     */
    void deleteBaseData(List<Long> staffIdList);

    /**
     * 删除编制方案分录（明细及历史）
     */
    void deleteEntryData(List<Long> staffIdList);
}
