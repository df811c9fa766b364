/*
 * Builds the services behind the remaining-staff and personal-staff queries. The count service and
 * the list service each get one filter list for use orgs and one for duty orgs. Both lists come
 * from the list's QueryBuilder filters: stafftype conditions are taken out and checked,
 * adminorg.id conditions are replaced by an adminorg.boid condition, and the staff cycle's own
 * filter is appended. setStaffBO must be called before either build method, because the conversion
 * dereferences staffBO. The list service also needs setRealOrderByExp called first.
 */
package kd.hr.haos.business.servicehelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.staff.RemainStaffRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.service.staff.bean.RemainStaffBO;
import kd.hr.haos.business.service.staff.bean.RemainStaffQueryBO;
import kd.hr.haos.business.service.staff.service.IRemainStaffQueryService;
import kd.hr.haos.business.service.staff.service.impl.RemainStaffCountService;
import kd.hr.haos.business.service.staff.service.impl.RemainStaffQueryDataService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制管理 剩余编制查询和个人编制查询 的Factory
 */
public class RemainStaffQueryFactory {

    /**
     * Supplies the staff id, the modify time and the staff cycle filters used by both build
     * methods.
     */
    private RemainStaffBO staffBO;

    private String realOrderByExp;

    /**
     * Cached adminorg.boid filter, built on first need and reused by every later conversion on
     * this instance, for both use-org and duty-org lists.
     */
    private QFilter adOrgBoFilter;

    /**
     * 剩余编制的统计数据的service
     */
    public IRemainStaffQueryService buildCountService(QueryBuilder queryBuilder) {
        // The count service gets only the two org filter lists; paging, ordering and the sort-code
        // filter apply to the list service alone.
        RemainStaffQueryBO queryModel = new RemainStaffQueryBO();
        queryModel.setUseOrgFilter(convert4UseOrg(queryBuilder.getFilters()));
        queryModel.setDutyOrgFilter(convert4DutyOrg(queryBuilder.getFilters()));
        RemainStaffCountService remainStaffCountService = new RemainStaffCountService();
        remainStaffCountService.setQueryModel(queryModel);
        return remainStaffCountService;
    }

    /**
     * 剩余编制&个人编制的列表查询数据的service
     */
    public IRemainStaffQueryService buildQueryDataService(QueryBuilder queryBuilder) {
        // The useorgbo values of this staff's use-org details become the allowed adminorg.id
        // values in the sort-code filter below.
        DynamicObject[] useOrgDetails = UseOrgDetailRepository.getInstance().queryUseOrgDetailByStaffId(
                "useorgbo",
                staffBO.getStaffId());
        List<Long> useOrgBoList = Arrays.stream(useOrgDetails)
                .map(dy -> dy.getLong("useorgbo"))
                .collect(Collectors.toList());

        RemainStaffQueryBO queryModel = new RemainStaffQueryBO();
        queryModel.setStart(queryBuilder.getStart());
        queryModel.setLimit(queryBuilder.getLimit());
        queryModel.setOrderBys(this.realOrderByExp);

        queryModel.setUseOrgFilter(convert4UseOrg(queryBuilder.getFilters()));
        queryModel.setDutyOrgFilter(convert4DutyOrg(queryBuilder.getFilters()));

        queryModel.setSortCodeFilter(Lists.newArrayList(
                new QFilter("adminorg.id", "in", useOrgBoList),
                QFilterHelper.createValidHisVersionFilterByOnePoint(staffBO.getModifyTime())));//剩余编制只查询有效历史版本

        queryModel.setStaffBO(staffBO);
        RemainStaffQueryDataService remainStaffQueryDataService = new RemainStaffQueryDataService();
        remainStaffQueryDataService.setQueryModel(queryModel);
        return remainStaffQueryDataService;
    }

    private List<QFilter> convert4DutyOrg(QFilter[] filters) {
        List<QFilter> qFilterList = convertStaffTypeOrgFilter(filters, "dutyorg");
        convertAdminOrgF7Filter(qFilterList);
        qFilterList.add(this.staffBO.getStaffCycle().getDutyOrgQFilter());
        return qFilterList;
    }

    private List<QFilter> convert4UseOrg(QFilter[] filters) {
        List<QFilter> qFilterList = convertStaffTypeOrgFilter(filters, "useorg");
        convertAdminOrgF7Filter(qFilterList);
        qFilterList.add(this.staffBO.getStaffCycle().getUseOrgQFilter());
        return qFilterList;
    }

