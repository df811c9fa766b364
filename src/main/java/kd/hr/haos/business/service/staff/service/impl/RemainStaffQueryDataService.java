/*
 * Builds one page of list rows. It sorts admin orgs by the model's order, takes one page of
 * distinct org business ids, and returns the plan's use-org detail for each of them in that order.
 * setQueryModel must be called before query.
 */
package kd.hr.haos.business.service.staff.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.service.staff.bean.RemainStaffQueryBO;
import kd.hr.haos.business.service.staff.service.IRemainStaffQueryService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 剩余编制&个人编制的列表数据：按排序码排序分页的行政组织，取方案在这些组织上的使用组织明细
 */
public class RemainStaffQueryDataService implements IRemainStaffQueryService {

    private RemainStaffQueryBO queryModel;

    @Override
    public void setQueryModel(RemainStaffQueryBO queryModel) {
        this.queryModel = queryModel;
    }

    @Override
    public DynamicObject[] query() {
        DynamicObject[] adminOrgs = AdOrgRepository.getInstance().queryArrayOrderBy("id, boid",
                queryModel.getSortCodeFilter().toArray(new QFilter[0]), queryModel.getOrderBys());
        // Several org rows can share a boid, so boids are deduplicated before paging. Paging is
        // done in memory: start 20 and limit 10 give the 21st to 30th distinct boids, and a limit
        // of 0 or less means no limit.
        List<Long> pageBoIds = Arrays.stream(adminOrgs).map(dyn -> dyn.getLong("boid")).distinct()
                .skip(queryModel.getStart())
                .limit(queryModel.getLimit() > 0 ? queryModel.getLimit() : Long.MAX_VALUE)
                .collect(Collectors.toList());
        // The model's use-org filters are copied before the plan and page conditions are added, so
        // the model's own list is not changed.
        List<QFilter> filters = new ArrayList<>(queryModel.getUseOrgFilter());
        filters.add(new QFilter("staff", "=", queryModel.getStaffId()));
        filters.add(new QFilter("useorgbo", "in", pageBoIds));
        // If an org has several detail rows, the first one is kept.
        Map<Long, DynamicObject> boIdVsUseOrgDetail = Arrays.stream(new HRBaseServiceHelper("haos_useorgdetail").query(
                "id, staff, useorg, useorgbo, yearstaff", RemainStaffCountService.toOrgFilters(filters, "useorg")))
                .collect(Collectors.toMap(dyn -> dyn.getLong("useorgbo"), dyn -> dyn, (oldValue, newValue) -> oldValue));
        // 按行政组织排序输出
        return pageBoIds.stream().map(boIdVsUseOrgDetail::get).filter(dyn -> dyn != null).toArray(DynamicObject[]::new);
    }
}
