/*
 * Fields are set independently, so nothing keeps effectDate inside effectRange; the two ids are
 * primitives and read 0 until set.
 */
package kd.hr.haos.common.model.prj;

import java.util.Date;

import kd.hr.haos.common.util.LocalDateRange;

/**
 * 行政组织业务单元变化：行政组织、新业务单元、生效日期及生效区间
 */
public class ProjectTeamOrgChangeModel {
    private long adminOrgBo;
    private long buId;
    /**
     * Kept as java.util.Date next to the LocalDate-based effectRange; this class does no
     * conversion between the two.
     */
    private Date effectDate;
    private LocalDateRange effectRange;

    public long getAdminOrgBo() {
        return adminOrgBo;
    }

    public void setAdminOrgBo(long adminOrgBo) {
        this.adminOrgBo = adminOrgBo;
    }

    public long getBuId() {
        return buId;
    }

    public void setBuId(long buId) {
        this.buId = buId;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }
}
