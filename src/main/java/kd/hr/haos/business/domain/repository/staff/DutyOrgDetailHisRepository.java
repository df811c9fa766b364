/*
 * Reads haos_dutyorgdetailhis through the inherited serviceHelper. The constructor is public, and
 * a holder class also provides a shared, lazily created instance.
 */
package kd.hr.haos.business.domain.repository.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;

/**
 * 责任组织明细历史数据层
 **/
public class DutyOrgDetailHisRepository extends HAOSBaseRepository {

    public DutyOrgDetailHisRepository() {
        super("haos_dutyorgdetailhis");
    }

    private static class StaffDutyOrgDetailHisInstance {
        private static DutyOrgDetailHisRepository INSTANCE = new DutyOrgDetailHisRepository();
    }

    public static DutyOrgDetailHisRepository getInstance() {
        return StaffDutyOrgDetailHisInstance.INSTANCE;
    }

    /**
     * 查询所有动态对象
     *
     * @return DynamicObject[]
     */
    public DynamicObject[] loadAllDyn() {
        // The 1 = 1 filter matches every row, so the whole table is loaded as full objects.
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[] {QFilterHelper.create1Equals1Filter()});
    }
}
