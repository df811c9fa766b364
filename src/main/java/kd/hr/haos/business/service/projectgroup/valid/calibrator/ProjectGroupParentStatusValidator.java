/*
 * Fails validation when the chosen parent organization has no haos_adminorgteam row with that id
 * that is both the current version and enabled. In that case it returns one message naming the
 * group; otherwise it returns an empty list.
 */
package kd.hr.haos.business.service.projectgroup.valid.calibrator;

import java.util.ArrayList;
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
 * @title：设置上级组织时，上级组织需为当前版本且已启用
 */
public class ProjectGroupParentStatusValidator implements ProjectGroupValidService {
	@Override
	public List<CalibratorBean> valid(ProjectGroupValidContext context) {
		DynamicObject targetObject = context.getTargetObject();
		long parentId = targetObject.getLong("parentorg.id");
		HRBaseServiceHelper projectServiceHelper = new HRBaseServiceHelper("haos_adminorgteam");
		QFilter idFilter = new QFilter("id", "=", parentId);
		idFilter.and("iscurrentversion", "=", "1");
		idFilter.and("enable", "=", "1");
		// Only id is fetched because existence is all that matters. A parent that is disabled, not
		// the current version or absent gives null here, and each of these produces the same
		// disabled message.
		DynamicObject parentObject = projectServiceHelper.queryOriginalOne("id", new QFilter[]{idFilter});
		List<CalibratorBean> result = new ArrayList<>();
		if (parentObject == null) {
			String message = String.format(Locale.ROOT, ResManager.loadKDString(
					"%s：上级组织已禁用，请修改。", "ProjectGroupParentStatusValidator_1",
					"hrmp-haos-business"), targetObject.getString("name"));
			result.add(new CalibratorBean(message, false));
			return result;
		}
		return result;
	}
}
