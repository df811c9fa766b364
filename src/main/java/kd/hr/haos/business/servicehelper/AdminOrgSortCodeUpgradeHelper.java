/*
 * Recomputes admin-org sort codes across all history versions and saves the results as new
 * sort-code history versions in one transaction. upgrade runs only when the haos_orgsortcode
 * metadata exists. It then loads every admin-org master version and every sort-code version and
 * groups the sort codes by org bo. Each master version becomes an AdOrgCascadeBo that carries the
 * sort-code parts whose effect range overlaps it, and MultiVersionCascadeHelper turns these into a
 * CascadeResult. The parts in that result are copied into fresh rows with new ids, new sort codes
 * and new ranges, then handed to HisModelController.
 */
package kd.hr.haos.business.servicehelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdOrgSortCodeRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.servicehelper.model.upgrade.sortcode.AdOrgCascadeBo;
import kd.hr.haos.business.servicehelper.model.upgrade.sortcode.SortCodePartBo;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.OrgMetaDataServiceHelper;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.business.util.cascade.MultiVersionCascadeHelper;
import kd.hr.haos.common.model.cascade.CascadeBo;
import kd.hr.haos.common.model.cascade.CascadeResult;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 行政组织排序码升级：按行政组织历史版本重新计算排序码，并保存为新的排序码历史版本。
 */
public class AdminOrgSortCodeUpgradeHelper {

  private final static Log LOGGER = LogFactory.getLog(AdminOrgSortCodeUpgradeHelper.class);

  /**
   * Entry point; without the metadata the whole upgrade is skipped and only the log lines are
   * written.
   */
  public void upgrade() {
    LOGGER.info("start");
    // 判断实体元数据haos_orgsortcode是否存在，存在时才执行升级
    boolean isMetaDataExist = OrgMetaDataServiceHelper.isMetaDataExist("haos_orgsortcode");
    LOGGER.info("metadata haos_orgsortcode exist:" + isMetaDataExist);
    if (isMetaDataExist) {
      Runnable task = getUpgradeTask();
      task.run();
    }
    LOGGER.info("end");
  }

  /**
   * Wraps the work in a required transaction so that all loading and saving happen in one unit;
   * the task runs synchronously on the caller's thread.
   */
  private Runnable getUpgradeTask() {
    return () -> {
      try (TXHandle txHandle = TX.required()) {
        try {
          TimeLogger timeLogger = TimeLogger.create();
          timeLogger.start();
          doUpgrade();
          timeLogger.end();
        } catch (Exception e) {
          // Any exception marks the transaction for rollback, so no partial set of sort-code
          // versions is kept, and is then rethrown to the caller.
          txHandle.markRollback();
          LOGGER.error(e);
          throw e;
        }
      }
    };
  }

  /**
   * Order matters: the cascade must be calculated before the new version rows can be built from
   * its parts, and saving comes last.
   */
  private void doUpgrade() {
    CascadeResult cascadeResult = calculate();
    HisVersionParamBo hisVersionParamBo = createHisVersionParamBo(cascadeResult);
    logSortCodeChangedAdminorg(cascadeResult.getBoVsPartCascadeBo().keySet());
    HisResponse<VersionChangeRespData> response = saveHis(hisVersionParamBo);
    logHisResponse(response);
  }

  private List<Long> findOrgBo() {
    logIndexChangedAdminorg(Collections.emptySet());
    return null;
  }

  private CascadeResult calculate() {
    List<CascadeBo> cascadeBoList = getCascadeBoList();
    return MultiVersionCascadeHelper.getCascadeResult(cascadeBoList);
  }

