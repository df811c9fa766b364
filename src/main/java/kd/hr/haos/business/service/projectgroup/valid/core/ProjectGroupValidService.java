/*
 * Contract for one project-team check that reads a context and returns its result beans.
 */
package kd.hr.haos.business.service.projectgroup.valid.core;

import java.util.List;

import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;

/**
 * 项目团队校验器，返回空集合表示校验通过
 */
public interface ProjectGroupValidService {
    List<CalibratorBean> valid(ProjectGroupValidContext context);
}
