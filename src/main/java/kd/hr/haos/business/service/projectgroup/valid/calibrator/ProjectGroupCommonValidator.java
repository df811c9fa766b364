/*
 * Runs the effective-date checks shared by every project-team change type and collects each broken
 * rule as a failing CalibratorBean. valid only creates the result list and hands it to dateCheck.
 * dateCheck compares the form's start date with the establishment date and with the parent
 * organisation's earliest effective date. For the confirm-change operations it also compares the
 * start date with the effective date stored on the original record. Several messages can be
 * returned together, because no check stops the others.
 */
package kd.hr.haos.business.service.projectgroup.valid.calibrator;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidService;
import kd.hr.haos.business.servicehelper.ProjectGroupServiceHelper;

/**
 * @Description 项目团队校验流程通用校验器
 */
public class ProjectGroupCommonValidator implements ProjectGroupValidService {

    @Override
    public List<CalibratorBean> valid(ProjectGroupValidContext context) {
            // The caller receives this list and treats an empty list as passing.
            List<CalibratorBean> result = new ArrayList<>();
            // 所有变更类型里，都需要校验生效日期
            dateCheck(context, result);
            return result;
    }

    /**
     * 生效日期校验
     *
     * 生效日期应晚于或等于上级组织的最早生效日期，变更协作关系保存时不需要
     * 确认变更信息或变更上级组织时，生效日期应晚于或等于当前生效日期
     * 生效日期应晚于或等于成立日期
     */
    private void dateCheck(ProjectGroupValidContext context, List<CalibratorBean> result) {
        DynamicObject targetObject = context.getTargetObject();
        // 生效日期
        Date startDate = ProjectGroupServiceHelper.formatDateYYYYMMDD(targetObject.getDate("startdate"));
        // 成立日期
        Date establishDate = ProjectGroupServiceHelper.formatDateYYYYMMDD(targetObject.getDate("establishmentdate"));
        //  上级组织的最早生效日期
        Date parentFirstBSed = ProjectGroupServiceHelper.formatDateYYYYMMDD(targetObject.getDate("parentorg.firstbsed"));
        String proNumber = targetObject.getString("number");
        // before() is strict, so a start date on the establishment date passes and one a day
        // earlier fails. A missing start date skips this check.
        if (startDate != null && startDate.before(establishDate)) {
            String message = String.format(Locale.ROOT,
                    ResManager.loadKDString("%1$s：生效日期应晚于或等于项目团队的成立日期“%2$s”，请修改。",
                            "ProjectGroupCommonValidator_2", "hrmp-haos-business"),
                    proNumber, DateUtils.formatDate(establishDate, "yyyy-MM-dd"));
            result.add(new CalibratorBean(message, false));
        }
        // 不为空时，生效日期应晚于上级组织的最早生效日期
        if (!"donothing_save_rel".equals(context.getChangeType())
                && startDate != null && parentFirstBSed != null
                && startDate.before(parentFirstBSed)) {
            String message = String.format(Locale.ROOT,
                    ResManager.loadKDString("%1$s：生效日期应晚于或等于上级组织的最早生效日期“%2$s”，请修改。"
                        , "ProjectGroupCommonValidator_1", "hrmp-haos-business"), proNumber,
                    DateUtils.formatDate(parentFirstBSed, "yyyy-MM-dd"));
            result.add(new CalibratorBean(message, false));
        }
        // Only the two confirm operations compare against the stored record, because there the
        // start date replaces an existing effective date.
        if ("donothing_confirmchangeinfo".equals(context.getChangeType())
            || "donothing_confirmchangeparent".equals(context.getChangeType())) {
            // 生效日期大于等于当前生效日期
            DynamicObject[] curHisProjectTeam = PRJOrgRepository.getInstance().queryOriginalByPks("id, bsed",
                    Sets.newHashSet(targetObject.getLong("boid")));
            // Only the first returned row is used.
            Date curHisBsed = ProjectGroupServiceHelper.formatDateYYYYMMDD(curHisProjectTeam[0].getDate("bsed"));
            if (startDate != null && startDate.before(curHisBsed)) {
                String message = String.format(ResManager.loadKDString("%1$s：生效日期应晚于或等于当前生效日期“%2$s”，请修改。"
                    , "ProjectGroupCommonValidator_3", "hrmp-haos-business"), targetObject.getString("number"),
                    DateUtils.formatDate(curHisBsed, "yyyy-MM-dd"));
                result.add(new CalibratorBean(message, false));
            }
        }
    }
}
