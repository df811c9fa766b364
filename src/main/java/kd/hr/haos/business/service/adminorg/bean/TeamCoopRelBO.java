/*
 * Holds one cooperation relation between an org team and another team of a given cooperation type,
 * with its position index, enable flag, effective date and, once saved, the stored record. The
 * team ids, type and index are fixed by the constructor. The boId, enable flag, date and stored
 * record are set afterwards, and boId stays 0 until an id is assigned.
 */
package kd.hr.haos.business.service.adminorg.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织团队协作关系（haos_orgteamcooprel）
 */
public class TeamCoopRelBO {

    /**
     * 协作关系boid，0为新增
     */
    private Long boId = 0L;

    private Long orgTeamId;

    private Long coopTypeId;

    private Long coopTeamId;

    private int index;

    private String enable;

    private Date effDate;

    /**
     * 已保存的协作关系
     */
    private DynamicObject oldTeamCoopRelDyn;

    /**
     * The team ids are primitive long, so passing a null Long here throws on unboxing; coopTypeId
     * may be null.
     */
    public TeamCoopRelBO(long orgTeamId, Long coopTypeId, long coopTeamId, int index) {
        this.orgTeamId = orgTeamId;
        this.coopTypeId = coopTypeId;
        this.coopTeamId = coopTeamId;
        this.index = index;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public Long getOrgTeamId() {
        return orgTeamId;
    }

    public Long getCoopTypeId() {
        return coopTypeId;
    }

    public Long getCoopTeamId() {
        return coopTeamId;
    }

    public int getIndex() {
        return index;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public DynamicObject getOldTeamCoopRelDyn() {
        return oldTeamCoopRelDyn;
    }

    public void setOldTeamCoopRelDyn(DynamicObject oldTeamCoopRelDyn) {
        this.oldTeamCoopRelDyn = oldTeamCoopRelDyn;
    }
}
