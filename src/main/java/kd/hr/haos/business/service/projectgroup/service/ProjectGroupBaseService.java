/*
 * Turns project-team rows into cooperation relations grouped by boid: a superior relation to the
 * parent org when one is set, then one relation per cooperation entry. Each relation is enabled,
 * numbered in order within its row, and takes the row's start date unless its entry gives its own.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;

/**
 * 项目团队基础服务
 */
public class ProjectGroupBaseService {

    /**
     * 上下级协作关系类型
     */
    private static final long COOP_REL_TYPE_SUPERIOR = 1010L;

    /**
     * 项目团队的协作关系，按项目团队boid分组：与上级组织的上下级关系，及协作信息分录中的协作关系。
     * 分录未填生效日期时取项目团队的生效日期。
     */
    public Map<Long, List<TeamCoopRelBO>> getBatchOrgCoopRelBOMapByBo(DynamicObject[] prjOrgs) {
        Map<Long, List<TeamCoopRelBO>> result = new HashMap<>(prjOrgs.length);
        for (DynamicObject prjOrg : prjOrgs) {
            long bo = prjOrg.getLong("boid");
            // Rows sharing a boid append to one list, but the index restarts at 0 for each row, so
            // indexes can repeat within that list.
            List<TeamCoopRelBO> coopRelList = result.computeIfAbsent(bo, key -> new ArrayList<>());
            int index = 0;
            // A parent id of 0 means no parent, so no superior relation is added and entry
            // numbering starts at 0.
            if (prjOrg.getLong("parentorg.id") != 0L) {
                // Example: with a parent and two entries, the superior relation gets index 0 and
                // the entries get 1 and 2.
                coopRelList.add(createCoopRel(bo, COOP_REL_TYPE_SUPERIOR, prjOrg.getLong("parentorg.id"), index++, prjOrg));
            }
            DynamicObjectCollection entries = prjOrg.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                TeamCoopRelBO coopRel = createCoopRel(bo, entry.getLong("coopreltype.id"), entry.getLong("cooporgteam.id"),
                        index++, prjOrg);
                // An entry's own start date replaces the row date that createCoopRel set.
                if (entry.getDate("bsed") != null) {
                    coopRel.setEffDate(entry.getDate("bsed"));
                }
                coopRelList.add(coopRel);
            }
        }
        return result;
    }

    private static TeamCoopRelBO createCoopRel(long bo, long coopTypeId, long coopTeamId, int index, DynamicObject prjOrg) {
        TeamCoopRelBO coopRel = new TeamCoopRelBO(bo, coopTypeId, coopTeamId, index);
        coopRel.setEnable("1");
        coopRel.setEffDate(prjOrg.getDate("bsed"));
        return coopRel;
    }
}
