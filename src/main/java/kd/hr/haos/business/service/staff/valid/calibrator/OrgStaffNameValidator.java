/*
 * Rejects a staff record whose name is already used by another enabled haos_staff record. It
 * queries enabled records with the same name and a different id. When any exist it returns one
 * CalibratorBean carrying the formatted message and FALSE; otherwise it returns an empty list.
 */
package kd.hr.haos.business.service.staff.valid.calibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidContext;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgStaffNameValidator implements OrgStaffValidService {
    @Override
    public List<CalibratorBean> valid(OrgStaffValidContext context) {
        DynamicObject targetObject = context.getTargetObject();
        String name = targetObject.getString("name");
        // 名称重复，录入提示“名称已存在，请修改”。名称查重逻辑，查询启用中项目名称相同，并且id不相同的数据，如果存在提示
        QFilter filter = new QFilter("name", "=", name);
        filter.and("enable", "=", "1");
        // Excluding the record's own id keeps a re-saved record from matching itself.
        filter.and("id", "!=", targetObject.getLong("id"));
        HRBaseServiceHelper projectService = new HRBaseServiceHelper("haos_staff");
        DynamicObject[] dynamicObjects = projectService.query(new QFilter[] {filter});
        List<CalibratorBean> result = new ArrayList<>();
        // Only whether any match exists matters, so one message is produced however many
        // duplicates there are.
        if (dynamicObjects.length > 0) {
            String message = String.format(Locale.ROOT,
                    ResManager.loadKDString("%s：名称已存在，请修改。", "StaffProjectPlugin_2",
                            "hrmp-haos-business", new Object[0]),
                    name);
            result.add(new CalibratorBean(message, Boolean.FALSE));
        }
        return result;
    }
}
