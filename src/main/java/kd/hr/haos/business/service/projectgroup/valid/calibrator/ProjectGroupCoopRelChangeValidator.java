/*
 * Rejects saving a project team's collaboration relations when the entries on the form match the
 * relations currently active in the database. It loads the stored relations and turns both sets
 * into "id,type,organisation;" strings. If the two strings are equal, it returns one failing
 * CalibratorBean; otherwise it returns an empty list.
 */
package kd.hr.haos.business.service.projectgroup.valid.calibrator;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 变更协作关系
 */
public class ProjectGroupCoopRelChangeValidator implements ProjectGroupValidService, ProjectGroupMDConstants {

    @Override
    public List<CalibratorBean> valid(ProjectGroupValidContext context) {
        DynamicObject dataEntity = context.getTargetObject();
        // The cast unboxes the id stored on the form object.
        long orgId = (Long) dataEntity.get("id");
        // 查询数据库中当前有效的协作关系
        QFilter qFilter = new QFilter("org", "=", orgId)
                .and("enable", "=", "1")
                .and("datastatus", "=", "1")
                .and("iscurrentversion", "=", Boolean.TRUE)
                // 类型为1010的协作关系不纳入校验
                .and("coopreltype", "!=", 1010);

        String selectFields = StringUtils
            .joinWith(",", "id", "cooporgteam", "coopreltype");

        DynamicObjectCollection dbCollection = QueryServiceHelper
                .query("haos_orgteamcooprel", selectFields, new QFilter[]{qFilter});

        DynamicObjectCollection pageCollection = dataEntity.getDynamicObjectCollection("entryentity");

        StringBuilder dbString = new StringBuilder();
        StringBuilder pageString = new StringBuilder();
        dbCollection.forEach(ele -> {
          // Each row becomes "id,type,org;". Stored rows read the type and organisation fields
          // directly, while form rows read their .id sub-fields.
          dbString.append(StringUtils.joinWith(",", ele.getLong("id"), ele.getLong("coopreltype"), ele.getLong("cooporgteam")));
            dbString.append(";");
        });

        pageCollection.forEach(ele -> {
            pageString.append(StringUtils
                    .joinWith(",", ele.getLong("id"), ele.getLong("coopreltype.id"), ele.getLong("cooporgteam.id")));
            pageString.append(";");
        });
        List<CalibratorBean> result = Lists.newArrayListWithExpectedSize(2);
        // 如果页面的关系和数据库的关系一样,那么就提示不能保存
        if (pageString.toString().equals(dbString.toString())) {
            String message = ResManager.loadKDString("未更改项目团队协作关系，不可保存。"
                , "ProjectGroupCoopRelChangeValidator_0", "hrmp-haos-business");
            result.add(new CalibratorBean(message, false));
        }
        return result;
    }
}
