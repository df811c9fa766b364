/*
 * Holds one organisation-level entry of a staffing table and writes it as a row into a
 * TableValueSetter. addField declares the columns, and addRow or addRowFromDyn then appends one
 * row whose values follow that same column order. addRow writes a new row with every cycle column
 * empty. addRowFromDyn copies cycle values from the loaded dyn record, and when its control
 * strategy is "3" it first fills elastic-adjusted figures through buildCycleFieldValue. The object
 * also carries tree links (child entries and the parent entry id) and a list of dimension
 * sub-entry descriptors, and getMaxStaffNumByData derives one staff ceiling from the rolled-up
 * yearly figure or from the record's cycle values.
 */
package kd.hr.haos.business.service.staff.bean;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.service.staff.service.StaffExtEntryHelper;

public class UseOrgEntryParamBO extends StaffEntryParamBO {

    /**
     * Not written by addRow or addRowFromDyn; only read and set through its accessors.
     */
    private long parentOrgId;

    /**
     * Written into the "pid" column by both row methods.
     */
    private long parentEntryId;

    /**
     * Written into the "bparentlongname" column, which is declared right after "blevel" and so
     * follows level in each row.
     */
    private String longName;

    private int level;

    /**
     * Like parentOrgId, it is only reachable through accessors and never goes into a row here.
     */
    private long changeTypeId;

    /**
     * The three rolled-up figures go into the bstaffnumwithsub, byearstaffnumwithsub and
     * brealnumwithsub columns. yearStaffNumWithSub, when non-null, also decides
     * getMaxStaffNumByData.
     */
    private Integer staffNumWithSub;

    private Integer yearStaffNumWithSub;

    private Integer realNumWithSub;

    private String structLongNumber;

    /**
     * No setter; it is only filled by buildCycleFieldValue under control strategy "3", so addRow
     * always writes null in its column.
     */
    private Integer yearStaffNumWithSubSum;

    /**
     * These thirteen fields have no setters and are only filled by buildCycleFieldValue. year1Num
     * goes into "byearstaffnum" and the month fields go into the month columns that follow it.
     */
    private Integer year1Num;
    private Integer month1Num;
    private Integer month2Num;
    private Integer month3Num;
    private Integer month4Num;
    private Integer month5Num;
    private Integer month6Num;
    private Integer month7Num;
    private Integer month8Num;
    private Integer month9Num;
    private Integer month10Num;
    private Integer month11Num;
    private Integer month12Num;

    /**
     * 子节点信息
     */
    private List<UseOrgEntryParamBO> childEntryInfos;
    /**
     * 子分类分录信息
     */
    private List<DimensionEntryParamBO> subEntryInfos = Lists.newArrayListWithExpectedSize(16);

    /**
     * 新编制用途父岗位id
     */
    private Long parentDutyEntryId;

    /**
     * 老编制用途父岗位id
     */
    private Long oldParentDutyEntryId;

    /**
     * 编制数
     */
    private Integer maxStaffNum;

    public UseOrgEntryParamBO() {
    }

    public UseOrgEntryParamBO(String entryName, String keyField, long adminOrgId) {
        super(entryName, keyField, adminOrgId);
    }

    public UseOrgEntryParamBO(String entryName, String keyField, DynamicObject adminOrgDyn) {
        super(entryName, keyField, adminOrgDyn);
    }

