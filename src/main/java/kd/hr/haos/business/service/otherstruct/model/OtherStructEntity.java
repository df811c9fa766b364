/*
 * Holds one maintenance request for a custom structure project: project id, effective date, enable
 * flag, root org, event id and two delete switches, plus the org moves grouped by a change-type
 * key. Callers add moves with addOtherStruct and read them back per type with
 * getOtherStructByType. The grouping map is created once and only grows, since no method here
 * removes from it.
 */
package kd.hr.haos.business.service.otherstruct.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 其他结构项目(自定义结构)的一次结构维护：按变动事务类型分组的组织变动
 */
public class OtherStructEntity {

    // 删除结构项目下(根组织以外)的全部结构后重建
    private Boolean deleteAll = Boolean.FALSE;

    // 允许删除
    private boolean deleteFlag;

    private Long structProjectId;

    private Date effectDate;

    /**
     * Starts as "1" until setEnable replaces it; the value is kept and returned unchanged.
     */
    private String enable = "1";

    private Long rootOrgId;

    private Long eventId;

    /**
     * Maps a change-type key to its moves in the order they were added; a type gets its list only
     * on its first add.
     */
    private final Map<String, List<OtherStructVO>> typeVsOtherStructList = new HashMap<>(4);

    public Boolean getDeleteAll() {
        return deleteAll;
    }

    public void setDeleteAll(Boolean deleteAll) {
        this.deleteAll = deleteAll;
    }

    public boolean getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public Long getRootOrgId() {
        return rootOrgId;
    }

    public void setRootOrgId(Long rootOrgId) {
        this.rootOrgId = rootOrgId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * 某变动事务类型的组织变动，无则为空集合
     */
    public List<OtherStructVO> getOtherStructByType(String type) {
        // For a type that was never added, the result is the shared immutable empty list, so
        // callers must not add to it and should use addOtherStruct instead.
        return typeVsOtherStructList.getOrDefault(type, Collections.emptyList());
    }

    public void addOtherStruct(String type, OtherStructVO otherStructVO) {
        // Creates the type's ArrayList on first use and then appends, so adding the same move
        // twice keeps two entries.
        typeVsOtherStructList.computeIfAbsent(type, key -> new ArrayList<>()).add(otherStructVO);
    }
}