    /**
     * 把是"在编组织筛选器还是兼职组织筛选器"取出
     *
     * @param filters 所有条件的
     */
    private List<QFilter> convertStaffTypeOrgFilter(QFilter[] filters, String staffType) {
        // Splits the incoming filters by whether their property is "stafftype": key true holds
        // those conditions, key false holds all others.
        Map<Boolean, List<QFilter>> staffTypeVsFilterList = Arrays.stream(filters)
                .collect(Collectors.groupingBy(filter -> HRStringUtils.equals(
                        "stafftype",
                        filter.getProperty())));
        // 调用方会继续往返回的列表中追加条件，因此缺省值须为可变列表
        List<QFilter> generalFilterList = staffTypeVsFilterList.getOrDefault(false, new ArrayList<>());
        List<QFilter> staffTypeQFilterList = staffTypeVsFilterList.getOrDefault(true, new ArrayList<>());
        // 根据所有的人员类型过滤
        DynamicObject[] remainStaffDys = RemainStaffRepository.getInstance().load(staffTypeQFilterList);
        if (remainStaffDys.length == 0) {
            //没有筛选"人员类型"
            return generalFilterList;
        }
        // The dutyorg conversion looks for a loaded record with id 1010, and every other
        // conversion looks for id 1020.
        Predicate<DynamicObject> matchPredicate;
        if ("dutyorg".equals(staffType)) {
            matchPredicate = dy -> dy.getLong("id") == 1010L;
        } else {
            matchPredicate = dy -> dy.getLong("id") == 1020L;
        }
        boolean shouldQueryDutyOrg = Arrays.stream(remainStaffDys).anyMatch(matchPredicate);
        if (shouldQueryDutyOrg) {
            //有查在编组织时 人员类型再查原数据
            return generalFilterList;
        }
        // 表示当前人员类型没有在编/兼职 需要查询一个空的数据（因为根据这些人员类型，是查不出来人数的）
        return Lists.newArrayList(QFilterHelper.create1NotEquals1Filter());
    }

    /**
     * 将行政组织筛选器转换成"在编组织/兼职组织"筛选器
     */
    private void convertAdminOrgF7Filter(List<QFilter> filterList) {
        List<QFilter> adminOrgIdFilterList = new ArrayList<>();
        //找到筛选器list中所有adminorg.id的筛选器，放到新的筛选器list中，原list删除。
        for (int i = filterList.size() - 1; i >= 0; i--) { // 正序for 会发生漏数，所以应倒序删除
            if (filterList.get(i).getProperty().equals("adminorg.id")) {
                QFilter remove = filterList.remove(i);
                adminOrgIdFilterList.add(remove);
            }
        }
        // The list is left unchanged when it has no adminorg.id condition.
        if (adminOrgIdFilterList.size() != 0) {
            filterList.add(getAdOrgBoFilter(adminOrgIdFilterList));
        }
    }

    /**
     * @param adminOrgIdFilterList 行政组织的id 筛选器
     * @return 在编组织/兼职组织的筛选器
     */
    private QFilter getAdOrgBoFilter(List<QFilter> adminOrgIdFilterList) {
        if (this.adOrgBoFilter == null) {
            // The conditions are copied before their property is renamed to "id", so the caller's
            // filters keep adminorg.id. The copies query admin org rows directly, and their boid
            // values feed the replacement filter.
            QFilter[] idFilters = adminOrgIdFilterList.stream()
                    .map(QFilter::copy)
                    .peek(filter -> filter.__setProperty("id"))
                    .toArray(QFilter[]::new);
            DynamicObject[] adOrgs = AdOrgRepository.getInstance()
                    .queryArrayOrderBy("boid", idFilters, null);
            Set<Long> adminOrgBoSet = Arrays.stream(adOrgs)
                    .map(dy -> dy.getLong("boid"))
                    .collect(Collectors.toSet());
            adOrgBoFilter = new QFilter("adminorg.boid", "in", adminOrgBoSet);
        }
        return adOrgBoFilter;
    }

    public void setStaffBO(RemainStaffBO staffBO) {
        this.staffBO = staffBO;
    }

    public void setRealOrderByExp(String realOrderByExp) {
        this.realOrderByExp = realOrderByExp;
    }


}
