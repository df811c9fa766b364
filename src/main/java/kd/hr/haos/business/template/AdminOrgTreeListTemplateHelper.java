/*
 * Helper for the administrative-org tree list, made of three parts. The first builds a floating
 * option dialog. The second turns scheme-search filters on group, company or department properties
 * into one id filter, by querying each matching entity and intersecting the org ids found. The
 * third fills the extra list columns for each cell from maps that the caller has already loaded,
 * keyed by org id or boid.
 */
package kd.hr.haos.business.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class AdminOrgTreeListTemplateHelper {

    /**
     * 显示弹窗
     */
    public static FormShowParameter showAdminOrgTreeFilterDialog(String formId) {
        // Builds the dialog parameters but does not show them: a floating panel of 140 by 50
        // pixels, anchored right-center of the btntreefilter control. The caller passes it to a
        // view.
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(ResManager.loadKDString("显示禁用", "AdminOrgTreeListTemplateHelper_0", "hrmp-haos-business",
            new Object[0]));
        return formShowParameter;
    }

    /**
     * 方案查询框条件转换过滤条件
     */
    public static List<QFilter> programmeSearchChangeFilter(List<QFilter> customQFilters) {
        // Turns true at the first group, company or department filter. It separates "no such
        // filter" (empty result) from "filters matched nothing".
        boolean isSelected = false;
        List<QFilter> afterChangeFilters = new ArrayList<>();
        // An explicit iterator lets converted filters be removed from the caller's list, so on
        // return customQFilters keeps only the filters this method did not convert.
        Iterator<QFilter> iterator = customQFilters.iterator();
        List<String> groupProperties = Arrays.asList("groupvision", "groupleader", "groupmission");
        List<String> companyProperties = Arrays.asList("companytype.name", "companytype.id", "industrytype.name", "industrytype.id");
        List<String> departmentProperties = Arrays.asList("departmenttype.name", "departmenttype.id");
        Set<Long> adminOrgIdSet = new HashSet<>();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            if (qFilter == null) {
                continue;
            }
            String property = qFilter.getProperty();
            String formId = "";
            // A property that is in none of the three lists leaves formId empty, so that filter
            // stays in the list untouched.
            if (groupProperties.contains(property)) {
                formId = AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey();
            } else if (companyProperties.contains(property)) {
                formId = AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey();
            } else if (departmentProperties.contains(property)) {
                formId = AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey();
            }
            if (StringUtils.isNotEmpty(formId)) {
                // 有关条件
                boolean firstCondition = !isSelected;
                isSelected = true;
                Set<Long> adminOrgIds = getAdminOrgIds(qFilter, formId);
                // The first matching filter seeds the set and each later one intersects with it.
                // For example, {1,2,3} then {2,3,4} gives {2,3} and the filter id in {2,3}. An
                // empty first result stays empty, since retainAll cannot add.
                if (firstCondition) {
                    adminOrgIdSet.addAll(adminOrgIds);
                } else {
                    // 交集
                    adminOrgIdSet.retainAll(adminOrgIds);
                }
                iterator.remove();
            }
        }
        if (!CollectionUtils.isEmpty(adminOrgIdSet)) {
            QFilter idFilter = new QFilter("id", "in", adminOrgIdSet);
            afterChangeFilters.add(idFilter);
        }
        // When filters were present but the intersection is empty, id = -1 is returned instead of
        // nothing, so the query stays restricted. getAdminOrgIds only collects ids above zero.
        if (isSelected && CollectionUtils.isEmpty(afterChangeFilters)) {
            QFilter idFilter = new QFilter("id", "=", -1L);
            afterChangeFilters.add(idFilter);
        }
        // Holds only the new id filter, or is empty when none of the three property groups was
        // present.
        return afterChangeFilters;
    }

    /**
     * 获取行政组织id
     */
    private static Set<Long> getAdminOrgIds(QFilter qFilter, String formId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
        // Only rows with datastatus 1 count, and this condition is applied together with the
        // caller's filter.
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // Selects only the adminorg field; each row's adminorg.id is the org that the group,
        // company or department record belongs to.
        DynamicObject[] dynObjArr = helper.query("adminorg", new QFilter[]{qFilter, statusFilter});
        Set<Long> adminOrgIdSet = new HashSet<>();
        if (!ObjectUtils.isEmpty(dynObjArr)) {
            Stream.of(dynObjArr).forEach(dy -> {
                long adminOrgId = dy.getLong("adminorg.id");
                // Ids of zero or below, such as from an empty adminorg reference, are dropped.
                if (adminOrgId > 0) {
                    adminOrgIdSet.add(adminOrgId);
                }
            });
        }
        return adminOrgIdSet;
    }

    /**
     * 行政组织列表增行政组织其它字段,渲染
     * 输出单条数据
     *
     * @param orgGroupDataMap       行政组织集团DV
     * @param orgCompanyDataMap     行政组织公司DV
     * @param departmentDataMap     行政组织部门DV
     * @param structDataMap         行政组织业务结构DV
     * @param belongcompanyMap      行政组织所属公司DV
     * @param parentOrgMap          行政组织父DV
     * @param orgTreeModel          组织树结构模型 : 版本查询
     */
    public static void packageData(PackageDataEvent event, Map<Long, DynamicObject> orgGroupDataMap, Map<Long, DynamicObject> orgCompanyDataMap,
                                   Map<Long, DynamicObject> departmentDataMap, Map<Long, DynamicObject> structDataMap,
                                   Map<Long, DynamicObject> belongcompanyMap, Map<Long, DynamicObject> parentOrgMap, OrgTreeModel orgTreeModel) {
        // Called once per cell; the column's field key decides which value, if any, replaces the
        // displayed text.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        DynamicObject rowData = event.getRowData();
        Long rowId;

        // A null model counts as a non-version tree. The maps must be keyed by boid for version
        // trees and by id otherwise, or every lookup below misses.
        if (orgTreeModel != null && orgTreeModel.isHisTree()) {
            // 版本查询，使用boid获取DV
            rowId = (Long) rowData.get("boid");
        } else {
            // 非版本树
            rowId = (Long) rowData.get("id");
        }

        //集团
        DynamicObject orgGroupData = orgGroupDataMap.get(rowId);
        if (null != orgGroupData) {
            String groupVision = orgGroupData.getString("groupvision");
            String groupLeader = orgGroupData.getString("groupleader");
            String groupmission = orgGroupData.getString("groupmission");

            // Group texts are applied only when non-empty. The company, department and
            // belonging-company names below only need to be non-null, so an empty name there still
            // overwrites the cell.
            if ("groupvision".equals(columnDesc.getFieldKey())
                    && !StringUtils.isEmpty(groupVision)) {
                event.setFormatValue(groupVision);

            }
            if ("groupleader".equals(columnDesc.getFieldKey())
                    && !StringUtils.isEmpty(groupLeader)) {
                event.setFormatValue(groupLeader);
            }
            if ("groupmission".equals(columnDesc.getFieldKey())
                    && !StringUtils.isEmpty(groupmission)) {
                event.setFormatValue(groupmission);
            }
        }

        //公司
        DynamicObject orgCompanyData = orgCompanyDataMap.get(rowId);
        if (null != orgCompanyData) {
            String companyType = orgCompanyData.getString("companytype.name");
            String industryType = orgCompanyData.getString("industrytype.name");

            if ("companytype.name".equals(columnDesc.getFieldKey()) && companyType != null) {
                event.setFormatValue(companyType);
            }
            if ("industrytype.name".equals(columnDesc.getFieldKey()) && industryType != null) {
                event.setFormatValue(industryType);
            }
        }

        //部门
        DynamicObject departmentData = departmentDataMap.get(rowId);
        if (null != departmentData) {
            String departmentType = departmentData.getString("departmenttype.name");

            if ("departmenttype.name".equals(columnDesc.getFieldKey()) && departmentType != null) {
                event.setFormatValue(departmentType);
            }
        }

        //业务结构
        DynamicObject structData = structDataMap.get(rowId);
        if (null != structData) {
            int level = structData.getInt("level");

            // level is written whenever the column matches, with no null or empty check.
            if ("level".equals(columnDesc.getFieldKey())) {
                event.setFormatValue(level);
            }
            // The list column struct_parent_org.name is filled from the structure record's
            // parentorg.name.
            if ("struct_parent_org.name".equals(columnDesc.getFieldKey())) {
                String parentName = structData.getString("parentorg.name");
                if (StringUtils.isNotEmpty(parentName)) {
                    event.setFormatValue(parentName);
                }
            }
        }
        //确定所属公司
        DynamicObject belongcompanyData = belongcompanyMap.get(rowId);
        if (null != belongcompanyData) {
            String belongcompanyName = belongcompanyData.getString("name");
            if ("belongcompany.name".equals(columnDesc.getFieldKey()) && belongcompanyName != null) {
                event.setFormatValue(belongcompanyName);
            }
        }
        //父行政组织
        if (rowData.containsProperty("parentorg")) {
            // parentOrgMap is keyed by the parent's boid, not its id. With no parent set the key
            // is 0L, so a value is found only if the map holds a 0 key.
            Long parentOrgId = rowData.getDynamicObject("parentorg") != null ?
                    rowData.getLong("parentorg.boid") : 0L;
            DynamicObject parentOrgDy = parentOrgMap.get(parentOrgId);
            if (null != parentOrgDy) {
                String parentOrgName = parentOrgDy.getString("name");
                if ("parentorg.name".equals(columnDesc.getFieldKey()) && parentOrgName != null) {
                    event.setFormatValue(parentOrgName);
                }
            }
        }
    }
}
