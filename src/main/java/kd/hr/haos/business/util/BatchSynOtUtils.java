/*
 * Builds organization team objects from project team versions for batch synchronisation. One path
 * builds full team objects for saving: it copies each project record, then sets the team type,
 * business fields, parent, id and a shared classification. The other path builds slim objects
 * carrying only SCENE_FIELDS for building the structure. Their parent is taken from parentorg for
 * project records, or from parent for existing teams.
 */
package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 组织团队批量同步的团队数据构建
 */
public class BatchSynOtUtils {

    /**
     * 建结构所需的团队字段
     */
    private static final List<String> SCENE_FIELDS = Arrays.asList("id", "boid", "parentid", "bsed", "bsled",
        "structnumber", "status", "enable", "initbatch", "initdatasource", "initstatus");

    private BatchSynOtUtils() {
    }

    /**
     * 由项目组版本构建要保存的团队版本：与项目组同id，分类 1020
     */
    public static List<DynamicObject> createOt4Save(List<DynamicObject> prjOrgList, String prjOtNumberPrefix) {
        // One classification reference with id 1020 is built once and shared by every team
        // returned.
        DynamicObject otClassifyDyn = new HRBaseServiceHelper("haos_otclassify").generateEmptyDynamicObject();
        otClassifyDyn.set("id", 1020L);
        return prjOrgList.stream().map(prjOrg -> {
            DynamicObject newOt = OTQueryRepository.getInstance().genEmptyDy();
            // The copy runs first, so each later set overrides a copied value; id is set after the
            // business-field sync, so the team always ends up with the project record's id.
            HRDynamicObjectUtils.copy(prjOrg, newOt);
            OrgTeamSynService.getInstance().setOtType(newOt);
            // prjOtNumberPrefix is passed through to the business-field sync unchanged.
            new OrgTeamSynService().synOrgTeamBizFields(newOt, prjOrg, prjOtNumberPrefix);
            newOt.set("parent", prjOrg.getDynamicObject("parentorg"));
            newOt.set("id", prjOrg.getLong("id"));
            newOt.set("otclassify", otClassifyDyn);
            return newOt;
        }).collect(Collectors.toList());
    }

    /**
     * 由项目组版本构建建结构用的团队(上级取 parentorg)
     */
    public static List<DynamicObject> createOt4Scene(List<DynamicObject> prjOrgList) {
        return prjOrgList.stream().map(prjOrg -> createScene(prjOrg, prjOrg.getLong("parentorg.id")))
            .collect(Collectors.toList());
    }

    /**
     * 由团队构建建结构用的团队(上级取团队的新上级 parent)
     */
    public static Function<DynamicObject, DynamicObject> createNewOt4Scene() {
        // Returns a mapper rather than a list, so callers can apply it inside their own streams;
        // the parent id is read from parent.id.
        return ot -> createScene(ot, ot.getLong("parent.id"));
    }

    private static DynamicObject createScene(DynamicObject source, long parentId) {
        // Every field set below is listed in SCENE_FIELDS, the list the empty object is built
        // from; a new field must be added in both places.
        DynamicObject ot = OTQueryRepository.getInstance().genEmptyDy(SCENE_FIELDS);
        ot.set("id", source.getLong("id"));
        ot.set("boid", source.getLong("boid"));
        ot.set("parentid", parentId);
        // Copies bsed and bsled as they are, without any range conversion.
        LocalDateRangeUtils.synEffectRange(source, ot);
        ot.set("structnumber", source.get("structnumber"));
        ot.set("status", source.get("status"));
        ot.set("enable", source.get("enable"));
        ot.set("initstatus", source.get("initstatus"));
        ot.set("initbatch", source.get("initbatch"));
        ot.set("initdatasource", source.get("initdatasource"));
        return ot;
    }
}
