/*
 * Rejects a project team whose number is already used by another current-version
 * haos_projteambaseinfo row. It returns one failing CalibratorBean quoting the number, or an empty
 * list when the number is free.
 */
package kd.hr.haos.business.service.projectgroup.valid.calibrator;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目团队编码重复校验
 */
public class ProjectGroupRuleCodeValidator implements ProjectGroupValidService {

    @Override
    public List<CalibratorBean> valid(ProjectGroupValidContext context) {
        DynamicObject targetObject = context.getTargetObject();
        long id = targetObject.getLong("id");
        String number = targetObject.getString("number");

        HRBaseServiceHelper projectServiceHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
        QFilter filter = new QFilter("number", "=", number);
        // 排除主键相同的
        filter.and("id", "!=", id);
        // Only current versions count, so a non-current row with the same number does not block
        // the save.
        filter.and("iscurrentversion", "=", "1");

        DynamicObject[] projectInfoArr = projectServiceHelper.queryOriginalArray("id", new QFilter[]{filter});

        List<CalibratorBean> result = Lists.newArrayListWithExpectedSize(1);
        // Any returned row is a clash; the count does not matter, and one message is added at
        // most.
        if (projectInfoArr != null && projectInfoArr.length > 0) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString(
                    "%s：项目团队编码已存在，请修改。", "ProjectGroupRuleCodeValidator_1",
                    "hrmp-haos-business"), number);
            result.add(new CalibratorBean(message, false));
            return result;
        }
        return result;
    }

}
