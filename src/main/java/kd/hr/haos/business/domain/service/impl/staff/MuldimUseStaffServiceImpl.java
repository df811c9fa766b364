/*
 * Writes multi-dimension staffing occupations (haos_muldimusestaff). save fills the default fields
 * first, update stamps the modify fields first, and deleteByIds removes rows by id.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.staff.IMuldimUseStaffService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 多维度编制占用服务层接口实现类
 */
public class MuldimUseStaffServiceImpl extends AbstractUseStaffService implements IMuldimUseStaffService, OrgStaffConstants {

    protected HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_muldimusestaff");

    @Override
    public void save(List<DynamicObject> dynList) {
        setDefaultFiled(dynList);
        serviceHelper.save(dynList.toArray(new DynamicObject[0]));
    }

    @Override
    public void update(List<DynamicObject> dynList) {
        // One Date is taken per call, so every row in the batch gets the same modify time.
        setModifyField(new Date(), dynList);
        serviceHelper.update(dynList.toArray(new DynamicObject[0]));
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        QFilter idsFilter = new QFilter("id", "in", ids);
        serviceHelper.deleteByFilter(new QFilter[]{idsFilter});
    }
}
