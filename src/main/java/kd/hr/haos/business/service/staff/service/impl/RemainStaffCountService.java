/*
 * Counts remaining staff by combining matching use-org and duty-org detail rows into one array.
 * The list's org conditions are rewritten onto each detail's own org field. setQueryModel must be
 * called before query.
 */
package kd.hr.haos.business.service.staff.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.bean.RemainStaffQueryBO;
import kd.hr.haos.business.service.staff.service.IRemainStaffQueryService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 剩余编制的统计数据：符合条件的使用组织明细与责任组织明细
 */
public class RemainStaffCountService implements IRemainStaffQueryService {

    /**
     * Read by query and must be set first.
     */
    private RemainStaffQueryBO queryModel;

    @Override
    public void setQueryModel(RemainStaffQueryBO queryModel) {
        this.queryModel = queryModel;
    }

    @Override
    public DynamicObject[] query() {
        // Use-org rows come first, then duty-org rows. The two kinds carry different fields:
        // yearstaff on use-org rows, staffcount on duty-org rows.
        List<DynamicObject> result = new ArrayList<>(16);
        result.addAll(Arrays.asList(new HRBaseServiceHelper("haos_useorgdetail").query(
                "id, staff, useorg, useorgbo, yearstaff", toOrgFilters(queryModel.getUseOrgFilter(), "useorg"))));
        result.addAll(Arrays.asList(new HRBaseServiceHelper("haos_dutyorgdetail").query(
                "id, staff, dutyorg, staffcount", toOrgFilters(queryModel.getDutyOrgFilter(), "dutyorg"))));
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 列表上的行政组织条件（adminorg.*）落到明细的使用组织/责任组织字段上
     */
    static QFilter[] toOrgFilters(List<QFilter> filters, String orgField) {
        // Filters on any property other than "adminorg.*" pass through unchanged, including a bare
        // "adminorg".
        return filters.stream().map(filter -> {
            if (filter.getProperty() == null || !filter.getProperty().startsWith("adminorg.")) {
                return filter;
            }
            // The copy is renamed so the caller's filter objects stay untouched. For example,
            // "adminorg.number" becomes "useorg.number" or "dutyorg.number".
            QFilter copy = filter.copy();
            copy.__setProperty(orgField + filter.getProperty().substring("adminorg".length()));
            return copy;
        }).toArray(QFilter[]::new);
    }
}
