/*
 * Declares staff position sync by business unit or person ids, with progress reporting.
 */
package kd.hr.haos.business.application.staff;

import java.util.Date;
import java.util.List;

public interface ISyncPersonStaffApplication {

    // 同步业务单位下所有人员的岗位
    void doSyncBuAllPerson(Long buId, Date date);
    // 获取人员岗位同步处理进度
    int getProgress();

    // 按人员ID同步人员岗位
    void doSyncByPersonId(List<Long> personIds, Date date, boolean flag);
}
