package kd.hr.haos.business.service.staff.service;

import java.util.List;

import kd.hr.hbp.common.model.org.staff.StaffUseInParam;

/**
 * 人员编制占用服务：按人事变动单据写入、确认、回滚编制占用
 */
public interface IPersonStaffService {

    /**
     * 预占编制
     */
    void staffTry(List<StaffUseInParam> staffUseInParamList) throws Exception;

    /**
     * 确认预占
     */
    void staffConfirm(List<StaffUseInParam> staffUseInParamList);

    /**
     * 回滚预占
     */
    void staffRollback(List<Long> billIds);

    /**
     * 变动生效
     */
    void msgEffect(List<StaffUseInParam> staffUseInParamList) throws Exception;

    /**
     * 终止流程
     */
    void msgAbortProcess(List<StaffUseInParam> staffUseInParamList);

    /**
     * 同步新增
     */
    void syncAdd(List<StaffUseInParam> staffUseInParamList) throws Exception;
}
