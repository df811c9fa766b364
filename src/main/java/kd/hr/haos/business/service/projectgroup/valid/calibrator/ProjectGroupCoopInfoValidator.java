/*
 * Validates the collaboration-relation entries of a project team. Duplicate relation types are
 * checked first, and when any duplicate is found the other checks are skipped. For save-type
 * operations, checkCoopRelFirstBSed then checks dates. It passes the entries, the form and the
 * team's stored relations to ProjectGroupServiceHelper.addCoopRelErrInfo, which sorts offending
 * entries into new, changed and deleted lists, and a message is built for each. Finally,
 * checkOrgTeamStatus loads every referenced collaboration organisation and reports those that are
 * disabled. All messages go into one shared list of failing CalibratorBeans.
 */
package kd.hr.haos.business.service.projectgroup.valid.calibrator;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidService;
import kd.hr.haos.business.servicehelper.ProjectGroupServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 变更协作信息  1、协作关系不能重复 2、生效日期应晚于协作组织的最早生效日期 3、协作组织停用时，无法保存
 */
public class ProjectGroupCoopInfoValidator implements ProjectGroupValidService {

    /**
     * Resource project name used by ResManager for each message key in this class.
     */
    private static final String SYSTEM_TYPE = "hrmp-haos-business";

    @Override
    public List<CalibratorBean> valid(ProjectGroupValidContext context) {
        DynamicObject targetObject = context.getTargetObject();
        DynamicObjectCollection coopInfoList = targetObject.getDynamicObjectCollection("entryentity");
        List<CalibratorBean> result = Lists.newArrayListWithExpectedSize(16);
        // 校验协作关系是否重复
        checkCoopRelType(coopInfoList, result);
        // Duplicate relation types make the later date and status checks meaningless, so the
        // method returns only the duplicate messages.
        if (!CollectionUtils.isEmpty(result)) {
            return result;
        }
        // 保存类操作时校验协作关系的生效日期
        String changeType = context.getChangeType();
        // Date checks run only for the three save operations. Other change types go straight to
        // the status check.
        if ("donothing_save_rel".equals(changeType)
          || "donothing_save".equals(changeType)
          || "donothing_saveandnew".equals(changeType)) {
          checkCoopRelFirstBSed(context, coopInfoList, result);
        }
        // 校验协作组织的启用状态
        checkOrgTeamStatus(coopInfoList, result);
        return result;
    }

    /**
     * 检查项目团队协作关系是否重复
     *
     * @param coopInfoList  项目团队协作信息分录
     * @param result        校验结果集合
     */
    private void checkCoopRelType(DynamicObjectCollection coopInfoList, List<CalibratorBean> result) {
      // An empty or missing entry list cannot contain duplicates.
      if (CollectionUtils.isEmpty(coopInfoList)) {
        return;
      }
      // 判断协作关系是否有重复
      Map<Long, List<DynamicObject>> coopTypeIdMap = coopInfoList.stream().collect(Collectors.groupingBy(coopInfo -> coopInfo.getLong("coopreltype.id")));
      coopTypeIdMap.forEach((changeTypeId, coopInfos) -> {
        // One message is added per duplicated type, not per extra row, and it is named after the
        // first row of that group. Three rows of type 5 still give a single message.
        if (coopInfos.size() > 1) {
          String message = String.format(Locale.ROOT,
              ResManager.loadKDString("“%s”协作关系重复，请修改。", "ProjectGroupCoopInfoValidator_1",
                  SYSTEM_TYPE), coopInfos.get(0).getString("coopreltype.name"));
          result.add(new CalibratorBean(message, false));
        }
      });
    }

