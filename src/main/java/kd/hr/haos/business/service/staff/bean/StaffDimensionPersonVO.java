/*
 * Holds one person's headcount dimension values for one period and supports splitting that period.
 * copy clones every dimension value onto a new date range, and the four-argument copy then
 * overwrites one dimension on the clone through the setter map from getSetDimensionMap. personId,
 * orgpersonId, orgteamId, employeeId and enddate never change after construction. startdate,
 * laborreltype and invalid also have plain setters.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 人员在一段期间内的编制维度取值（任职经历拆分的结果）。
 * Kept in hash sets and changed after insertion, so equality stays by identity.
 */
public class StaffDimensionPersonVO {

    private Long personId;
    private Long orgpersonId;
    private Long orgteamId;
    private Long dutyworkroleId;
    private Long jobId;
    private Date startdate;
    private Date enddate;
    private Long employeeId;
    /**
     * Also changeable through setLaborreltype and the "laborreltype" key of the setter map.
     */
    private Long laborreltype;
    /**
     * basicdata1 to basicdata5 are not constructor arguments. They start null and are filled only
     * through the setter map or by copy.
     */
    private Long basicdata1;
    private Long basicdata2;
    private Long basicdata3;
    private Long basicdata4;
    private Long basicdata5;
    /**
     * Starts false and is not carried over by copy, so every copy begins with invalid false.
     */
    private boolean invalid;

    /**
     * Takes every field except the five basicdata values and invalid.
     */
    public StaffDimensionPersonVO(Long personId, Long orgpersonId, Long orgteamId, Long dutyworkroleId, Long jobId,
                                  Date startdate, Date enddate, Long employeeId, Long laborreltype) {
        this.personId = personId;
        this.orgpersonId = orgpersonId;
        this.orgteamId = orgteamId;
        this.dutyworkroleId = dutyworkroleId;
        this.jobId = jobId;
        this.startdate = startdate;
        this.enddate = enddate;
        this.employeeId = employeeId;
        this.laborreltype = laborreltype;
    }

    /**
     * 维度标识 vs 该维度取值的设置方法
     */
    public Map<String, Consumer<Long>> getSetDimensionMap() {
        // The map is built fresh on each call, and every lambda writes to this instance, so a map
        // taken from one object never changes another. Person, org, team, employee ids and dates
        // have no key here.
        Map<String, Consumer<Long>> setDimensionMap = new HashMap<>(16);
        setDimensionMap.put("dutyworkrole", value -> this.dutyworkroleId = value);
        setDimensionMap.put("job", value -> this.jobId = value);
        setDimensionMap.put("laborreltype", value -> this.laborreltype = value);
        setDimensionMap.put("basicdata1", value -> this.basicdata1 = value);
        setDimensionMap.put("basicdata2", value -> this.basicdata2 = value);
        setDimensionMap.put("basicdata3", value -> this.basicdata3 = value);
        setDimensionMap.put("basicdata4", value -> this.basicdata4 = value);
        setDimensionMap.put("basicdata5", value -> this.basicdata5 = value);
        return setDimensionMap;
    }

    /**
     * 同样维度取值、另一段期间的副本
     */
    public StaffDimensionPersonVO copy(Date startdate, Date enddate) {
        // The constructor has no basicdata parameters, so those five values are copied afterwards;
        // invalid stays false.
        StaffDimensionPersonVO copy = new StaffDimensionPersonVO(personId, orgpersonId, orgteamId, dutyworkroleId, jobId,
                startdate, enddate, employeeId, laborreltype);
        copy.basicdata1 = basicdata1;
        copy.basicdata2 = basicdata2;
        copy.basicdata3 = basicdata3;
        copy.basicdata4 = basicdata4;
        copy.basicdata5 = basicdata5;
        return copy;
    }

    /**
     * 另一段期间、且某一维度取另一值的副本
     */
    public StaffDimensionPersonVO copy(Date startdate, Date enddate, String staffdimension, Long value) {
        StaffDimensionPersonVO copy = copy(startdate, enddate);
        // Uses the setter map of the copy, not of this object, so the original keeps its values.
        Consumer<Long> setter = copy.getSetDimensionMap().get(staffdimension);
        // An unknown dimension key leaves the result equal to copy(startdate, enddate). For
        // example, "job" with value 7 changes only jobId to 7 on the copy.
        if (setter != null) {
            setter.accept(value);
        }
        return copy;
    }

    public Long getPersonId() { return personId; }
    public Long getOrgpersonId() { return orgpersonId; }
    public Long getOrgteamId() { return orgteamId; }
    public Long getDutyworkroleId() { return dutyworkroleId; }
    public Long getJobId() { return jobId; }
    public Date getStartdate() { return startdate; }
    public void setStartdate(Date startdate) { this.startdate = startdate; }
    public Date getEnddate() { return enddate; }
    public Long getLaborreltype() { return laborreltype; }
    public void setLaborreltype(Long laborreltype) { this.laborreltype = laborreltype; }
    public Long getBasicdata1() { return basicdata1; }
    public Long getBasicdata2() { return basicdata2; }
    public Long getBasicdata3() { return basicdata3; }
    public Long getBasicdata4() { return basicdata4; }
    public Long getBasicdata5() { return basicdata5; }
    public boolean isInvalid() { return invalid; }
    public void setInvalid(boolean invalid) { this.invalid = invalid; }

    @Override
    public String toString() {
        return "StaffDimensionPersonVO{personId=" + personId + ", orgpersonId=" + orgpersonId + ", orgteamId=" + orgteamId
                + ", dutyworkroleId=" + dutyworkroleId + ", jobId=" + jobId + ", laborreltype=" + laborreltype
                + ", basicdata1=" + basicdata1 + ", basicdata2=" + basicdata2 + ", basicdata3=" + basicdata3
                + ", basicdata4=" + basicdata4 + ", basicdata5=" + basicdata5 + ", startdate=" + startdate
                + ", enddate=" + enddate + ", invalid=" + invalid + "}";
    }
}
