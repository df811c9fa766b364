/*
 * Rejects the save when the project team's parent organisation on the form is the same one already
 * stored for its current version. It reads the form object from the context, loads the stored
 * current-version row by boid, and compares the two parent ids. The result is either an empty list
 * or a single failing CalibratorBean.
 */
package kd.hr.haos.business.service.projectgroup.valid.calibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 变更上级组织
 */
public class ProjectGroupChangeParentValidator implements ProjectGroupValidService, ProjectGroupMDConstants {
    @Override
    public List<CalibratorBean> valid(ProjectGroupValidContext context) {
        DynamicObject targetObject = context.getTargetObject();
        HRBaseServiceHelper projectService = new HRBaseServiceHelper("haos_projteambaseinfo");
        Long boId = targetObject.getLong("boid");
        QFilter boidFiter = new QFilter("boid", "=", boId);
        // Limiting the query to the current version makes queryOne compare against the live
        // parent, not a parent held on an older version row.
        QFilter isCurrentVersionFilger = new QFilter("iscurrentversion", "=", "1");
        // 数据库中的项目团队，需拿出上级组织，只查询当前版本
        DynamicObject projectTeamDyn = projectService.queryOne("id, parentorg", new QFilter[]{boidFiter, isCurrentVersionFilger});
        // 获取当前界面上的上级组织
        DynamicObject parentorgFromView = targetObject.getDynamicObject("parentorg");
        // 获取操作之前，项目团队的上级组织,与上级组织相同的时候无法保存
        DynamicObject parentorgFromDB = (projectTeamDyn.getDynamicObject("parentorg"));
        List<CalibratorBean> result = new ArrayList<>();
        // Both parents must be present, so clearing the parent or setting one where none was
        // stored raises no error. getLong yields primitive longs, so == compares values: form id
        // 100 against stored id 100 fails, and 100 against 200 passes.
        if (Objects.nonNull(parentorgFromView) && Objects.nonNull(parentorgFromDB) && parentorgFromView.getLong("id") == parentorgFromDB.getLong("id")) {
            String message = ResManager.loadKDString("未更改项目团队上级组织，不可保存。"
                , "ProjectGroupChangeParentValidator_1", "hrmp-haos-business");
            result.add(new CalibratorBean(message, false));
        }
        return result;
    }
}
