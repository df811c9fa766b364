/*
 * Saves, updates and deletes person staff info records (entity haos_personstaffinfo), each call
 * handing the whole batch to HRBaseServiceHelper in one go.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.staff.IPersonStaffInfoService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 控制主属人员任职信息服务层接口实现类
 */
public class PersonStaffInfoServiceImpl implements IPersonStaffInfoService, OrgStaffConstants {

    protected HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_personstaffinfo");

    @Override
    public void save(List<DynamicObject> personStaffInfoList) {
        serviceHelper.save(personStaffInfoList.toArray(new DynamicObject[0]));
    }

    @Override
    public void update(List<DynamicObject> personStaffInfoList) {
        serviceHelper.update(personStaffInfoList.toArray(new DynamicObject[0]));
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        // Removes every row whose id is in the list with one filter; records that point to these
        // rows are not touched.
        QFilter idsFilter = new QFilter("id", "in", ids);
        serviceHelper.deleteByFilter(new QFilter[]{idsFilter});
    }
}
