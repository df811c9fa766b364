/*
 * Carries org teams loaded for modify or enable: teams to save, those with a changed parent or
 * changed info, those enabled, and a structure scheme id. Lists are stored and returned as given,
 * and all fields are null until set.
 */
package kd.hr.haos.common.model.orgteam;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织团队修改/启用的载入模型
 */
public class EnablingModel {

    // 要保存的团队
    private List<DynamicObject> saveList;

    // 变更了上级的团队
    private List<DynamicObject> modifyParentList;

    // 变更了信息的团队
    private List<DynamicObject> modifyInfoList;

    // 启用的团队
    private List<DynamicObject> enableList;

    private Long structProjectId;

    public List<DynamicObject> getSaveList() {
        return saveList;
    }

    public void setSaveList(List<DynamicObject> saveList) {
        this.saveList = saveList;
    }

    public List<DynamicObject> getModifyParentList() {
        return modifyParentList;
    }

    public void setModifyParentList(List<DynamicObject> modifyParentList) {
        this.modifyParentList = modifyParentList;
    }

    public List<DynamicObject> getModifyInfoList() {
        return modifyInfoList;
    }

    public void setModifyInfoList(List<DynamicObject> modifyInfoList) {
        this.modifyInfoList = modifyInfoList;
    }

    public List<DynamicObject> getEnableList() {
        return enableList;
    }

    public void setEnableList(List<DynamicObject> enableList) {
        this.enableList = enableList;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    /**
     * The parameter is a primitive long, so passing a null Long throws NullPointerException on
     * unboxing; once set, the field cannot be reset to null.
     */
    public void setStructProjectId(long structProjectId) {
        this.structProjectId = structProjectId;
    }
}
