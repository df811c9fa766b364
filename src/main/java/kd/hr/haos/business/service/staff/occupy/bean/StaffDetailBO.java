/*
 * Holds the figures of one setup row and recalculates staffNum through buildStrategySpringValue. A
 * raw figure goes in, the row's controlStrategy decides whether
 * StaffCommonService.elasticValueCalc adjusts it with the row's elastic control and count, and the
 * result replaces staffNum. box converts loosely typed query values into the Integer fields. In
 * the shown methods, only the strategy, the elastic settings and staffNum interact; every other
 * field is plain state that callers set and read.
 */
package kd.hr.haos.business.service.staff.occupy.bean;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.staff.service.StaffCommonService;

/**
 * One headcount setup row (use org, duty org or dimension detail) with its figures and the occupation rows
 * counted against it.
 */
public class StaffDetailBO {

    /**
     * Round type passed by the one-argument buildStrategySpringValue when the caller gives none.
     */
    private static final String DEFAULT_ROUND_TYPE = "1";

    private long id;
    private long staffId;
    private long staffProjectId;
    private long staffCycleId;
    private long orgId;
    private long boId;
    private long useOrgBOId;
    /**
     * Boxed unlike the other id fields, so it may be null, while the long ids default to 0.
     */
    private Long dimensionBOId;
    private String dimensionName;
    private long dutyOrgId;
    /**
     * DutyOrgOccupyChain uses only the year part of this date when it builds its keys.
     */
    private Date year;
    private Date effdt;
    private Date leffdt;
    private String controlStrategy;
    private String elasticControl;
    /**
     * Read only when controlStrategy is "3". It may be null and is passed unchanged to
     * elasticValueCalc.
     */
    private Integer elasticCount;
    /**
     * Overwritten by buildStrategySpringValue; a null figure stays null.
     */
    private Integer staffNum;
    private Integer yearStaff;
    /**
     * month1 to month12 are twelve separate nullable slots, each with its own accessors. Callers
     * choose the slot; nothing here maps a date to one.
     */
    private Integer month1;
    private Integer month2;
    private Integer month3;
    private Integer month4;
    private Integer month5;
    private Integer month6;
    private Integer month7;
    private Integer month8;
    private Integer month9;
    private Integer month10;
    private Integer month11;
    private Integer month12;
    /**
     * Occupation rows counted against this setup row. The list is stored as given and is null
     * until set.
     */
    private List<DynamicObject> useStaffList;

    /**
     * Null gives null, and any Number is cut to int through intValue. So 7.9 gives 7, and a long
     * above Integer.MAX_VALUE wraps around. A value that is not a Number throws
     * ClassCastException.
     */
    public Integer box(Object value) {
        return value == null ? null : ((Number) value).intValue();
    }

    /**
     * Sets staffNum from the given figure: with the elastic strategy "3" the figure is adjusted by the elastic
     * control and count, otherwise it is kept.
     */
    public void buildStrategySpringValue(Integer staffNum, String roundType) {
        // Both conditions are needed. A null figure is stored unchanged rather than passed to the
        // calculation, and any strategy other than "3", including null, keeps the figure. For
        // example, staffNum 10 with strategy "1" stores 10.
        if (staffNum != null && "3".equals(controlStrategy)) {
            this.staffNum = StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, staffNum);
        } else {
            this.staffNum = staffNum;
        }
    }

    /**
     * Same as the two-argument form, with DEFAULT_ROUND_TYPE.
     */
    public void buildStrategySpringValue(Integer staffNum) {
        buildStrategySpringValue(staffNum, DEFAULT_ROUND_TYPE);
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getStaffId() { return staffId; }
    public void setStaffId(long staffId) { this.staffId = staffId; }
    public void setStaffProjectId(long staffProjectId) { this.staffProjectId = staffProjectId; }
    public long getStaffCycleId() { return staffCycleId; }
    public void setStaffCycleId(long staffCycleId) { this.staffCycleId = staffCycleId; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public long getBoId() { return boId; }
    public void setBoId(long boId) { this.boId = boId; }
    public long getUseOrgBOId() { return useOrgBOId; }
    public void setUseOrgBOId(long useOrgBOId) { this.useOrgBOId = useOrgBOId; }
    public Long getDimensionBOId() { return dimensionBOId; }
    public void setDimensionBOId(Long dimensionBOId) { this.dimensionBOId = dimensionBOId; }
    public String getDimensionName() { return dimensionName; }
    public void setDimensionName(String dimensionName) { this.dimensionName = dimensionName; }
    public long getDutyOrgId() { return dutyOrgId; }
    public void setDutyOrgId(long dutyOrgId) { this.dutyOrgId = dutyOrgId; }
    public Date getYear() { return year; }
    public void setYear(Date year) { this.year = year; }
    public Date getEffdt() { return effdt; }
    public void setEffdt(Date effdt) { this.effdt = effdt; }
    public Date getLeffdt() { return leffdt; }
    public void setLeffdt(Date leffdt) { this.leffdt = leffdt; }
    public String getControlStrategy() { return controlStrategy; }
    public void setControlStrategy(String controlStrategy) { this.controlStrategy = controlStrategy; }
    public String getElasticControl() { return elasticControl; }
    public void setElasticControl(String elasticControl) { this.elasticControl = elasticControl; }
    public Integer getElasticCount() { return elasticCount; }
    public void setElasticCount(Integer elasticCount) { this.elasticCount = elasticCount; }
    public Integer getStaffNum() { return staffNum; }
    /**
     * Stores the value directly and skips the elastic adjustment that buildStrategySpringValue
     * applies.
     */
    public void setStaffNum(Integer staffNum) { this.staffNum = staffNum; }
    public Integer getYearStaff() { return yearStaff; }
    public void setYearStaff(Integer yearStaff) { this.yearStaff = yearStaff; }
    public Integer getMonth1() { return month1; }
    public void setMonth1(Integer month1) { this.month1 = month1; }
    public Integer getMonth2() { return month2; }
    public void setMonth2(Integer month2) { this.month2 = month2; }
    public Integer getMonth3() { return month3; }
    public void setMonth3(Integer month3) { this.month3 = month3; }
    public Integer getMonth4() { return month4; }
    public void setMonth4(Integer month4) { this.month4 = month4; }
    public Integer getMonth5() { return month5; }
    public void setMonth5(Integer month5) { this.month5 = month5; }
    public Integer getMonth6() { return month6; }
    public void setMonth6(Integer month6) { this.month6 = month6; }
    public Integer getMonth7() { return month7; }
    public void setMonth7(Integer month7) { this.month7 = month7; }
    public Integer getMonth8() { return month8; }
    public void setMonth8(Integer month8) { this.month8 = month8; }
    public Integer getMonth9() { return month9; }
    public void setMonth9(Integer month9) { this.month9 = month9; }
    public Integer getMonth10() { return month10; }
    public void setMonth10(Integer month10) { this.month10 = month10; }
    public Integer getMonth11() { return month11; }
    public void setMonth11(Integer month11) { this.month11 = month11; }
    public Integer getMonth12() { return month12; }
    public void setMonth12(Integer month12) { this.month12 = month12; }
    public List<DynamicObject> getUseStaffList() { return useStaffList; }
    public void setUseStaffList(List<DynamicObject> useStaffList) { this.useStaffList = useStaffList; }
}
