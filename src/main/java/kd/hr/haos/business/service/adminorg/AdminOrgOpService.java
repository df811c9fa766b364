/*
 * Builds a history-model request that disables the records of a related entity for a set of orgs.
 * It loads the current, enabled versions whose org field holds one of the given org ids, plus any
 * extra filter. Each record becomes a disabled version dated with its own org's disable date, and
 * all of them are wrapped in one version parameter. A single shared instance is reached through
 * getInstance.
 */
package kd.hr.haos.business.service.adminorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织操作服务
 */
public class AdminOrgOpService {

    private static final AdminOrgOpService INSTANCE = new AdminOrgOpService();

    public static AdminOrgOpService getInstance() {
        return INSTANCE;
    }

    /**
     * 停用组织的关联数据（如协作关系）：组织字段为这些组织的当前有效数据，各自按组织的停用日期生成停用版本
     *
     * @param boVsEffectDate 组织 -> 停用日期
     * @param orgField       数据中的组织字段
     * @param entityNumber   关联数据实体
     * @param filter         附加过滤条件，可为空
     * @return his模型入参
     */
    public HisVersionParamBo disableOrgTransaction(Map<Long, Date> boVsEffectDate, String orgField, String entityNumber,
                                                   QFilter filter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(orgField, "in", boVsEffectDate.keySet()));
        filters.add(new QFilter("iscurrentversion", "=", "1"));
        filters.add(new QFilter("enable", "=", "1"));
        if (filter != null) {
            filters.add(filter);
        }
        DynamicObject[] dys = new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(filters.toArray(new QFilter[0]));
        // The org id read through orgField + ".id" is a key of boVsEffectDate because of the "in"
        // filter above, so each record gets the disable date of its own org.
        DynamicObject[] disableDys = Arrays.stream(dys)
                .map(dy -> AdminOrgHisServiceHelper.enableOrDisableEntity(dy, entityNumber, "0",
                        boVsEffectDate.get(dy.getLong(orgField + ".id"))))
                .toArray(DynamicObject[]::new);
        return AdminOrgHisServiceHelper.getHisVersionParam(disableDys, entityNumber, false);
    }
}
