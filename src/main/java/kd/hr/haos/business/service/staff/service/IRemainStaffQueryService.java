/*
 * Defines a two-step query: the caller passes the query model through setQueryModel first, and
 * query then reads from that model.
 */
package kd.hr.haos.business.service.staff.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.staff.bean.RemainStaffQueryBO;

/**
 * 剩余编制/个人编制列表的查询服务
 */
public interface IRemainStaffQueryService {

    void setQueryModel(RemainStaffQueryBO queryModel);

    DynamicObject[] query();
}