    /**
     * 检查项目团队协作关系中生效日期是否小于协作组织的首次生效日期
     *
     * @param context            校验器上下文
     * @param coopInfoList       项目团队协作信息分录
     * @param result             校验结果集合
     */
    private void checkCoopRelFirstBSed(ProjectGroupValidContext context, DynamicObjectCollection coopInfoList, List<CalibratorBean> result) {
        // The three lists and the map are filled by addCoopRelErrInfo. The messages built below
        // come only from what that helper puts into them.
        DynamicObject targetObject = context.getTargetObject();
        // 新增异常集合
        List<DynamicObject> proTeamNewErrList = new ArrayList<>(16);
        // 修改异常集合
        List<DynamicObject> proTeamChgSaveErrList = new ArrayList<>(16);
        // 删除异常集合
        List<DynamicObject> proTeamDelErrList = new ArrayList<>(16);
        // 协作关系的当前生效日期
        Map<Long, Date> coopRelChgLastDateMap = new HashMap<>(16);
        // 项目团队的成立日期
        Date establishmentDate = ProjectGroupServiceHelper.formatDateYYYYMMDD(targetObject.getDate("establishmentdate"));
        // 项目团队的生效日期
        Date coopTeamStartDate = ProjectGroupServiceHelper.formatDateYYYYMMDD(targetObject.getDate("bsed"));
        long proTeamId = targetObject.getLong("id");
        Map<Long, DynamicObject> coopRelDynMap = new HashMap<>(16);
        // An id of 0 means the team has not been saved yet, so no stored relations are loaded and
        // the map stays empty.
        if (proTeamId != 0L) {
            // 根据项目团队id，获取所有的历史有效协作关系信息集合
            coopRelDynMap = ProjectGroupServiceHelper.getCoopRelDynMap(proTeamId);
        }

        // 存在新增的协作关系时，生效日期不能早于成立日期
        Optional<DynamicObject> addNewCoop = coopInfoList.stream()
          .filter(dyn -> 0L == dyn.getLong("id"))
          .findAny();
        // This uses the team's own bsed, not the startdate checked by the common validator. The
        // check applies only when at least one new row exists, and it produces at most one message
        // however many new rows there are.
        if (addNewCoop.isPresent() && coopTeamStartDate.before(establishmentDate)) {
          String message = String.format(Locale.ROOT,
                  ResManager.loadKDString("%1$s：生效日期应晚于或等于项目团队的成立日期“%2$s”，请修改。"
                          , "ProjectGroupCoopInfoValidator_2", SYSTEM_TYPE), targetObject.getString("number"),
                  DateUtils.formatDate(establishmentDate, "yyyy-MM-dd"));
          result.add(new CalibratorBean(message, false));
        }
        // 历史有效协作关系和分录都为空时
        // 跳过，不走下面的校验直接返回
        if (ObjectUtils.isEmpty(coopRelDynMap) && ObjectUtils.isEmpty(coopInfoList)) {
            return;
        }
        ProjectGroupServiceHelper.addCoopRelErrInfo(coopInfoList, targetObject, proTeamNewErrList, proTeamChgSaveErrList,
            coopRelChgLastDateMap, proTeamDelErrList, coopRelDynMap);

        // 生效日期应晚于或等于协作组织“？”的最早生效日期“yyyy-MM-dd“，请修改。
        proTeamNewErrList.stream().forEach(coopInfo -> {
            // 协作组织的最早生效日期
            Date orgTeamFirstBSed = coopInfo.getDate("cooporgteam.firstbsed");
            String message1 = String
                    .format(
                            Locale.ROOT,
                            ResManager.loadKDString("%1$s：生效日期应晚于或等于协作组织“%2$s”的最早生效日期“%3$s”，请修改。",
                                    "ProjectGroupCoopInfoValidator_3", SYSTEM_TYPE),
                            targetObject.getString("number"),
                            coopInfo.getString("cooporgteam.name"),
                            DateUtils.formatDate(orgTeamFirstBSed, "yyyy-MM-dd"));
            result.add(new CalibratorBean(message1, false));
        });


        // 生效日期应晚于或等于当前生效日期“yyyy-MM-dd“，请修改。
        proTeamChgSaveErrList.stream().forEach(coopInfo -> {
            // The current effective date shown for a changed entry is looked up by the entry's id
            // in the map the helper filled.
            Date lastDate = coopRelChgLastDateMap.get(coopInfo.getLong("id"));
            String message1 = String
                    .format(
                            Locale.ROOT,
                            ResManager.loadKDString("%1$s：生效日期应晚于或等于当前生效日期“%2$s”，请修改。",
                                    "ProjectGroupCoopInfoValidator_4", SYSTEM_TYPE),
                            targetObject.getString("number"),
                            DateUtils.formatDate(lastDate, "yyyy-MM-dd"));
            result.add(new CalibratorBean(message1, false));
        });

        // Deleted relations are reported with their own stored bsed as the date the team's
        // effective date must not precede.
        proTeamDelErrList.forEach(coopInfo -> {
          Date orgTeamFirstBSed = coopInfo.getDate("bsed");
          String message1 = String
              .format(
                  Locale.ROOT,
                  ResManager.loadKDString("%1$s：生效日期应晚于或等于当前生效日期“%2$s”，请修改。",
                      "ProjectGroupCoopInfoValidator_4", SYSTEM_TYPE),
                  targetObject.getString("number"),
                  DateUtils.formatDate(orgTeamFirstBSed, "yyyy-MM-dd"));
          result.add(new CalibratorBean(message1, false));
        });
    }

    /**
     * 检查项目团队协作关系中的协作组织是否被停用
     *
     * @param coopInfoList   项目团队协作信息分录
     * @param result         校验结果集合
     */
    private void checkOrgTeamStatus(DynamicObjectCollection coopInfoList, List<CalibratorBean> result) {
        // The ids are collected into a set, so repeated organisations are queried once.
        Set<Long> orgTeamIdSet = coopInfoList.stream()
                .map(coopInfo -> coopInfo.getLong("cooporgteam.id"))
                .collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", orgTeamIdSet);

        HRBaseServiceHelper orgTeamServiceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        // The query reads only id, name and enable, which are all that the loop below needs.
        DynamicObject[] orgTeamArray = orgTeamServiceHelper.queryOriginalArray("id, name, enable", new QFilter[]{idFilter});
        // The merge function keeps the first row if an id were to appear twice, so toMap does not
        // throw on duplicate keys.
        Map<Long, DynamicObject> orgTeamMap = Arrays.stream(orgTeamArray).
                collect(Collectors.toMap(orgTeam -> orgTeam.getLong("id"), orgTeam -> orgTeam, (object1, object2) -> object1));

        for (DynamicObject coopInfo : coopInfoList) {
            long orgTeamId = coopInfo.getLong("cooporgteam.id");
            DynamicObject orgTeamInfo = orgTeamMap.get(orgTeamId);
            // An organisation not returned by the query is skipped and produces no message.
            if (orgTeamInfo == null) {
                continue;
            }
            String enable = orgTeamInfo.getString("enable");
            // Only an enable value of "0" is reported. Any other value passes.
            if ("0".equals(enable)) {
                String message = String.format(Locale.ROOT,
                        ResManager.loadKDString("“%1$s”对应的协作组织“%2$s”已禁用，请修改。",
                                "ProjectGroupCoopInfoValidator_5", SYSTEM_TYPE),
                        coopInfo.getString("coopreltype.name"), orgTeamInfo.getString("name"));
                result.add(new CalibratorBean(message, false));
            }
        }
    }
}
