/*
 * Read-only copy of one dimension configuration row: the dimension key, the person-info entity and
 * field it maps to, whether to split by that entity's periods, and the start and end date field
 * names. All six values are read once in the constructor, so later changes to the source row are
 * not seen.
 */
package kd.hr.haos.business.service.staff.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编制维度（haos_dynamicdimension）与人员信息的映射配置
 */
public class DynamicStaffDimensionVO {

    /** 维度标识，如 dutyworkrole、basicdata1 */
    private final String staffDimension;
    /** 人员信息实体 */
    private final String mappersoninfo;
    /** 人员信息上的维度字段 */
    private final String mapfieldflag;
    /** 是否按人员信息的期间拆分 */
    private final boolean byposorgrestaff;
    /** 人员信息上的开始日期字段 */
    private final String staffstartflag;
    /** 人员信息上的结束日期字段 */
    private final String staffendflag;

    public DynamicStaffDimensionVO(DynamicObject dimension) {
        // The constructor needs a non-null row; each property is read by name and stored as
        // returned.
        this.staffDimension = dimension.getString("staffdimension");
        this.mappersoninfo = dimension.getString("mappersoninfo");
        this.mapfieldflag = dimension.getString("mapfieldflag");
        this.byposorgrestaff = dimension.getBoolean("byposorgrestaff");
        this.staffstartflag = dimension.getString("staffstartflag");
        this.staffendflag = dimension.getString("staffendflag");
    }

    public String getStaffDimension() {
        return staffDimension;
    }

    public String getMappersoninfo() {
        return mappersoninfo;
    }

    public String getMapfieldflag() {
        return mapfieldflag;
    }

    public boolean isByposorgrestaff() {
        return byposorgrestaff;
    }

    public String getStaffstartflag() {
        return staffstartflag;
    }

    public String getStaffendflag() {
        return staffendflag;
    }
}
