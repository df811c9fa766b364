// Stand-in of the platform's staff occupation query result.
package kd.hr.hbp.common.model.org.staff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one result row as plain fields: the four boolean flags start false, and getReasonList
 * hands out the list itself, which starts empty, so reasons are added to it in place.
 */
public class StaffQueryOutParam implements Serializable {
    private Long candidateId;
    private Long depEmpId;
    private Long personId;
    private Long orgTeamId;
    private boolean control;
    private boolean overStaffing;
    private boolean allow;
    private boolean specialRule;
    private List<String> reasonList = new ArrayList<>();

    public Long getCandidateId() { return candidateId; }
    public void setCandidateId(Long candidateId) { this.candidateId = candidateId; }
    public Long getDepEmpId() { return depEmpId; }
    public void setDepEmpId(Long depEmpId) { this.depEmpId = depEmpId; }
    public Long getPersonId() { return personId; }
    public void setPersonId(Long personId) { this.personId = personId; }
    public Long getOrgTeamId() { return orgTeamId; }
    public void setOrgTeamId(Long orgTeamId) { this.orgTeamId = orgTeamId; }
    public boolean isControl() { return control; }
    public void setControl(boolean control) { this.control = control; }
    public boolean isOverStaffing() { return overStaffing; }
    public void setOverStaffing(boolean overStaffing) { this.overStaffing = overStaffing; }
    public boolean isAllow() { return allow; }
    public void setAllow(boolean allow) { this.allow = allow; }
    public boolean isSpecialRule() { return specialRule; }
    public void setSpecialRule(boolean specialRule) { this.specialRule = specialRule; }
    public List<String> getReasonList() { return reasonList; }
}
