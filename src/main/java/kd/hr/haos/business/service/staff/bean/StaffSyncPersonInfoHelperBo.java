/*
 * Holds paging state for syncing person info: a date window, a last-id cursor and a page size. The
 * window runs from the given start to the moment of construction. A null start, or one that
 * HRDateTimeUtils.dayAfter(start, end) reports as true, is replaced by end, so the window
 * collapses to a single instant.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @description: 同步人员信息到人员编制信息表辅助类
 */
public class StaffSyncPersonInfoHelperBo {

    private Date start;
    private Date end;
    /**
     * Starts at 0 and advances only through setLastId.
     */
    private long lastId;
    /**
     * Fixed at 10000 by init. It has no setter.
     */
    private int page;

    public StaffSyncPersonInfoHelperBo(Date startDate) {
        init(startDate);
    }

    private void init(Date startDate) {
        this.page = 10000;
        this.start = startDate;
        this.end = new Date();
        if (this.start == null || HRDateTimeUtils.dayAfter(start, end)) {
            this.start = end;
        }
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public long getLastId() {
        return lastId;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    public int getPage() {
        return page;
    }
}
