// Stand-in of the platform's staff occupation query parameter.
package kd.hr.hbp.common.model.org.staff;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries the query keys as plain fields; candidateId, jobId and laborRelTypeId have getters but
 * no setters here, so they stay null, while getOther hands out the starting empty map itself for
 * in-place additions.
 */
public class StaffQueryInParam implements Serializable {
    private Long orgTeamId;
    private Date effDate;
    private Long personId;
    private Long candidateId;
    private Long depEmpId;
    private Long dutyWorkRoleId;
    private Long jobId;
    private Long laborRelTypeId;
    private Map<String, Object> other = new HashMap<>();

    public Long getOrgTeamId() { return orgTeamId; }
    public void setOrgTeamId(Long orgTeamId) { this.orgTeamId = orgTeamId; }
    public Date getEffDate() { return effDate; }
    public void setEffDate(Date effDate) { this.effDate = effDate; }
    public Long getPersonId() { return personId; }
    public void setPersonId(Long personId) { this.personId = personId; }
    public Long getCandidateId() { return candidateId; }
    public Long getDepEmpId() { return depEmpId; }
    public void setDepEmpId(Long depEmpId) { this.depEmpId = depEmpId; }
    public Long getDutyWorkRoleId() { return dutyWorkRoleId; }
    public void setDutyWorkRoleId(Long dutyWorkRoleId) { this.dutyWorkRoleId = dutyWorkRoleId; }
    public Long getJobId() { return jobId; }
    public Long getLaborRelTypeId() { return laborRelTypeId; }
    public Map<String, Object> getOther() { return other; }
}
