/*
 * For a root project team only, checks its project name and project number against the other root
 * teams under the same administrative organization as of its bsed date. Names are compared across
 * languages with LocaleStringComparator and numbers by string equality. Each clash adds one
 * failing CalibratorBean, so the result holds zero to two messages. A non-root team gets
 * Collections.emptyList, which is immutable, so callers cannot add to it.
 */
package kd.hr.haos.business.service.projectgroup.valid.calibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.service.LocaleStringComparator;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 项目团队如果是最顶层，则校验是否和现有的项目团队名称及编号冲突
 */
public class ProjectGroupProjectInfoValidator implements ProjectGroupValidService {

	@Override
	public List<CalibratorBean> valid(ProjectGroupValidContext context) {
		DynamicObject targetObject = context.getTargetObject();
		// 如果不是根项目组则直接pass掉
		if (!isRootProjectTeam(targetObject)) {
			return Collections.emptyList();
		}
		ILocaleString projectName = targetObject.getLocaleString("projectname");
		long bo = targetObject.getLong("boid");
		List<CalibratorBean> result = new ArrayList<>();
		// One query result serves both the name check and the number check.
		DynamicObject[] hisData = PRJOrgRepository.getInstance().queryRootProjectTeamWithSameAdOrg(
				"boid, projectname, projectnumber", targetObject.getLong("belongadminorg.id"),
				targetObject.getDate("bsed"));

		// boid不是本身
		LocaleStringComparator localeStringComparator = new LocaleStringComparator();
		// Excluding the team's own boid keeps it from clashing with itself.
		Optional<DynamicObject> sameNameOpt = Arrays.stream(hisData)
				.filter(dy -> dy.getLong("boid") != bo)
				.filter(dy -> localeStringComparator.compareAnyMatch(projectName, dy.getLocaleString("projectname")))
				.findAny();

		sameNameOpt.ifPresent(hisDatum -> {
			// findAny stops at the matching row, so the comparator's last compare call was the
			// match, and this language picks which text of the project name is quoted.
			String errorNumber = localeStringComparator.getErrorNumber();
			String message = String.format(ResManager.loadKDString("在“%1$s”下，项目名称“%2$s”已存在，请修改。",
							"ProjectGroupProjectInfoValidator_1", "hrmp-haos-business"),
					targetObject.getString("belongadminorg.name"), projectName.getItem(errorNumber));
			result.add(new CalibratorBean(message, false));
		});

		String projectNumber = targetObject.getString("projectnumber");
		// An empty project number is not checked, so several root teams may leave it blank without
		// error.
		if (HRStringUtils.isNotEmpty(projectNumber)) {
			Optional<DynamicObject> sameNumberOpt = Arrays.stream(hisData)
					.filter(dy -> dy.getLong("boid") != bo)
					.filter(dy -> HRStringUtils.equals(projectNumber, dy.getString("projectnumber")))
					.findAny();

			sameNumberOpt.ifPresent(hisDatum -> {

				String message = String.format(ResManager.loadKDString("在“%1$s”下，项目编号“%2$s”已存在，请修改。",
								"ProjectGroupProjectInfoValidator_2", "hrmp-haos-business"),
						targetObject.getString("belongadminorg.name"), projectNumber);
				result.add(new CalibratorBean(message, false));
			});
		}

		return result;
	}

	// 上级组织的分类为 1010 时视为根项目团队
	private boolean isRootProjectTeam(DynamicObject targetObject) {
		long otClassifyId = targetObject.getLong("parentorg.otclassify.id");
		return otClassifyId == 1010L;
	}
}