    @Override
    public void addField(TableValueSetter tableValueSetter) {
        // The first character of entryName prefixes the cycle, direct-number and project columns,
        // so entryName must be non-empty. For example, "bentryentity" gives "b" and the column
        // "bdirectnum".
        String prefix = entryName.substring(0, 1);
        tableValueSetter
                .addField("id")
                .addField(keyField)
                .addField("buseorgboid")
                .addField("blevel")
                .addField("bparentlongname")
                .addField("bstaffdimension");
        // Adds one prefixed column per common cycle field. Both row methods fill this block with
        // 19 values: yearstaff, two half-year values, four quarter values and twelve month values.
        COMMON_CYCLE_FIELD.forEach(filed -> tableValueSetter.addField(prefix + filed));
        tableValueSetter.addField("pid")
                .addField(prefix + "directnum")
                .addField("byearstaffnumwithsub")
                .addField("bstaffnumwithsub")
                .addField("brealnumwithsub")
                .addField("bstructlongnumber")
                .addField("bhavesubentry")
                .addField("byearstaffnumwithsubnum");

        // "byearstaffnum" is added before the month columns, so each row passes year1Num just
        // before month1Num through month12Num.
        List<String> monthStaffWithNum = StaffCommonService.getMonthStaff("b", "num", true);
        tableValueSetter.addField("byearstaffnum");
        monthStaffWithNum.forEach(field -> tableValueSetter.addField(field));

        // The project columns come last and are matched in rows by the control strategy, elastic
        // control and elastic count.
        List<String> staffProjectField = StaffCommonService.getStaffProjectField(prefix);
        staffProjectField.forEach(field -> tableValueSetter.addField(field));
    }

    @Override
    public void addRow(TableValueSetter tableValueSetter) {
        // Creates a default project object so the getters below have something to read. The new
        // object stays on this entry for later calls.
        if (staffProjectBo == null) {
            staffProjectBo = new StaffProjectBo();
        }
        // A new row has no cycle data yet, so all 19 cycle slots are null. The 14 slots after
        // isHaveSubEntry() are also null: the elastic sum, the year figure and the twelve month
        // figures.
        tableValueSetter.addRow(id, adminOrgId, boId, level, longName,
                staffProjectBo.getStaffDimensions(), null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, parentEntryId, directNum, yearStaffNumWithSub,
                staffNumWithSub, realNumWithSub, structLongNumber, isHaveSubEntry(), null, null,
                null, null, null, null, null, null, null, null, null,
                null, null, null, staffProjectBo.getControlStrategy(),staffProjectBo.getElasticControl(),staffProjectBo.getElasticCount());
    }

    @Override
    public void addRowFromDyn(TableValueSetter tableValueSetter) {
        // The project settings come from the record itself, not from staffProjectBo as in addRow.
        String controlStrategy = dyn.getString("controlstrategy");
        String elasticControl = dyn.getString("elasticcontrol");
        int elasticCount = dyn.getInt("elasticcount");
        // Must run before the row is added, because it fills yearStaffNumWithSubSum and the yearly
        // and monthly elastic fields passed below.
        buildCycleFieldValue(controlStrategy, elasticControl, elasticCount);
        // The row id comes from the record, not from the id field that addRow uses.
        tableValueSetter.addRow(dyn.get("id"), adminOrgId, boId, level, longName,
                dyn.get("staffdimension"), dyn.get("yearstaff"), dyn.get("halfyearstaff1"),
                dyn.get("halfyearstaff2"), dyn.get("quarterstaff1"), dyn.get("quarterstaff2"), dyn.get("quarterstaff3"),
                dyn.get("quarterstaff4"), dyn.get("monthstaff1"), dyn.get("monthstaff2"), dyn.get("monthstaff3"),
                dyn.get("monthstaff4"), dyn.get("monthstaff5"), dyn.get("monthstaff6"), dyn.get("monthstaff7"),
                dyn.get("monthstaff8"), dyn.get("monthstaff9"), dyn.get("monthstaff10"), dyn.get("monthstaff11"),
                dyn.get("monthstaff12"), parentEntryId, directNum, yearStaffNumWithSub, staffNumWithSub,
                realNumWithSub, structLongNumber, isHaveSubEntry(), yearStaffNumWithSubSum,
                year1Num, month1Num, month2Num, month3Num, month4Num, month5Num, month6Num, month7Num, month8Num,
                month9Num, month10Num, month11Num, month12Num, controlStrategy,elasticControl,elasticCount);
    }

