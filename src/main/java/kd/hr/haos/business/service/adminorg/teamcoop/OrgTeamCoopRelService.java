/*
 * Turns org-team cooperation relations into history-version input for the entity
 * "haos_orgteamcooprel". Each public method takes a map from org-team id to its TeamCoopRelBO list
 * and builds DynamicObject rows. A row is either brand new, a copy of a stored relation with
 * changed fields, or a stored relation switched off. The rows are then passed as one array to
 * AdminOrgHisDynamicUtils.getHisVersionParam. The change methods first batch-load the stored
 * relations through AdminOrgHisServiceHelper and emit rows only where a relation differs. The
 * instance keeps no mutable state between calls.
 */
package kd.hr.haos.business.service.adminorg.teamcoop;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynamicUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织与HR团队业务关系服务类
 */
public class OrgTeamCoopRelService {

    private static final Log LOGGER = LogFactory.getLog(OrgTeamCoopRelService.class);

    /**
     * Shared by all callers through getInstance; the class has no instance fields, so one call
     * never sees state from another.
     */
    private static final OrgTeamCoopRelService orgTeamCoopRelService = new OrgTeamCoopRelService();

    /**
     * 获取单例
     */
    public static OrgTeamCoopRelService getInstance() {
        return orgTeamCoopRelService;
    }

