/*
 * Validates a staffing plan given in a context and returns the errors found.
 */
package kd.hr.haos.business.service.staff.valid.core;

import java.util.List;

import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;

/**
 * 人力编制方案校验器，返回空集合表示校验通过
 */
public interface OrgStaffValidService {
    List<CalibratorBean> valid(OrgStaffValidContext context);
}
