/*
 * Data access for multi-dimension staffing occupations (haos_muldimusestaff), keyed by bo and by
 * the owning orgusestaffdetail row. Reads by owner id either load whole records or fetch just id
 * and owner. The read by bo excludes status "-1" and can also be pinned to one date. Writes save
 * records as given and delete by id.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 多维度编制占用（haos_muldimusestaff），挂在控制主属（orgusestaffdetail）下
 */
public class MuldimUseStaffRepository {

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_muldimusestaff");

    private static class Instance {
        private static final MuldimUseStaffRepository INSTANCE = new MuldimUseStaffRepository();
    }

    public static MuldimUseStaffRepository getInstance() {
        return Instance.INSTANCE;
    }

    public DynamicObject[] queryByOrgUseStaffDetailIds(List<Long> orgUseStaffDetailIds) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("orgusestaffdetail", "in", orgUseStaffDetailIds)});
    }

    /**
     * 多维度明细的占用数据（未生效的除外），date 为空时不按日期过滤
     */
    public DynamicObject[] queryOccupyDimenInfoByBOId(String fields, Date date, Set<Long> boIds) {
        QFilter filter = new QFilter("bo", "in", boIds);
        filter.and("status", "!=", "-1");
        if (date != null) {
            // Both date bounds are inclusive: a row with effdt on day 1 and leffdt on day 10
            // matches a date of day 1 or day 10, but not day 11.
            filter.and("effdt", "<=", date);
            filter.and("leffdt", ">=", date);
        }
        // id is always selected and placed ahead of the caller's fields.
        return serviceHelper.query("id, " + fields, new QFilter[]{filter});
    }

    public DynamicObject[] queryMuldimUseStaffByUidList(List<Long> orgUseStaffDetailIds) {
        return serviceHelper.query("id, orgusestaffdetail", new QFilter[]{new QFilter("orgusestaffdetail", "in", orgUseStaffDetailIds)});
    }

    public void save(DynamicObject[] dys) {
        serviceHelper.save(dys);
    }

    public void delete(List<Long> ids) {
        serviceHelper.deleteByFilter(new QFilter("id", "in", ids));
    }
}