    /**
     * 构造新增数据的his模型入参
     *
     * @param  orgTeamCoopRelMap 组织团队关系
     * @return {@link HisVersionParamBo} his模型入参
     */
    public HisVersionParamBo buildAddNewHisParam(Map<Long, List<TeamCoopRelBO>> orgTeamCoopRelMap) {
        // Every BO in every list becomes a new row whatever its bo id is. An empty map yields an
        // empty array for getHisVersionParam.
        Set<Map.Entry<Long, List<TeamCoopRelBO>>> entrySet = orgTeamCoopRelMap.entrySet();
        Iterator<Map.Entry<Long, List<TeamCoopRelBO>>> iterator = entrySet.iterator();
        // 存储所有创建或变更数据的集合
        List<DynamicObject> orgTeamCoopRelList = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<TeamCoopRelBO>> orgTeamCoopRelEntry = iterator.next();
            // Only the lists are read; the org-team id key plays no part in building the rows.
            List<TeamCoopRelBO> TeamCoopRelBOList = orgTeamCoopRelEntry.getValue();
            for (TeamCoopRelBO teamCoopRelBO : TeamCoopRelBOList) {
                // 1.新增
                constructAndAddNewCoopRelDyn(orgTeamCoopRelList, teamCoopRelBO);
            }
        }
        // 生成行政组织有效的入参
        return AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(orgTeamCoopRelList.toArray(new DynamicObject[0]), "haos_orgteamcooprel", false);
    }

    /**
     * Appends one new relation row to the caller's list in place. The row gets a freshly generated
     * id, fixed status "C" and initstatus "2", and the BO's own effective date as bsed, not a date
     * passed by the caller.
     */
    private void constructAndAddNewCoopRelDyn(List<DynamicObject> orgTeamCoopRelList, TeamCoopRelBO teamCoopRelBO) {
        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_orgteamcooprel"));
        long id = ORM.create().genLongId("haos_orgteamcooprel");
        dyn.set("id", id);
        dyn.set("enable", teamCoopRelBO.getEnable());
        dyn.set("status", "C");
        dyn.set("bsed", teamCoopRelBO.getEffDate());
        dyn.set("org", teamCoopRelBO.getOrgTeamId());
        dyn.set("coopreltype", teamCoopRelBO.getCoopTypeId());
        dyn.set("cooporgteam", teamCoopRelBO.getCoopTeamId());
        dyn.set("index", teamCoopRelBO.getIndex());
        dyn.set("initstatus", "2");
        orgTeamCoopRelList.add(dyn);
    }

    /**
     * 构造数据变更的his模型入参
     *
     * @param orgTeamCoopRelMap 组织团队关系
     * @param effectDate 生效日期
     * @return {@link HisVersionParamBo} his模型入参
     */
    public HisVersionParamBo buildChangeHisParam(Map<Long, List<TeamCoopRelBO>> orgTeamCoopRelMap, Date effectDate) {
        // Passes rootChangeFlag as false. A type-1010 BO with bo id 0 is therefore never created
        // as a new row, and removed relations are disabled.
        return buildChangeHisParam(orgTeamCoopRelMap, effectDate, false);
    }

    /**
     * 构造数据变更的his模型入参
     *
     * @param orgTeamCoopRelMap 组织团队关系
     * @param effectDate 生效日期
     * @param rootChangeFlag 是否变更根组织
     * @return {@link HisVersionParamBo} his模型入参
     */
    public HisVersionParamBo buildChangeHisParam(Map<Long, List<TeamCoopRelBO>> orgTeamCoopRelMap, Date effectDate, boolean rootChangeFlag) {
        // Loads the stored relations for all requested org-team ids in one batch. This map is
        // written to below when an org-team has no stored list.
        Map<Long, List<TeamCoopRelBO>> oldOrgTeamCoopRelMap = AdminOrgHisServiceHelper.batchGetOldOrgCoopRelMap(orgTeamCoopRelMap.keySet());

        Set<Map.Entry<Long, List<TeamCoopRelBO>>> entrySet = orgTeamCoopRelMap.entrySet();
        Iterator<Map.Entry<Long, List<TeamCoopRelBO>>> iterator = entrySet.iterator();
        // 存储所有创建或变更数据的集合
        List<DynamicObject> orgTeamCoopRelList = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<TeamCoopRelBO>> orgTeamCoopRelEntry = iterator.next();
            List<TeamCoopRelBO> newTeamCoopRelBOS = orgTeamCoopRelEntry.getValue();
            // 获取需要变更的id集合，用于处理不在需要变更id中的历史数据
            Map<Long, TeamCoopRelBO> changeIdTeamCoopRelMap = newTeamCoopRelBOS.stream()
                    .filter(teamCoopRelBO -> !teamCoopRelBO.getBoId().equals(0L))
                    .collect(Collectors.toMap(TeamCoopRelBO::getBoId, teamCoopRelBO -> teamCoopRelBO));
            // The changeIdTeamCoopRelMap above keeps only BOs with a non-zero bo id.
            // Collectors.toMap throws IllegalStateException if two of them share an id, and the
            // same holds for the stored-id map below.
            Long orgTeamId = orgTeamCoopRelEntry.getKey();
            List<TeamCoopRelBO> oldTeamCoopRelBOS = oldOrgTeamCoopRelMap.get(orgTeamId);
            LOGGER.info(String.format(Locale.ROOT, "buildChangeHisParam() orgTeamId: %s, and the size of oldTeamCoopRelBOS is %s", orgTeamId, oldTeamCoopRelBOS == null ? null : oldTeamCoopRelBOS.size()));
            // With no stored relations the list is empty. Then every BO with a non-zero id and a
            // type other than 1010 matches nothing and is skipped, and the disable step finds
            // nothing to do.
            if (oldTeamCoopRelBOS == null) {
                oldTeamCoopRelBOS = new ArrayList<>(16);
                oldOrgTeamCoopRelMap.put(orgTeamId, oldTeamCoopRelBOS);
            }
            Map<Long, TeamCoopRelBO> oldIdTeamCoopRelBOMap = oldTeamCoopRelBOS.stream().collect(Collectors.toMap(TeamCoopRelBO::getBoId, teamCoopRelBO -> teamCoopRelBO));

            for (TeamCoopRelBO newTeamCoopRelBO : newTeamCoopRelBOS) {
                // Trace: bo id 0 with type 5 gives a new row. Bo id 0 with type 1010 gives a new
                // row only when rootChangeFlag is true; otherwise it falls to the else branch and
                // is compared with the stored type-1010 relation.
                Long teamCoopRelId = newTeamCoopRelBO.getBoId();
            	// 如果不是更新根组织，就跳过“本团队”类型的合作关系
                if (teamCoopRelId == 0L && (rootChangeFlag || newTeamCoopRelBO.getCoopTypeId().longValue() != 1010L)) {
                    // 1.必填分录bo id当前是0则是新增
                    constructAndAddNewCoopRelDyn(orgTeamCoopRelList, newTeamCoopRelBO);
                } else {
                    // 合作关系类型为“本团队” 的合作关系以合作关系类型为键
                    if (newTeamCoopRelBO.getCoopTypeId().equals(1010L)) {
                        // A type-1010 relation is matched by type, not by id, using the first
                        // stored type-1010 relation. If no such relation is stored, nothing is
                        // emitted for this BO.
                        Optional<TeamCoopRelBO> oldOptionalTeamCoopRelBO = oldTeamCoopRelBOS.stream().filter(teamCoopRelBO -> teamCoopRelBO.getCoopTypeId().equals(1010L)).findFirst();
                        oldOptionalTeamCoopRelBO.ifPresent(oldTeamCoopRelBO1 -> {
                            if (!oldTeamCoopRelBO1.getCoopTeamId().equals(newTeamCoopRelBO.getCoopTeamId())
                                    || !HRStringUtils.equals(newTeamCoopRelBO.getEnable(), oldTeamCoopRelBO1.getEnable())) {
                                // 不相等则表示修改了合作关系，本团队人员生效也修改为当前生效日期
                                DynamicObject dynamicObject1 = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_orgteamcooprel"));
                                // The row starts as a copy of the stored row, and only
                                // cooporgteam, bsed and enable are then overwritten. The relation
                                // type carried over from the stored row stays as it was.
                                HRDynamicObjectUtils.copy(oldTeamCoopRelBO1.getOldTeamCoopRelDyn(), dynamicObject1);
                                // 基础资料属性
                                dynamicObject1.set("cooporgteam", newDynamicOBjectWithId("haos_adminorgteam", newTeamCoopRelBO.getCoopTeamId()));
                                // 生效日期
                                dynamicObject1.set("bsed", effectDate);
                                // 是否生效属性
                                dynamicObject1.set("enable", newTeamCoopRelBO.getEnable());
                                orgTeamCoopRelList.add(dynamicObject1);
                            }
                        });
                    } else {
                        // teamCoopRelId为合作关系记录的id（分录bo id）
                        if (oldIdTeamCoopRelBOMap.containsKey(teamCoopRelId)) {
                            // A BO whose non-zero id is absent from the stored relations is
                            // ignored here. For a matched id, a row is emitted only if the type or
                            // the cooperating team differs; enable is not compared on this path.
                            TeamCoopRelBO oldTeamCoopRelBO = oldIdTeamCoopRelBOMap.get(teamCoopRelId);
                            if (oldTeamCoopRelBO.getCoopTypeId().equals(newTeamCoopRelBO.getCoopTypeId())
                                    && oldTeamCoopRelBO.getCoopTeamId().equals(newTeamCoopRelBO.getCoopTeamId())
                            ) {
                                // 2.1合作关系类型分录未发生变化
                            } else {
                                // Both base-data fields are set to id-only objects from
                                // newDynamicOBjectWithId, and bsed moves to the caller's effective
                                // date.
                                DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_orgteamcooprel"));
                                HRDynamicObjectUtils.copy(oldTeamCoopRelBO.getOldTeamCoopRelDyn(), dynamicObject);
                                // 基础资料属性
                                dynamicObject.set("cooporgteam", newDynamicOBjectWithId("haos_adminorgteam", newTeamCoopRelBO.getCoopTeamId()));
                                // 基础资料属性
                                dynamicObject.set("coopreltype", newDynamicOBjectWithId("haos_teamcoopreltype", newTeamCoopRelBO.getCoopTypeId()));
                                dynamicObject.set("bsed", effectDate);
                                // 2.2合作关系类型分录发生变化
                                orgTeamCoopRelList.add(dynamicObject);
                            }
                        }
                    }
                }
            }
            // 启停行政组织的合作关系
            if (rootChangeFlag) {
                // When rootChangeFlag is true the method returns here, inside the loop, after the
                // first map entry. Only that entry's rows reach getHisVersionParam, and the
                // disable step below never runs.
                return AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(orgTeamCoopRelList.toArray(new DynamicObject[0]), "haos_orgteamcooprel", false);
            }
            // A stored relation whose bo id is not among the new non-zero ids is switched off with
            // "0" from effectDate, except type-1010 relations. Example: stored ids {11, 12} and
            // new ids {11, 0} mean 12 is disabled and 11 is kept or changed.
            for (TeamCoopRelBO oldTeamCoopRelBO : oldTeamCoopRelBOS) {
                if (!changeIdTeamCoopRelMap.containsKey(oldTeamCoopRelBO.getBoId()) && !oldTeamCoopRelBO.getCoopTypeId().equals(1010L)) {
                    // 3.历史数据在需要修改的bo id中不存在表示删除，分录"本团队"合作关系类型的数据不记录版本历史。
                    DynamicObject dynamicObject = AdminOrgHisServiceHelper.enableOrDisableEntity(oldTeamCoopRelBO.getOldTeamCoopRelDyn(), "haos_orgteamcooprel", "0", effectDate);
                    orgTeamCoopRelList.add(dynamicObject);
                }
            }
        }
        // 生成行政组织有效的入参
        return AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(orgTeamCoopRelList.toArray(new DynamicObject[0]), "haos_orgteamcooprel", false);
    }

    /**
     * 构造openApi版本记录的his模型入参
     * 该方法用于OpenAPI调用
     * @param orgTeamCoopRelMap 组织团队关系
     * @param effectDate 生效日期
     * @return {@link HisVersionParamBo} his模型入参
     */
    public HisVersionParamBo buildChangeHisParamOpenApi(Map<Long, List<TeamCoopRelBO>> orgTeamCoopRelMap, Date effectDate) {
        // Stored relations come from batchGetOldOrgCoopRelMapIgnoreEnable rather than from
        // batchGetOldOrgCoopRelMap used by the other change method.
        Map<Long, List<TeamCoopRelBO>> oldOrgTeamCoopRelMap = AdminOrgHisServiceHelper.batchGetOldOrgCoopRelMapIgnoreEnable(orgTeamCoopRelMap.keySet());

        Set<Map.Entry<Long, List<TeamCoopRelBO>>> entrySet = orgTeamCoopRelMap.entrySet();
        Iterator<Map.Entry<Long, List<TeamCoopRelBO>>> iterator = entrySet.iterator();
        // 存储所有创建或变更数据的集合
        List<DynamicObject> orgTeamCoopRelList = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<TeamCoopRelBO>> orgTeamCoopRelEntry = iterator.next();
            List<TeamCoopRelBO> newTeamCoopRelBOS = orgTeamCoopRelEntry.getValue();

            Long orgTeamId = orgTeamCoopRelEntry.getKey();
            List<TeamCoopRelBO> oldTeamCoopRelBOS = oldOrgTeamCoopRelMap.get(orgTeamId);
            LOGGER.info(String.format(Locale.ROOT, "buildChangeHisParam() orgTeamId: %s, and the size of oldTeamCoopRelBOS is %s", orgTeamId, oldTeamCoopRelBOS == null ? null : oldTeamCoopRelBOS.size()));
            if (oldTeamCoopRelBOS == null) {
                oldTeamCoopRelBOS = new ArrayList<>(16);
                oldOrgTeamCoopRelMap.put(orgTeamId, oldTeamCoopRelBOS);
            }
            // Only type-1010 BOs are looked at here. Other types, bo ids and new relations produce
            // no rows, and nothing is disabled.
            for (TeamCoopRelBO newTeamCoopRelBO : newTeamCoopRelBOS) {
                // OpenAPI调用仅生成合作关系类型为“本团队”的版本记录，其余类型不产生版本记录
                if (newTeamCoopRelBO.getCoopTypeId().equals(1010L)) {
                    // As in buildChangeHisParam, the first stored type-1010 relation is the one
                    // compared. A row is emitted when the cooperating team or the enable value
                    // differs, and then it carries the caller's effectDate.
                    Optional<TeamCoopRelBO> oldOptionalTeamCoopRelBO = oldTeamCoopRelBOS.stream().filter(teamCoopRelBO -> teamCoopRelBO.getCoopTypeId().equals(1010L)).findFirst();
                    oldOptionalTeamCoopRelBO.ifPresent(oldTeamCoopRelBO -> {
                        if (!oldTeamCoopRelBO.getCoopTeamId().equals(newTeamCoopRelBO.getCoopTeamId()) || !HRStringUtils.equals(newTeamCoopRelBO.getEnable(), oldTeamCoopRelBO.getEnable())) {
                            // 不相等则表示协作组织团队字段或“是否生效”修改了，这时“本团队”人员生效和是否生效都修改为请求传入的生效日期和是否生效
                            DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_orgteamcooprel"));
                            HRDynamicObjectUtils.copy(oldTeamCoopRelBO.getOldTeamCoopRelDyn(), dynamicObject);
                            // 基础资料属性
                            dynamicObject.set("cooporgteam", newDynamicOBjectWithId("haos_adminorgteam", newTeamCoopRelBO.getCoopTeamId()));
                            // 生效日期
                            dynamicObject.set("bsed", effectDate);
                            // 是否生效属性
                            dynamicObject.set("enable", newTeamCoopRelBO.getEnable());
                            orgTeamCoopRelList.add(dynamicObject);
                        }
                    });
                }
            }
        }
        // 生成行政组织有效的入参
        return AdminOrgHisDynamicUtils.getInstance().getHisVersionParam(orgTeamCoopRelList.toArray(new DynamicObject[0]), "haos_orgteamcooprel", false);
    }

    /**
     * Builds a bare object of the given entity with only its id set. It serves as the value of a
     * base-data reference field, so the caller needs no full record. A null Long passed in fails
     * on unboxing to the long parameter.
     */
    private DynamicObject newDynamicOBjectWithId(String entityNumber, long id) {
        DynamicObject newDynObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityNumber));
        newDynObj.set("id", id);
        return newDynObj;
    }

}
