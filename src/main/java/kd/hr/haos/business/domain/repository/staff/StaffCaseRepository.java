/*
 * Reads staffing cases of entity haos_staffcase that are enabled and in status "C", selecting
 * person and the bsed/bsled period. One read returns all of them, and the other returns only cases
 * whose period contains a given date.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制特例（已启用且已审核）：特例期间内的人员不占用编制
 */
public class StaffCaseRepository {

    private static final String FIELDS = "id, person, bsed, bsled";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_staffcase");

    private static class Instance {
        private static final StaffCaseRepository INSTANCE = new StaffCaseRepository();
    }

    public static StaffCaseRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * Builds a fresh filter on each call because and() changes a filter in place; a shared filter
     * would collect the date conditions of earlier calls.
     */
    private QFilter enableAndAuditFilter() {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        return filter;
    }

    public DynamicObject[] queryAllEnableAndAuditDyns() {
        return serviceHelper.query(FIELDS, new QFilter[]{enableAndAuditFilter()});
    }

    /**
     * 特例期间包含该日期的特例（失效日期为空表示长期有效）
     */
    public DynamicObject[] queryAllEnableAndAuditDynsByDate(Date date) {
        QFilter filter = enableAndAuditFilter();
        filter.and("bsed", "<=", date);
        // With a date of day 10, a case from day 5 with no bsled matches, while one ending on day
        // 9 does not.
        filter.and(new QFilter("bsled", ">=", date).or(new QFilter("bsled", "is null", null)));
        return serviceHelper.query(FIELDS, new QFilter[]{filter});
    }
}
