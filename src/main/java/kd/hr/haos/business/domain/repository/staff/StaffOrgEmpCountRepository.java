/*
 * Reads and writes haos_stafforgempcount rows, which carry count and containsubcount per use
 * organization, through one helper owned by a lazily built singleton. Existing rows are fetched by
 * organization, a blank row comes from generateEmptyDynamicObject, and rows read or created here
 * are written back with saveStaffEmpCount.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StaffOrgEmpCountRepository {

    private HRBaseServiceHelper serviceHelper;

    public StaffOrgEmpCountRepository(){
        serviceHelper = new HRBaseServiceHelper("haos_stafforgempcount");
    }

    private static class Instance{
        private static StaffOrgEmpCountRepository INSTANCE = new StaffOrgEmpCountRepository();
    }

    public static StaffOrgEmpCountRepository getInstance(){
        return Instance.INSTANCE;
    }

    public DynamicObject generateEmptyDynamicObject(){
        return serviceHelper.generateEmptyDynamicObject();
    }

    /**
     * 根据组织查询人力规划编制数
     * @param orgIds 组织ID列表
     */
    public DynamicObject[] queryStaffEmpCountByOrgId(List<Long> orgIds){
        // IN filter on useorgbo: an organization without a row simply yields nothing, so the
        // result can be shorter than orgIds and is not in orgIds order.
        QFilter filter = new QFilter("useorgbo", QCP.in, orgIds);
        DynamicObject[] dys = serviceHelper.query("id, useorgbo, count, containsubcount, createtime, creator, modifytime, modifier", new QFilter[]{filter});
        return dys;
    }

    public void saveStaffEmpCount(DynamicObject[] dynamicObjects){
        serviceHelper.save(dynamicObjects);
    }
}
