/*
 * Holds one business-unit entry of a project team (its effective date range, vid, bo, owning
 * administrative org id and business unit id) with plain accessors and a static copy between two
 * instances.
 */
package kd.hr.haos.business.domain.service.impl.proteamgroup.mode;

import kd.hr.haos.common.util.LocalDateRange;

public class ProjectTeamBuBo {
    private LocalDateRange effectRange;
    private long vid;
    private long bo;

    private long belongAdminOrgId;
    private long buId;

    /**
     * Overwrites all five fields of an existing target with the source's values; the
     * LocalDateRange reference itself is handed over, so both objects then share one range
     * instance, and a null source or target throws NullPointerException.
     */
    public static void copy(ProjectTeamBuBo source, ProjectTeamBuBo targetBo) {
        targetBo.setVid(source.getVid());
        targetBo.setEffectRange(source.getEffectRange());
        targetBo.setBo(source.getBo());
        targetBo.setBelongAdminOrgId(source.getBelongAdminOrgId());
        targetBo.setBuId(source.getBuId());
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }

    public long getVid() {
        return vid;
    }

    public void setVid(long vid) {
        this.vid = vid;
    }

    public long getBo() {
        return bo;
    }

    public void setBo(long bo) {
        this.bo = bo;
    }

    public long getBelongAdminOrgId() {
        return belongAdminOrgId;
    }

    public void setBelongAdminOrgId(long belongAdminOrgId) {
        this.belongAdminOrgId = belongAdminOrgId;
    }

    public long getBuId() {
        return buId;
    }

    public void setBuId(long buId) {
        this.buId = buId;
    }
}
