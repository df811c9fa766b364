/*
 * Checks a project group's name in two ways and collects each failure as a failing CalibratorBean.
 * First it loads the groups under the same administrative organization as of the group's bsed date
 * and looks for another boid whose name matches in some language via LocaleStringComparator. Then
 * it walks the platform's enabled languages and reports the first non-empty name that
 * PatternUtil.valideName flags.
 */
package kd.hr.haos.business.service.projectgroup.valid.calibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.service.LocaleStringComparator;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidService;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;

/**
 * @title: ProjectGroupNameValidator  项目组名称校验
 * @description: 同一行政组织下名称重复校验，及各启用语言下名称的特殊分隔符校验
 */
public class ProjectGroupNameValidator implements ProjectGroupValidService, ProjectGroupMDConstants {
    @Override
    public List<CalibratorBean> valid(ProjectGroupValidContext context) {
        DynamicObject targetObject = context.getTargetObject();
        ILocaleString projectGroupName = targetObject.getLocaleString("name");
        long oneselfBoId = targetObject.getLong("boid");
        DynamicObject[] hisData = PRJOrgRepository.getInstance().queryProjectTeamWithSameAdOrg("fid,boid,name", targetObject.getLong("belongadminorg.id"), targetObject.getDate("bsed"));
        LocaleStringComparator localeStringComparator = new LocaleStringComparator();
        // Rows with the group's own boid are filtered out so the group is never matched against
        // itself.
        Optional<DynamicObject> sameNameOpt = Arrays.stream(hisData)
                .filter(dy -> dy.getLong("boid") != oneselfBoId)
                .filter(dy -> localeStringComparator.compareAnyMatch(projectGroupName, dy.getLocaleString("name")))
                .findAny();
        List<CalibratorBean> result = new ArrayList<>();
        sameNameOpt.ifPresent(hisDatum -> {
            // Read after the stream has stopped: findAny ends at the first match, so the
            // comparator's last compare call was the matching one, and this language picks which
            // text of the name the message quotes.
            String errorNumber = localeStringComparator.getErrorNumber();
            String message1 = String.format(ResManager.loadKDString("%s：名称已存在，请修改。", "ProjectGroupNameValidator_1", "hrmp-haos-business"), projectGroupName.getItem(errorNumber));
            result.add(new CalibratorBean(message1, false));
        });

        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enabledLangList = service.getEnabledLang();
        // Languages with no value for the name are skipped, and the loop breaks on the first bad
        // value, so at most one separator error is added even when several languages fail.
        for (EnabledLang enabledLang : enabledLangList) {
            String number = enabledLang.getNumber();
            String projectGroupNameVal = projectGroupName.get(number);
            if (StringUtils.isEmpty(projectGroupNameVal)) {
                continue;
            }
            if (PatternUtil.valideName(projectGroupNameVal)) {
                String message = String.format(ResManager.loadKDString("%s：项目团队名称不允许有特殊的分隔符（!_/\\），请修改。", "ProjectGroupNameValidator_2", "hrmp-haos-business"),
                        projectGroupNameVal);
                result.add(new CalibratorBean(message, false));
                break;
            }
        }

        return result;
    }
}
