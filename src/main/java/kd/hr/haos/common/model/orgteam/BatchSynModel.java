/*
 * Carries one batch sync of org teams between steps: the versions to save, teams grouped by kind
 * of change, boid-keyed maps for first version, new structure and first effective date, plus a
 * structure scheme id and an event id. It only stores references: lists and maps passed in are
 * shared, nothing is copied or checked, and every reference field stays null until its setter
 * runs.
 */
package kd.hr.haos.common.model.orgteam;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织团队批量同步模型
 */
public class BatchSynModel {

    // 要保存的团队版本
    private List<DynamicObject> saveList;

    // 要新建结构的团队(id, boid, parentid, 区间, structnumber, 状态...)
    private List<DynamicObject> newList;

    // 上级变更的团队
    private List<DynamicObject> chgParentList;

    // 信息变更的团队
    private List<DynamicObject> chgInfoList;

    // 状态变更的团队
    private List<DynamicObject> statusChgList;

    // 团队boid -> 首个版本id
    private Map<Long, Long> firstVersionMap;

    // 新团队boid -> 其结构boid
    private Map<Long, Long> newOtBoVsStructBo;

    // 团队boid -> 首次生效日期
    private Map<Long, Date> esDateBoIdMap;

    /**
     * Primitive, so it reads 0 until set rather than null.
     */
    private long strucrProjectId;

    /**
     * Boxed, so it is null until set; readers must handle the unset case.
     */
    private Long eventId;

    /**
     * Getters return the stored list itself, so changes made by one caller are seen by every later
     * reader.
     */
    public List<DynamicObject> getSaveList() {
        return saveList;
    }

    public void setSaveList(List<DynamicObject> saveList) {
        this.saveList = saveList;
    }

    public List<DynamicObject> getNewList() {
        return newList;
    }

    public void setNewList(List<DynamicObject> newList) {
        this.newList = newList;
    }

    public List<DynamicObject> getChgParentList() {
        return chgParentList;
    }

    public void setChgParentList(List<DynamicObject> chgParentList) {
        this.chgParentList = chgParentList;
    }

    public List<DynamicObject> getChgInfoList() {
        return chgInfoList;
    }

    public void setChgInfoList(List<DynamicObject> chgInfoList) {
        this.chgInfoList = chgInfoList;
    }

    public List<DynamicObject> getStatusChgList() {
        return statusChgList;
    }

    public void setStatusChgList(List<DynamicObject> statusChgList) {
        this.statusChgList = statusChgList;
    }

    public Map<Long, Long> getFirstVersionMap() {
        return firstVersionMap;
    }

    public void setFirstVersionMap(Map<Long, Long> firstVersionMap) {
        this.firstVersionMap = firstVersionMap;
    }

    public Map<Long, Long> getNewOtBoVsStructBo() {
        return newOtBoVsStructBo;
    }

    public void setNewOtBoVsStructBo(Map<Long, Long> newOtBoVsStructBo) {
        this.newOtBoVsStructBo = newOtBoVsStructBo;
    }

    /**
     * Uses java.util.Date, not LocalDate, for the first effective dates.
     */
    public Map<Long, Date> getEsDateBoIdMap() {
        return esDateBoIdMap;
    }

    public void setEsDateBoIdMap(Map<Long, Date> esDateBoIdMap) {
        this.esDateBoIdMap = esDateBoIdMap;
    }

    public long getStrucrProjectId() {
        return strucrProjectId;
    }

    public void setStrucrProjectId(long strucrProjectId) {
        this.strucrProjectId = strucrProjectId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
