/*
 * Reads administrative org structure rows through the inherited serviceHelper, which is bound to
 * the entity key from AdminOrgHisDynKey. Every query adds ORG_STRUCT_FILTER, so only rows of the
 * org structure scheme come back. The methods differ in their version filter and in whether they
 * return full objects or chosen fields.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;

/**
 * haos_adminorgstruct - 行政组织结构数据仓储
 */
public class AdminOrgStructRepository extends HAOSBaseRepository {

    /**
     * A private constructor and a holder class give one instance, created when getInstance is
     * first called.
     */
    private AdminOrgStructRepository() {
        super(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
    }

    private static class Instance {
        private static final AdminOrgStructRepository INSTANCE = new AdminOrgStructRepository();
    }

    public static AdminOrgStructRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 行政组织的全部有效历史版本结构（行政组织架构方案）
     */
    public DynamicObject[] loadByAdminOrg(Set<Long> adminOrgBoIds) {
        QFilter filter = new QFilter("adminorg", "in", adminOrgBoIds);
        // Adds the scheme filter, so rows of other structure schemes are left out.
        filter.and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        // Loads full objects for all valid history versions, limited to rows whose initialization
        // has finished.
        return serviceHelper.loadDynamicObjectArray(filter, QFilterHelper.createValidHisVersionFilter(),
                QFilterHelper.createInitFinishedFilter());
    }

    /**
     * 与 loadByAdminOrg 相同的数据，仅查询指定字段
     */
    public DynamicObjectCollection queryHisColByBoId(String selectFields, Set<Long> adminOrgBoIds) {
        QFilter filter = new QFilter("adminorg", "in", adminOrgBoIds);
        filter.and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        // Applies the same filters as loadByAdminOrg but selects only the requested fields.
        return serviceHelper.queryOriginalCollection(selectFields, filter, QFilterHelper.createValidHisVersionFilter(),
                QFilterHelper.createInitFinishedFilter());
    }

    /**
     * 当前生效的行政组织结构
     */
    public DynamicObject[] queryEffStructInfo(String selectFields) {
        // Current, enabled and initialization-finished rows of the scheme.
        return serviceHelper.query(selectFields, new QFilter[]{new QFilter("iscurrentversion", "=", "1"),
                new QFilter("enable", "=", "1"), StructProjectConstants.ORG_STRUCT_FILTER.get(),
                QFilterHelper.createInitFinishedFilter()});
    }

    /**
     * 长编码含给定结构编码（该结构编码所属组织及其下级）的当前版本结构
     */
    public DynamicObject[] queryOriginStructInfoLikeStructNum(String selectFields, List<String> structNumberList) {
        // An empty list returns an empty array without querying and without reaching get(0).
        if (structNumberList.isEmpty()) {
            return new DynamicObject[0];
        }
        // A contains match on each number, OR-ed across the list, so "%X%" matches any long number
        // that holds X at any position.
        QFilter likeFilter = new QFilter("structlongnumber", "like", "%" + structNumberList.get(0) + "%");
        for (int i = 1; i < structNumberList.size(); i++) {
            likeFilter.or(new QFilter("structlongnumber", "like", "%" + structNumberList.get(i) + "%"));
        }
        // Current version only; unlike queryEffStructInfo, there is no enable or initialization
        // filter.
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{likeFilter,
                new QFilter("iscurrentversion", "=", "1"), StructProjectConstants.ORG_STRUCT_FILTER.get()});
    }
}
