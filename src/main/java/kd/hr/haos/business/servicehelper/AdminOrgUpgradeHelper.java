/*
 * Splits and cascades administrative-org history versions in two passes. upgradeOrg looks for org
 * versions whose establishment date equals their own bsed and whose parent was established
 * strictly inside their effective range. For each one it creates an earlier parentless version
 * that ends the day before the parent's establishment date, and addParam adds matching structure,
 * org-team and org-team-structure versions for that span. doUpgrade then loads every org history
 * version, builds cascade objects per business object and lets MultiVersionCascadeHelper compute
 * split parts, which become new structure and org-team-structure versions. Both passes submit
 * through saveHis as a non-atomic batch and only log the result.
 */
package kd.hr.haos.business.servicehelper;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.repository.orgteam.OTStructRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.servicehelper.model.upgrade.AdminOrgCascadeBo;
import kd.hr.haos.business.servicehelper.model.upgrade.OTStructPartBo;
import kd.hr.haos.business.servicehelper.model.upgrade.StructPartBo;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.cascade.MultiVersionCascadeHelper;
import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class AdminOrgUpgradeHelper {
    private static final Log LOGGER = LogFactory.getLog(AdminOrgUpgradeHelper.class);
    private static final String PARENTORG_ESTABLISHMENTDATE = "parentorg.establishmentdate";
    /**
     * One timestamp taken when the helper is built and reused as createtime, and as modifytime in
     * upgradeOrg, on every row this instance creates.
     */
    private final Date now = new Date();
    /**
     * In-memory bos_user stub whose id the constructor sets to 1; it is stamped as creator and
     * modifier on every generated row.
     */
    private DynamicObject administratorDy = BusinessDataServiceHelper.newDynamicObject("bos_user");

    public AdminOrgUpgradeHelper() {
        administratorDy.set("id", 1);
    }


    /**
     * upgradeOrg saves its versions before doUpgrade starts, so the cascade pass, which queries
     * history afresh, reads the split-off versions too.
     */
    public void upgrade() {
        upgradeOrg();
        doUpgrade();
    }

    public void upgradeOrg() {
        // The compared values name the row's own columns (bsed, bsled), so the filter matches
        // versions starting on their establishment date whose parent's establishment date lies
        // strictly between bsed and bsled.
        QFilter qFilter = new QFilter("establishmentdate", "=", "bsed", true);
        qFilter.and(new QFilter(PARENTORG_ESTABLISHMENTDATE, ">", "bsed", true));
        qFilter.and(new QFilter(PARENTORG_ESTABLISHMENTDATE, "<", "bsled", true));
        qFilter.and("initdatasource", "=", "1");
        DynamicObject[] adOrgDys = AdOrgRepository.getInstance().load(qFilter);
        // Nothing matched, so nothing is built or saved.
        if (adOrgDys.length == 0) return;
        List<DynamicObject> newDyList = new ArrayList<>(adOrgDys.length);
        Map<Long, DynamicObject> map = new HashMap<>(adOrgDys.length);
        IdCreator idCreator = new IdCreator();
        for (DynamicObject adOrgDy : adOrgDys) {
            Date parentDate = HRDateTimeUtils.truncateDate(adOrgDy.getDate(PARENTORG_ESTABLISHMENTDATE));
            // Re-checks the range in memory after truncating the parent date to a day, keeping
            // only dates strictly inside the version. Example: bsed 2020-01-01, bsled 2999-12-31,
            // parent established 2020-03-15 10:00 gives a truncated 2020-03-15, so the row is
            // kept.
            if (parentDate.compareTo(adOrgDy.getDate("bsled")) < 0 && parentDate.compareTo(adOrgDy.getDate("bsed"))>0) {
                DynamicObject newDy = new DynamicObject(adOrgDy.getDynamicObjectType());
                HRDynamicObjectUtils.copy(adOrgDy, newDy);
                // Goes through the system default zone's local date, steps back one day and takes
                // start of day, so the example above ends the new version at 2020-03-14.
                newDy.set("bsled", Date.from(parentDate.toInstant().atZone(ZoneId.systemDefault())
                        .toLocalDate().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
                // The parent did not exist during this earlier span, so the new version has no
                // parent.
                newDy.set("parentorg", null);
                newDy.set("creator", administratorDy);
                newDy.set("modifier", administratorDy);
                newDy.set("createtime", now);
                newDy.set("modifytime", now);
                // A fresh id makes this a separate history row, while the copied boid keeps it
                // under the same business object.
                newDy.set("id", idCreator.getId());
                newDyList.add(newDy);
                // Keyed by boid. If two versions of one org qualify, both stay in newDyList but
                // only the last reaches addParam.
                map.put(newDy.getLong("boid"),  newDy);
            }
        }
        // The org versions go first in the batch, and the struct and team params that addParam
        // appends follow them.
        List<HisVersionParamBo> paramBoList = new ArrayList<>(4);
        HisVersionParamBo paramBo = AdminOrgHisServiceHelper.getHisVersionParam(newDyList.toArray(new DynamicObject[0]),
                AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), false);
        paramBo.setNeedProcessAttachment(false);
        paramBoList.add(paramBo);
        addParam(map, paramBoList);
        HisResponse<BatchVersionChangeRespData> response = saveHis(paramBoList);
        logHisResponse(response);
    }

    /**
     * True for a null or empty list, and whenever overlapsDy finds no version overlapping the
     * span.
     */
    private boolean noneOverlaps(Date startDate, Date endDate, List<DynamicObject> list) {
        return overlapsDy(startDate,endDate,list)==null;
    }

    /**
     * Uses strict comparisons on both ends, so spans that only touch do not overlap. A new span
     * ending 2020-03-14 and a version starting 2020-03-14 give dy.bsed < endDate as false. Returns
     * the first overlapping version or null.
     */
    private DynamicObject overlapsDy(Date startDate, Date endDate,List<DynamicObject> list) {
        if (CollectionUtils.isEmpty(list)) return null;
        Optional<DynamicObject> optional = list.stream().filter(dy ->
                startDate.compareTo(dy.getDate("bsled")) < 0 && dy.getDate("bsed").compareTo(endDate) < 0).findFirst();
        return optional.orElse(null);
    }

    /**
     * Shared stamping for the rows copied in addParam: the administrator stub as creator and
     * modifier, the helper's timestamp as createtime, and the given effective range.
     */
    private void fillAttribute(DynamicObject newDy, Date startDate, Date endDate) {
        newDy.set("createtime", now);
        newDy.set("creator", administratorDy);
        newDy.set("modifier", administratorDy);
        newDy.set("bsed", startDate);
        newDy.set("bsled", endDate);
    }

    /**
     * Loads structure, org-team and org-team-structure history for all affected boids with one
     * query each, grouped by owner. For every new org version it then builds up to three derived
     * rows, each copied from an existing version and narrowed to the new span.
     */
    private void addParam(Map<Long, DynamicObject> map, List<HisVersionParamBo> paramList) {
        Map<Long, List<DynamicObject>> hisStructMap = Arrays.stream(AdminOrgStructRepository.getInstance().loadByAdminOrg(map.keySet()))
                .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        Map<Long, List<DynamicObject>> hisTeamMap = Arrays.stream(OTQueryRepository.getInstance().loadByBoId(map.keySet()))
                .collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        Map<Long, List<DynamicObject>> hisTeamStructMap = Arrays.stream(OTStructRepository.getInstance().loadByOrgTeam(map.keySet()))
                .collect(Collectors.groupingBy(dy -> dy.getLong("orgteam.id")));
        List<DynamicObject> structList = new ArrayList<>(map.size());
        List<DynamicObject> teamList = new ArrayList<>();
        List<DynamicObject> teamStructList = new ArrayList<>();
        IdCreator idCreator = new IdCreator();
        for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
            Date startDate = entry.getValue().getDate("bsed");
            Date endDate = entry.getValue().getDate("bsled");
            List<DynamicObject> list = hisStructMap.get(entry.getKey());
            // A structure version is added only when the org already has structure history and
            // none of it covers the new span. The first version serves as the template.
            if(!CollectionUtils.isEmpty(list) && noneOverlaps(startDate, endDate, list)) {
                DynamicObject oldDy = list.get(0);
                DynamicObject newDy = new DynamicObject(oldDy.getDynamicObjectType());
                HRDynamicObjectUtils.copy(oldDy, newDy);
                fillAttribute(newDy, startDate, endDate);
                newDy.set("structlongnumber", entry.getValue().getString("structnumber"));
                // The split-off span has no parent org, so the structure is a root: level 1, with
                // a long number equal to the org's own structnumber.
                newDy.set("level", 1);
                newDy.set("parentorg", null);
                newDy.set("id", idCreator.getId());
                structList.add(newDy);
            }
            // Team query history follows the opposite rule: the first version that overlaps the
            // new span is copied, and nothing is made when none overlaps.
            list = hisTeamMap.get(entry.getKey());
            DynamicObject oldDy = overlapsDy(startDate, endDate, list);
            if(oldDy!=null) {
                DynamicObject newDy = new DynamicObject(oldDy.getDynamicObjectType());
                HRDynamicObjectUtils.copy(oldDy, newDy);
                fillAttribute(newDy, startDate, endDate);
                newDy.set("parent", null);
                // Reuses the new org version's id instead of generating one, so this team row and
                // the org history row share an id.
                newDy.set("id", entry.getValue().getLong("id"));
                teamList.add(newDy);
            }
            list = hisTeamStructMap.get(entry.getKey());
            // Same rule as the structure copy: history must exist and none may overlap. Like the
            // team row, it links to the new org version through orgteamhisid.
            if(!CollectionUtils.isEmpty(list) && noneOverlaps(startDate, endDate, list)) {
                oldDy = list.get(0);
                DynamicObject newDy = new DynamicObject(oldDy.getDynamicObjectType());
                HRDynamicObjectUtils.copy(oldDy, newDy);
                fillAttribute(newDy, startDate, endDate);
                newDy.set("parentorgteam", null);
                newDy.set("orgteamhisid", entry.getValue().getLong("id"));
                newDy.set("structlongnumber", entry.getValue().getString("structnumber"));
                newDy.set("level", 1);
                newDy.set("id", idCreator.getId());
                teamStructList.add(newDy);
            }
        }
        // Each kind is added to the batch only when at least one row was built, so the batch holds
        // from one to four params.
        if (!CollectionUtils.isEmpty(structList)) {
            HisVersionParamBo paramBo = AdminOrgHisServiceHelper.getHisVersionParam(
                    structList.toArray(new DynamicObject[0]), AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), false);
            paramBo.setNeedProcessAttachment(false);
            paramList.add(paramBo);
        }
        if (!CollectionUtils.isEmpty(teamList)) {
            HisVersionParamBo paramBo = AdminOrgHisServiceHelper.getHisVersionParam(
                    teamList.toArray(new DynamicObject[0]), "haos_orgteamquery", false);
            paramBo.setNeedProcessAttachment(false);
            paramList.add(paramBo);
        }
        if (!CollectionUtils.isEmpty(teamStructList)) {
            HisVersionParamBo paramBo = AdminOrgHisServiceHelper.getHisVersionParam(
                    teamStructList.toArray(new DynamicObject[0]), "haos_adminorgstructure", false);
            paramBo.setNeedProcessAttachment(false);
            paramList.add(paramBo);
        }
    }

    /**
     * Order: compute the cascade, turn its parts into version params, log the affected boids, then
     * save and log the response.
     */
    private void doUpgrade() {
        CascadeResult cascadeResult = calculate();
        List<HisVersionParamBo> hisBoList = createHisVersionParamBo(cascadeResult);
        changedAdminOrg(cascadeResult.getBoVsPartCascadeBo().keySet());
        HisResponse<BatchVersionChangeRespData> response = saveHis(hisBoList);
        logHisResponse(response);
    }


    private CascadeResult calculate() {
        List<CascadeBo> cascadeBoList = packageCascadeBoList();
        return MultiVersionCascadeHelper.getCascadeResult(cascadeBoList);
    }

    /**
     * Loads every referenced structure version by its vid in one query, copies it, and overrides
     * parent, long number, level and effective range from the cascade part. Each copy gets a new
     * id, so the loaded versions themselves are not changed. Returns null for a null or empty
     * list.
     */
    private HisVersionParamBo createStructParamBo(List<PartBo> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        Set<Long> structVisSet = list.stream().map(PartBo::getVid).collect(Collectors.toSet());
        DynamicObject[] structHisDatas = AdminOrgStructRepository.getInstance().loadByIds(structVisSet);
        Map<Long, DynamicObject> idVsHisStruct = Arrays.stream(structHisDatas)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        IdCreator idCreator = new IdCreator();
        HRBaseServiceHelper orgHelp = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject[] hisDyns = list.stream().map(partBo -> (StructPartBo) partBo)
                .map(structPartBo -> {
                    DynamicObject hisDy = idVsHisStruct.get(structPartBo.getVid());
                    DynamicObject newDy = new DynamicObject(hisDy.getDynamicObjectType());
                    HRDynamicObjectUtils.copy(hisDy, newDy);

                    // The parent is an empty admin-org object with only its id set, used as a
                    // reference to the parent business object.
                    DynamicObject parentDy = orgHelp.generateEmptyDynamicObject();
                    parentDy.set("id", structPartBo.getParentBoId());
                    newDy.set("parentorg", parentDy);

                    String structLongNumber = structPartBo.getStructLongNumber();
                    newDy.set("structlongnumber", structLongNumber);
                    // The level is the number of "!"-separated segments, so a long number "A!B!C"
                    // gives level 3.
                    newDy.set("level", structLongNumber.split("!").length);

                    LocalDateRangeUtils.setEffectRange(newDy, structPartBo.getEffectRange());
                    // 重新设置id
                    newDy.set("id", idCreator.getId());
                    newDy.set("createtime", now);
                    newDy.set("modifier", administratorDy);
                    newDy.set("creator", administratorDy);
                    return newDy;
                }).toArray(DynamicObject[]::new);
        return AdminOrgHisServiceHelper.getHisVersionParam(hisDyns, AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(), false);
    }

    /**
     * Org-team counterpart of createStructParamBo. It loads the referenced versions by vid, copies
     * them, and overrides long number, range and parent (an id-only haos_adminorgteam object)
     * before assigning new ids. Unlike the admin structure copy it sets no level.
     */
    private HisVersionParamBo createOtStructParamBo(List<PartBo> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        Set<Long> otVisSet = list.stream().map(PartBo::getVid).collect(Collectors.toSet());
        Map<Long, DynamicObject> idVsHisStruct = Arrays.stream(OTStructRepository.getInstance().loadByIds(otVisSet))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        IdCreator idCreator = new IdCreator();
        HRBaseServiceHelper orgTeamHelp = new HRBaseServiceHelper("haos_adminorgteam");
        DynamicObject[] hisDyns = list.stream().map(partBo -> ((OTStructPartBo) partBo))
                .map(otStructPartBo -> {
                    DynamicObject hisDy = idVsHisStruct.get(otStructPartBo.getVid());
                    DynamicObject newDy = new DynamicObject(hisDy.getDynamicObjectType());
                    HRDynamicObjectUtils.copy(hisDy, newDy);

                    String structLongNumber = otStructPartBo.getStructLongNumber();
                    newDy.set("structlongnumber", structLongNumber);

                    LocalDateRangeUtils.setEffectRange(newDy, otStructPartBo.getEffectRange());

                    DynamicObject parentDy = orgTeamHelp.generateEmptyDynamicObject();
                    parentDy.set("id", otStructPartBo.getParentBoId());
                    newDy.set("parentorgteam", parentDy);

                    // 重新设置id
                    newDy.set("id", idCreator.getId());
                    newDy.set("createtime", now);
                    newDy.set("modifier", administratorDy);
                    newDy.set("creator", administratorDy);
                    return newDy;
                }).toArray(DynamicObject[]::new);
        return AdminOrgHisServiceHelper.getHisVersionParam(hisDyns, "haos_adminorgstructure", false);
    }

    /**
     * Flattens the parts of all business objects and groups them by runtime class, so a batch is
     * built per part type. A type with no parts yields null from the map, the builder returns null
     * and that entry is skipped.
     */
    private List<HisVersionParamBo> createHisVersionParamBo(CascadeResult cascadeResult) {
        Map<Class<? extends PartBo>, List<PartBo>> map = (Map) cascadeResult.getBoVsPartCascadeBo()
                .values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(Object::getClass));
        List<HisVersionParamBo> list = new ArrayList<>(3);
        HisVersionParamBo paramBo = createStructParamBo(map.get(StructPartBo.class));
        if (paramBo != null) {
            paramBo.setNeedProcessAttachment(false);
            list.add(paramBo);
        }
        paramBo = createOtStructParamBo(map.get(OTStructPartBo.class));
        if (paramBo != null) {
            paramBo.setNeedProcessAttachment(false);
            list.add(paramBo);
        }
        return list;
    }

    /**
     * An empty list returns an empty response without calling the controller. Otherwise all params
     * go in one non-atomic batch call.
     */
    private HisResponse<BatchVersionChangeRespData> saveHis(List<HisVersionParamBo> hisBoList) {
        if (CollectionUtils.isEmpty(hisBoList)) {
            return new HisResponse<>();
        }
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        hisVersionParamListBo.setAtomicTrans(false);
        hisVersionParamListBo.setListHisVersionParamBo(hisBoList);
        return HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    /**
     * Loads every org history version with only the columns the cascade needs, groups them by
     * boid, then fetches both structure histories for those boids. Org-team structures are grouped
     * by orgteam.id but looked up by the admin org boid, so they match only when those ids are
     * equal.
     */
    private List<CascadeBo> packageCascadeBoList() {
        DynamicObject[] adOrgDys = AdOrgRepository.getInstance().queryAllHisOriginalArrayByBo("id,boid,parentorg.id,structnumber,bsed,bsled");
        Map<Long, List<DynamicObject>> boVsHisMasterDyMap =
                Arrays.stream(adOrgDys).collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        Map<Long, List<DynamicObject>> adOrgBoVsHisStructDyMap = AdminOrgStructRepository.getInstance()
                .queryHisColByBoId("id,adminorg.id,bsed,bsled,structlongnumber", boVsHisMasterDyMap.keySet()).stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        Map<Long, List<DynamicObject>> adOrgBoVsHisOtStructMap = OTStructRepository.getInstance()
                .queryHisColByBoId("id,orgteam.id,bsed,bsled,structlongnumber", boVsHisMasterDyMap.keySet()).stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("orgteam.id")));
        return boVsHisMasterDyMap.entrySet().stream().map(boVsMasterDyListEntry -> {
                    Long adminOrgBo = boVsMasterDyListEntry.getKey();
                    List<DynamicObject> masterDyList = boVsMasterDyListEntry.getValue();
                    List<DynamicObject> structList = adOrgBoVsHisStructDyMap.getOrDefault(adminOrgBo, Collections.emptyList());
                    return createCascadeBo(masterDyList, structList, adOrgBoVsHisOtStructMap.getOrDefault(adminOrgBo, Collections.emptyList()));
                }).flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Builds one cascade object per org history version, carrying its boid, effective range,
     * parent boid and structnumber. The version then gets every structure and org-team-structure
     * version whose range overlaps its own.
     */
    private List<CascadeBo> createCascadeBo(List<DynamicObject> masterDyList,
                                            List<DynamicObject> structList,
                                            List<DynamicObject> otStructList) {
        return masterDyList.stream()
                .map(masterDy -> {
                    AdminOrgCascadeBo adOrgCascadeBo = new AdminOrgCascadeBo();
                    adOrgCascadeBo.setBo(masterDy.getLong("boid"));
                    LocalDateRange effectRange = LocalDateRangeUtils.getEffectRange(masterDy);
                    adOrgCascadeBo.setEffectRange(effectRange);
                    adOrgCascadeBo.setParentBo(masterDy.getLong("parentorg.id"));
                    adOrgCascadeBo.setParam("structnumber", masterDy.getString("structnumber"));
                    // 行政组织行政架构
                    buildStructPartBo(adOrgCascadeBo, structList);
                    // 行政组织关联组织
                    buildOtStructPartBo(adOrgCascadeBo, otStructList);
                    return adOrgCascadeBo;
                })
                .collect(Collectors.toList());
    }

    /**
     * Each part keeps the structure version's own effective range, not clipped to the org version,
     * and takes the parent from the org version. Its vid is the structure version id, which
     * createOtStructParamBo later uses to load the template.
     */
    private void buildOtStructPartBo(AdminOrgCascadeBo adOrgCascadeBo, List<DynamicObject> otStructList) {
        LocalDateRange effectRange = adOrgCascadeBo.getEffectRange();
        otStructList.stream()
                .filter(dy -> LocalDateRangeUtils.getEffectRange(dy).overlaps(effectRange))
                .forEach(structDy -> {
                    OTStructPartBo structPartBo = new OTStructPartBo();
                    structPartBo.setParentBoId(adOrgCascadeBo.getParentBo());
                    structPartBo.setStructLongNumber(structDy.getString("structlongnumber"));
                    structPartBo.setVid(structDy.getLong("id"));
                    structPartBo.setEffectRange(LocalDateRangeUtils.getEffectRange(structDy));
                    adOrgCascadeBo.addOtStructPartBo(structPartBo);
                });
    }

    /**
     * Same as buildOtStructPartBo but for admin structure versions, whose vids createStructParamBo
     * loads. A structure version overlapping several org versions yields a part for each.
     */
    private void buildStructPartBo(AdminOrgCascadeBo adOrgCascadeBo, List<DynamicObject> structList) {
        LocalDateRange effectRange = adOrgCascadeBo.getEffectRange();
        structList.stream()
                .filter(dy -> LocalDateRangeUtils.getEffectRange(dy).overlaps(effectRange))
                .forEach(structDy -> {
                    StructPartBo structPartBo = new StructPartBo();
                    structPartBo.setParentBoId(adOrgCascadeBo.getParentBo());
                    structPartBo.setStructLongNumber(structDy.getString("structlongnumber"));
                    structPartBo.setVid(structDy.getLong("id"));
                    structPartBo.setEffectRange(LocalDateRangeUtils.getEffectRange(structDy));
                    adOrgCascadeBo.addStructPartBo(structPartBo);
                });
    }

    /**
     * Only logs the boids that produced cascade parts; it changes no data.
     */
    private void changedAdminOrg(Set<Long> idSet) {
        LOGGER.info(String.format("changed adminorg boid: %s", idSet));
    }

    /**
     * Failures are only logged; nothing is thrown and nothing is retried.
     */
    private void logHisResponse(HisResponse<BatchVersionChangeRespData> response) {
        LOGGER.info(String.format("response code: %s, response error message: %s", response.getCode(),
                response.getErrorMessage()));
    }

}
