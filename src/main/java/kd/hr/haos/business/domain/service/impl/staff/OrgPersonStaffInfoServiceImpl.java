/*
 * Writes person-position staffing dimension records (haos_orgpersonstaffinfo), filling the default
 * or modify fields first. It also reports which orgpersons have a record with status "1".
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.staff.OrgPersonStaffInfoRepository;
import kd.hr.haos.business.domain.service.staff.IOrgPersonStaffInfoService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员任职编制维度服务层接口实现类
 */
public class OrgPersonStaffInfoServiceImpl extends AbstractUseStaffService implements IOrgPersonStaffInfoService, OrgStaffConstants {

    protected HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgpersonstaffinfo");

    @Override
    public void save(List<DynamicObject> dynList) {
        setDefaultFiled(dynList);
        serviceHelper.save(dynList.toArray(new DynamicObject[0]));
    }

    @Override
    public void update(List<DynamicObject> dynList) {
        // One Date is taken per call, so all rows in the batch get the same modify time.
        setModifyField(new Date(), dynList);
        serviceHelper.update(dynList.toArray(new DynamicObject[0]));
    }

    /**
     * 有当前有效（status "1"）记录的任职经历id
     */
    @Override
    public List<Long> queryEffectingDepempId(List<Long> depEmpIds) {
        // Reads through the repository singleton rather than the serviceHelper field; the status
        // "1" condition is applied there.
        DynamicObject[] effectData = OrgPersonStaffInfoRepository.getInstance().queryEffectDataByDepempId(depEmpIds);
        // distinct keeps each orgperson id once, in first-seen order: rows for 1, 1 and 2 give [1,
        // 2]. An orgperson with no such row is left out.
        return Arrays.stream(effectData).map(dyn -> dyn.getLong("orgperson_id")).distinct().collect(Collectors.toList());
    }
}
