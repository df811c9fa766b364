/*
 * Carries the project-team object under check and the change-type string to each validator; both
 * are fixed at construction and exposed only through getters.
 */
package kd.hr.haos.business.service.projectgroup.valid.core;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目团队校验上下文：校验的项目团队及操作标识（changeType）
 */
public class ProjectGroupValidContext {
    private DynamicObject targetObject;
    private String changeType;

    public ProjectGroupValidContext(DynamicObject targetObject, String changeType) {
        this.targetObject = targetObject;
        this.changeType = changeType;
    }

    public DynamicObject getTargetObject() {
        return targetObject;
    }

    public String getChangeType() {
        return changeType;
    }
}