  /**
   * Turns every part in the cascade result into a new sort-code version by copying the stored
   * version the part's vid points to and overwriting its computed fields.
   */
  private HisVersionParamBo createHisVersionParamBo(CascadeResult cascadeResult) {
    Map<Long, List<PartBo>> boVsPartCascadeBo = cascadeResult.getBoVsPartCascadeBo();
    // Collects the distinct version ids referenced by all parts, so each stored version is loaded
    // once even when several parts share it.
    Set<Long> sortCodeVisSet = boVsPartCascadeBo.values().stream()
        .flatMap(Collection::stream)
        .map(PartBo::getVid)
        .collect(Collectors.toSet());
    DynamicObject[] sortCodeHisDatas =
        AdOrgSortCodeRepository.getInstance().loadByIds(sortCodeVisSet);
    Map<Long, DynamicObject> idVsHisSortCode = Arrays.stream(sortCodeHisDatas).collect(
        Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
    IdCreator idCreator = new IdCreator();
    Date now = new Date();
    // The creator of every new row is a bos_user object that carries only id 1.
    DynamicObject administrator = BusinessDataServiceHelper.newDynamicObject("bos_user");
    administrator.set("id", 1);
    DynamicObject[] hisDyns = boVsPartCascadeBo.values().stream()
        .flatMap(Collection::stream)
        .map(SortCodePartBo.class::cast)
        .map(sortCodePartBo -> {
          DynamicObject hisDy = idVsHisSortCode.get(sortCodePartBo.getVid());
          DynamicObject newDy = new DynamicObject(hisDy.getDynamicObjectType());
          HRDynamicObjectUtils.copy(hisDy, newDy);
          String sortCode = sortCodePartBo.getSortCode();
          newDy.set("sortcode", sortCode);
          // The index is the numeric tail after the last "!", e.g. "a!b!12" gives 12; with no "!"
          // the whole code is parsed, and a non-numeric tail throws NumberFormatException, which
          // rolls the upgrade back.
          newDy.set("index",
              Integer.valueOf(sortCode.substring(sortCode.lastIndexOf("!") + 1)));
          LocalDateRangeUtils.setEffectRange(newDy, sortCodePartBo.getEffectRange());
          // A new id replaces the copied one, so each row is saved as a new version rather than an
          // update of the old version.
          newDy.set("id", idCreator.getId());
          newDy.set("createtime", now);
          newDy.set("creator", administrator);
          return newDy;
        })
        .toArray(DynamicObject[]::new);
    return AdminOrgHisServiceHelper.getHisVersionParam(hisDyns,
        AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey(), false);
  }

  private HisResponse<VersionChangeRespData> saveHis(HisVersionParamBo hisVersionParamBo) {
    // With no rows there is nothing to save, so an empty response is returned and only its code
    // and message get logged.
    if (hisVersionParamBo.getHisDyns() == null || hisVersionParamBo.getHisDyns().length <= 0) {
      return new HisResponse<>();
    }
    return HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
  }

  /**
   * Loads master and sort-code versions with only the fields that the cascade model reads.
   */
  private List<CascadeBo> getCascadeBoList() {
    DynamicObject[] adOrgDys = AdOrgRepository.getInstance()
        .queryAllHisOriginalArrayByBo("id,boid,parentorg.id,index,bsed,bsled");
    DynamicObject[] sortCodeDys = AdOrgSortCodeRepository.getInstance()
        .queryAllHisOriginalArrayByOrgId("id,adminorg.id, bsed,bsled,index,sortcode");
    return packageCascadeBoList(Arrays.asList(adOrgDys), Arrays.asList(sortCodeDys));
  }

  /**
   * Groups master versions by boid and sort-code versions by adminorg.id, then pairs the groups by
   * the same bo value; a bo with no sort codes gets an empty list and therefore no parts.
   */
  private List<CascadeBo> packageCascadeBoList(List<DynamicObject> hisMasterDyList,
      List<DynamicObject> hisSortCodeList) {
    Map<Long, List<DynamicObject>> boVsHisMasterDyList = hisMasterDyList.stream()
        .collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
    Map<Long, List<DynamicObject>> adOrgBoVsHisSortCodeDyList = hisSortCodeList.stream()
        .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
    return boVsHisMasterDyList.entrySet().stream().map(boVsMasterDyListEntry -> {
      Long adminOrgBo = boVsMasterDyListEntry.getKey();
      List<DynamicObject> masterDyList = boVsMasterDyListEntry.getValue();
      List<DynamicObject> sortCodeList =
          adOrgBoVsHisSortCodeDyList.getOrDefault(adminOrgBo, Collections.emptyList());
      return createCascadeBo(masterDyList, sortCodeList);
    }).flatMap(Collection::stream).collect(Collectors.toList());
  }

  /**
   * Creates one cascade node per master version, with its parent bo, index and effect range taken
   * from that version.
   */
  private List<CascadeBo> createCascadeBo(List<DynamicObject> masterDyList,
      List<DynamicObject> sortCodeList) {
    return masterDyList.stream().map(masterDy -> {
      AdOrgCascadeBo adOrgCascadeBo = new AdOrgCascadeBo();
      adOrgCascadeBo.setBo(masterDy.getLong("boid"));
      LocalDateRange effectRange = LocalDateRangeUtils.getEffectRange(masterDy);
      adOrgCascadeBo.setEffectRange(effectRange);
      adOrgCascadeBo.setParentBo(masterDy.getLong("parentorg.id"));
      adOrgCascadeBo.setIndex(masterDy.getInt("index"));
      adOrgCascadeBo.setSortCodePartBoList(createCascadePartBo(effectRange, sortCodeList));
      return adOrgCascadeBo;
    }).collect(Collectors.toList());
  }

  private List<SortCodePartBo> createCascadePartBo(LocalDateRange effectRange,
      List<DynamicObject> sortCodeList) {
    // Keeps each sort-code version whose range overlaps the master version's range, so one
    // sort-code version can be attached to several adjacent master versions; each part keeps its
    // own full range, not the overlap.
    return sortCodeList.stream().filter(
        dy -> LocalDateRangeUtils.getEffectRange(dy).overlaps(effectRange))
        .map(sortCodeDy -> {
          SortCodePartBo sortCodePartBo = new SortCodePartBo();
          sortCodePartBo.setSortCode(sortCodeDy.getString("sortcode"));
          sortCodePartBo.setVid(sortCodeDy.getLong("id"));
          sortCodePartBo.setEffectRange(LocalDateRangeUtils.getEffectRange(sortCodeDy));
          return sortCodePartBo;
        })
        .collect(Collectors.toList());
  }

  private void logIndexChangedAdminorg(Set<Long> idSet) {
    LOGGER.info(String.format("index changed adminorg boids: %s", idSet));
  }

  private void logSortCodeChangedAdminorg(Set<Long> idSet) {
    LOGGER.info(String.format("sortcode changed adminorg boid: %s", idSet));
  }

  private void logHisResponse(HisResponse<VersionChangeRespData> response) {
    LOGGER.info(
        String.format("response code: %s, response error message: %s", response.getCode(),
            response.getErrorMessage()));
  }
}
