package kd.hr.haos.business.service.staff.service;

import java.util.List;

import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;

/**
 * 编制明细及其历史的保存操作
 */
public interface IOpService {

    /**
     * 暂存（启用中的方案）
     */
    void saveTemp(List<StaffHisParamBO> staffHisParamBOs);

    /**
     * 变更：保存新版本，失效页面上已去掉的分录
     */
    void change(List<StaffHisParamBO> staffHisParamBOs);

    /**
     * 删除明细及其全部历史
     */
    void deleteTemp(List<StaffHisParamBO> staffHisParamBOs);
}
