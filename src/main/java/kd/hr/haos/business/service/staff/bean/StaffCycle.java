/*
 * Turns a headcount cycle into the query filter that selects setup rows holding a figure: the
 * current month's column for MONTH and the year column for YEAR.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Calendar;

import kd.bos.orm.query.QFilter;

/**
 * 编制周期：月度（1010）按当月编制数统计，年度（1020）按年度编制数统计
 */
public enum StaffCycle {

    MONTH,

    YEAR;

    /**
     * 使用组织：本周期有编制数的明细
     */
    public QFilter getUseOrgQFilter() {
        // Calendar months are zero-based, so March (2) gives "monthstaff3".
        String field = this == MONTH ? "monthstaff" + (Calendar.getInstance().get(Calendar.MONTH) + 1) : "yearstaff";
        return new QFilter(field, "is not null", null);
    }

    /**
     * 责任组织：有编制数的明细
     */
    public QFilter getDutyOrgQFilter() {
        return new QFilter("staffcount", "is not null", null);
    }
}