    private void buildCycleFieldValue(String controlStrategy, String elasticControl, int elasticCount) {
        // Elastic values are only computed for strategy "3". Under any other strategy the fields
        // keep their current values, which are null unless an earlier call on this object set
        // them.
        if("3".equals(controlStrategy)){
            // A null or zero rolled-up yearly figure is skipped, so no elastic sum is computed
            // from it.
            if(yearStaffNumWithSub!= null && yearStaffNumWithSub!=0) {
                yearStaffNumWithSubSum= StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, yearStaffNumWithSub);
            }
            // Uses the inherited cycle id to choose monthly or yearly figures. For any other
            // cycle, only the yearly sum above can be set.
            if (staffCycleId == STAFF_CYCLE_MONTH) {
                // box passes a missing month value on as null. A stored value that is not an
                // Integer makes the cast in box throw ClassCastException.
                month1Num= StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff1")));
                month2Num= StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff2")));
                month3Num=  StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff3")));
                month4Num=  StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff4")));
                month5Num=  StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff5")));
                month6Num=  StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff6")));
                month7Num=  StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff7")));
                month8Num=  StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff8")));
                month9Num=  StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff9")));
                month10Num=  StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff10")));
                month11Num=  StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff11")));
                month12Num=  StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, box(dyn.get("monthstaff12")));
            } else if (staffCycleId == STAFF_CYCLE_YEAR) {
                // In the year cycle only the single yearly value is adjusted, and the month fields
                // stay untouched.
                year1Num=StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount,box(dyn.get("yearstaff")));
            }
        }
    }

    /**
     * 构建默认的分录参数
     */
    public void buildSubEntryInfoAll() {
        // Each call appends to subEntryInfos, so calling this twice on one object duplicates the
        // three default entries. The list order follows the call order.
        buildSubEntryInfo(1010L, "centryentity", "cdutyworkrole", "tabpage_position");
        buildSubEntryInfo(1020L, "dentryentity", "djob", "tabpage_job");
        buildSubEntryInfo(1050L, "eentryentity", "elaborreltype", "tabpage_laborreltype");
    }

    /**
     * 构建默认的分录参数,并添加扩展分类分录
     */
    public void buildSubEntryInfoAllAndExtEntry(StaffExtEntryHelper staffExtEntryHelper) {
        buildSubEntryInfo(1010L, "centryentity", "cdutyworkrole", "tabpage_position");
        buildSubEntryInfo(1020L, "dentryentity", "djob", "tabpage_job");
        buildSubEntryInfo(1050L, "eentryentity", "elaborreltype", "tabpage_laborreltype");
        // Extension dimensions are appended after the three defaults, in the order the helper
        // returns them.
        for (DynamicObject extDim : staffExtEntryHelper.getExtDim()) {
            long dimId = extDim.getLong("id");
            String staffdimension = extDim.getString("staffdimension");
            String prefix = staffExtEntryHelper.getExtDimPrefix(staffdimension);
            // Names are built from the helper's prefix and the dimension code. For example, prefix
            // "x" and code "foo" give "xentryentity", "xfoo" and "tabpage_foo".
            buildSubEntryInfo(dimId, prefix + "entryentity", prefix + staffdimension, "tabpage_" + staffdimension);
        }
    }

    /**
     * Builds one descriptor from the four values and appends it without any check for duplicates.
     */
    public void buildSubEntryInfo(long dimensionId, String entryName, String keyField, String tabPageName) {
        DimensionEntryParamBO dimensionEntry = new DimensionEntryParamBO();
        dimensionEntry.setEntryName(entryName);
        dimensionEntry.setKeyField(keyField);
        dimensionEntry.setTabPageName(tabPageName);
        dimensionEntry.setDimensionId(dimensionId);
        subEntryInfos.add(dimensionEntry);
    }

    private Integer box(Object o) {
        // Null stays null, and any other value is cast directly to Integer.
        return o == null ? null : (Integer) o;
    }

    public long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public long getParentEntryId() {
        return parentEntryId;
    }

    public void setParentEntryId(long parentEntryId) {
        this.parentEntryId = parentEntryId;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public Integer getYearStaffNumWithSub() {
        return yearStaffNumWithSub;
    }

    public void setYearStaffNumWithSub(Integer yearStaffNumWithSub) {
        this.yearStaffNumWithSub = yearStaffNumWithSub;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public List<UseOrgEntryParamBO> getChildEntryInfos() {
        return childEntryInfos;
    }

    public void setChildEntryInfos(List<UseOrgEntryParamBO> childEntryInfos) {
        this.childEntryInfos = childEntryInfos;
    }

    public List<DimensionEntryParamBO> getSubEntryInfos() {
        return subEntryInfos;
    }

    public Integer getStaffNumWithSub() {
        return staffNumWithSub;
    }

    public void setStaffNumWithSub(Integer staffNumWithSub) {
        this.staffNumWithSub = staffNumWithSub;
    }

    public Integer getRealNumWithSub() {
        return realNumWithSub;
    }

    public void setRealNumWithSub(Integer realNumWithSub) {
        this.realNumWithSub = realNumWithSub;
    }

    public Long getParentDutyEntryId() {
        return parentDutyEntryId;
    }

    public void setParentDutyEntryId(Long parentDutyEntryId) {
        this.parentDutyEntryId = parentDutyEntryId;
    }

    public Long getOldParentDutyEntryId() {
        return oldParentDutyEntryId;
    }

    public void setOldParentDutyEntryId(Long oldParentDutyEntryId) {
        this.oldParentDutyEntryId = oldParentDutyEntryId;
    }

    public void setMaxStaffNum(Integer maxStaffNum) {
        this.maxStaffNum = maxStaffNum;
    }

    public Integer getMaxStaffNum() {
        return maxStaffNum;
    }

    /**
     * True only when the child list holds at least one entry. This value is written into the
     * "bhavesubentry" column.
     */
    public boolean isHaveSubEntry() {
        return !CollectionUtils.isEmpty(childEntryInfos);
    }

    /**
     * The parameter decides the cycle here, not the inherited staffCycleId used by
     * buildCycleFieldValue.
     */
    public Integer getMaxStaffNumByData(long staffCycleId) {
        // A non-null rolled-up yearly figure wins over the record values, even when it is zero. In
        // that case dyn is not read.
        if (yearStaffNumWithSub != null) {
            return yearStaffNumWithSub;
        }
        if (staffCycleId == STAFF_CYCLE_YEAR) {
            // dyn must be non-null when this branch or the month branch is reached.
            return getPropInt(dyn, "yearstaff");
        } else if (staffCycleId == STAFF_CYCLE_MONTH) {
            List<Integer> cycleFieldValue = new ArrayList<>(Arrays.asList(
                    getPropInt(dyn, "monthstaff1"),
                    getPropInt(dyn, "monthstaff2"),
                    getPropInt(dyn, "monthstaff3"),
                    getPropInt(dyn, "monthstaff4"),
                    getPropInt(dyn, "monthstaff5"),
                    getPropInt(dyn, "monthstaff6"),
                    getPropInt(dyn, "monthstaff7"),
                    getPropInt(dyn, "monthstaff8"),
                    getPropInt(dyn, "monthstaff9"),
                    getPropInt(dyn, "monthstaff10"),
                    getPropInt(dyn, "monthstaff11"),
                    getPropInt(dyn, "monthstaff12")
            ));
            // The list is sorted in descending order so its first element is the largest month
            // value. For example, months 5, 0, 8 and nine zeros return 8.
            cycleFieldValue.sort(Comparator.reverseOrder());
            return cycleFieldValue.get(0);
        }
        // Any cycle other than year or month yields 0.
        return 0;
    }

    private int getPropInt(DynamicObject dyn, String key) {
        Object obj = dyn.get(key);
        // Only an Integer counts. Null, a Long or any other type reads as 0, so the month maximum
        // above is never below 0.
        if (obj instanceof Integer) {
            return (int) obj;
        }
        return 0;
    }
}
