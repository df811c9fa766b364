/*
 * Turns changed administrative-organization rows into organization change message objects and
 * publishes them. In the plain path, handleChangeMsg builds one message per row through
 * assembleMsgList, assembleMsgProp and setMsgCommonProp, saves them, reloads them by id and hands
 * them to a PublishTask on the static threadPool. The merge/split path,
 * assembleMsgListForMergeAndSplit, groups rows per change type and per merged or split
 * organization and fills titles, tags, action ids and merge/split parameters; it returns the list
 * without saving it. Every PublishTask built here receives the same lock and groupNumber given to
 * the constructor.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.servicehelper.OrgChangeMsgServiceHelper;
import kd.hr.haos.business.task.PublishTask;
import kd.hr.haos.business.util.SynOrgChangeToOtherDomainUtil;
import kd.hr.haos.common.constants.PublishConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ChangeMsgServiceImpl implements ChangeMsgService {

    /**
     * A single static pool shared by every instance. Tasks submitted from handleChangeMsg run on
     * it, so the caller returns without waiting for publishing to finish.
     */
    public static ThreadPool threadPool = ThreadPools.newCachedThreadPool("HAOSChangeMsgServiceThreadpool", 1, 4);
    /**
     * Passed unchanged into each PublishTask created by handleChangeMsg. It stays null when the
     * no-argument constructor is used.
     */
    private Lock lock;
    // 发送类型，是合并拆分还是组织版本变化
    private String groupNumber;

    /**
     * Both values are stored only to be forwarded to PublishTask. Nothing in this class reads them
     * for anything else.
     */
    public ChangeMsgServiceImpl(Lock lock, String groupNumber) {
        this.groupNumber = groupNumber;
        this.lock = lock;
    }

    /**
     * Leaves lock and groupNumber null. retrySendMsgs does not need them, but handleChangeMsg
     * would then pass nulls to PublishTask.
     */
    public ChangeMsgServiceImpl() {
    }

    /**
     * 处理组织变动，保存到组织消息单中，并发送
     *
     * @param orgList
     * @param sceneSubMap 变动场景子场景，key为org.id
     * @param operateKey  操作标识
     */
    @Override
    public void handleChangeMsg(List<DynamicObject> orgList, Map<Long, List<Long>> sceneSubMap, String operateKey) {
        // assembleMsgList returns null for a null or empty orgList. It can also return an empty
        // list when every row is skipped, which is why both cases are checked before saving.
        List<DynamicObject> msgList = assembleMsgList(orgList, sceneSubMap, operateKey);
        if (msgList != null && !CollectionUtils.isEmpty(msgList)) {
            // 保存到组织消息单中
            OrgChangeMsgServiceHelper.saveBatch(msgList);
            // 发送消息
            List<Long> ids = msgList.stream().map(msg -> msg.getLong("id")).collect(Collectors.toList());
            // The messages are read back by the ids that setMsgCommonProp left on them after
            // saveBatch. The reloaded objects, not the in-memory ones, are handed to the
            // publisher.
            DynamicObject[] msgs = OrgChangeMsgServiceHelper.queryRetryMsgsById(ids);
            // The save above happens on the caller's thread, but publishing runs later on a pool
            // thread. The organization sync after this block does not wait for it.
            threadPool.execute(new PublishTask(Arrays.asList(msgs), lock, groupNumber));
        }

        // 同步公共字段结构中的组织
        SynOrgChangeToOtherDomainUtil.synOrgChange(orgList);
    }

    @Override
    public void retrySendMsgs(DynamicObject[] msgs) {
        // Publishes on the caller's thread with a task built by its no-argument constructor. The
        // null passed below is in the lock position used by the other constructor.
        PublishTask publishTask = new PublishTask();

        publishTask.publish(Arrays.asList(msgs), null, true, false);
    }

    /**
     * Returns null for a null or empty orgList; otherwise returns a list that may be shorter than
     * orgList. Each message gets its properties from assembleMsgProp, then its number, send state
     * and time from setMsgCommonProp.
     */
    private List<DynamicObject> assembleMsgList(List<DynamicObject> orgList, Map<Long, List<Long>> sceneSubMap, String operateKey) {
        if (CollectionUtils.isEmpty(orgList)) {
            return null;
        }
        List<DynamicObject> msgList = Lists.newArrayListWithExpectedSize(orgList.size());
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("haos_changemsg");
        // One id is reserved for every input row, even rows skipped below. index advances only for
        // kept rows, so ids are used in order and trailing ones may go unused. With three rows
        // where the second is a self change, the messages get msgNumbers[0] and msgNumbers[1], and
        // msgNumbers[2] is never used.
        long[] msgNumbers = DB.genGlobalLongIds(orgList.size());
        int index = 0;
        // One timestamp is shared by every message in the batch, so they all carry the same
        // changetime.
        Date now = new Date();
        for (DynamicObject org : orgList) {
            // 如果是公司本身的变更类型不发
            if (HRStringUtils.equals(org.getString("companychangetype"), AdminOrgConstants.CompanyChangeType.SELF_CHANGE.code())) {
                // A row whose companychangetype equals the SELF_CHANGE code produces no message
                // and consumes no number.
                continue;
            }
            DynamicObject msg = new DynamicObject(dataEntityType);
            // Sub-scenes are looked up by the row's own id, not its boid. A null sceneSubMap or a
            // missing key passes null to assembleMsgProp.
            assembleMsgProp(msg, org, sceneSubMap == null ? null : sceneSubMap.get(org.getLong("id")), operateKey);
            setMsgCommonProp(msg, msgNumbers[index], now);
            msgList.add(msg);
            index++;
        }
        return msgList;
    }

    /**
     * 根据组织变动信息，装配组织消息
     *
     * @param org
     * @param sceneSub
     * @param operateKey
     */
    protected void assembleMsgProp(DynamicObject msg, DynamicObject org, List<Long> sceneSub, String operateKey) {
        // Common properties are written first, then setMsgParam runs. The map that setMsgParam
        // returns is discarded in this path.
        CommonOrgMsgService.setMsgCommonProperty(msg, org, operateKey);
        setMsgParam(msg, org, sceneSub, operateKey);

    }

    /**
     * 获取组织消息参数
     *
     * @param msg
     * @param org
     * @param sceneSub
     * @param operateKey
     * @return
     */
    public Map<String, Object> setMsgParam(DynamicObject msg, DynamicObject org,
                                           List<Long> sceneSub, String operateKey) {

        // The flag passed on is true only when operateKey is exactly "C". Any other key, including
        // null, gives false.
        return CommonOrgMsgService.setParams(msg, org, sceneSub, HRStringUtils.equals(operateKey, "C"));
    }

    /**
     * 组装合并拆分以及重要变动组织消息列表
     *
     * @param orgList
     * @param sceneSubMap
     * @param isMerge
     * @return
     */
    public List<DynamicObject> assembleMsgListForMergeAndSplit(List<DynamicObject> orgList,
                                                               Map<Long, List<Long>> sceneSubMap,
                                                               boolean isMerge,
                                                               String operateKey,
                                                               Map<Long, DynamicObject> allBoIdMap,
                                                               Map<Long, DynamicObject> allAddBoIdMap) {
        // Builds messages but neither saves nor publishes them; a null or empty orgList returns
        // null. allBoIdMap is keyed by boid, and a hit is treated as the organization already
        // having a version. allAddBoIdMap decides whether the parent walk in getMsgAndFill is
        // used.
        if (CollectionUtils.isEmpty(orgList)) {
            return null;
        }
        List<DynamicObject> msgList = Lists.newArrayListWithExpectedSize(orgList.size());
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("haos_changemsg");
        // One id is reserved per input row across all groups. The boid de-duplication can only
        // make fewer messages than rows, never more, so index stays within this array.
        long[] msgNumbers = DB.genGlobalLongIds(orgList.size());
        int index = 0;
        Date now = new Date();
        // Tracks the boids already given a message inside one group, so a boid appearing on
        // several rows of that group yields one message. It is cleared after each group, so the
        // same boid in another group gets its own message.
        Set<Long> boIdSet = new HashSet<>(); // 同一个版本在合并前-合并后/拆分前-拆分后有多个对象不同的场景和子场景， 发送组织变化消息只要一条消息

        // 按照合并组织/拆分组织分组
        Map<String, List<DynamicObject>> groupByAfterMerge = orgList.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("changetype.id") + "_" + dy.getLong(isMerge ? "aftermergeorgid" : "beforesplitorgid")));
        // Each group key is the change type id, an underscore, and the aftermergeorgid (merge) or
        // beforesplitorgid (split). For example, change type 5 with aftermergeorgid 88 gives
        // "5_88".
        for (Map.Entry<String, List<DynamicObject>> entry : groupByAfterMerge.entrySet()) {
            // The two lists below split the group by whether beforemergeorgid (merge) or
            // aftersplitorgid (split) is non-zero. Despite their names they hold rows, not ids:
            // non-zero rows are the many-side organizations, and zero rows are the single
            // organization merged into or split from.
            List<DynamicObject> value = entry.getValue();
            // 把数据拆分成合并组织/拆分组织
            List<DynamicObject> beforeMergeOrgId = value.stream()
                    .filter(dy -> dy.getLong(isMerge ? "beforemergeorgid" : "aftersplitorgid") != 0)
                    .collect(Collectors.toList());
            // Only the first of these rows is read below (getAfterInfo and afterName). A group
            // whose rows all have a non-zero value on that field is skipped entirely by the size
            // check that follows.
            List<DynamicObject> afterMergeOrgId = value.stream()
                    .filter(dy -> dy.getLong(isMerge ? "beforemergeorgid" : "aftersplitorgid") == 0)
                    .collect(Collectors.toList());
            // 根据boId过滤出合并前/拆分后包含的组织
            List<Long> beforeIds = beforeMergeOrgId.stream().map(dyn -> dyn.getLong("adminorg.boid")).collect(Collectors.toList());
            // 根据boId过滤出合并后/拆分前包含的组织
            List<Long> afterOrgIds = afterMergeOrgId.stream().map(dyn -> dyn.getLong("adminorg.boid")).collect(Collectors.toList());


            // 组装组织信息
            if (beforeMergeOrgId.size() > 0) {
                // 合并后只有一个组织，拆分前可能有多个组织
                MergeSplitMsgInfo afterInfo = getAfterInfo(allBoIdMap, afterMergeOrgId);
                // Holds one entry per many-side row, in the order the rows appear in the group.
                List<MergeSplitMsgInfo> beforeInfo = new ArrayList<>(beforeMergeOrgId.size());
                for (DynamicObject dynamicObject : beforeMergeOrgId) {
                    beforeInfo.add(getBeforeInfo(allBoIdMap, dynamicObject));
                }

                StringBuilder afterName = new StringBuilder();
                String beforeName;
                // Wraps the single-side organization's name in 【】. It prefers the name from
                // allBoIdMap and falls back to the row's adminorg.name when the boid is not there.
                afterName.append("【").append(allBoIdMap.containsKey(afterMergeOrgId.get(0).getLong("adminorg.boid")) ? allBoIdMap.get(afterMergeOrgId.get(0).getLong("adminorg.boid")).getString("name") : afterMergeOrgId.get(0).getString("adminorg.name")).append("】");


                // Produces names like "【A】、【B】" in row order, using the same fallback rule as
                // afterName.
                beforeName = getBeforeName(beforeMergeOrgId, allBoIdMap);

                // Every message built for this group carries this same batchno in its params.
                String batchNumber = getBatchNo();

                // Rows on both sides of the group get messages. Only the first row seen for each
                // boid is used.
                for (DynamicObject dyn : value) {
                    if (!boIdSet.add(dyn.getLong("adminorg.boid"))) {
                        continue;
                    }

                    DynamicObject msg = getMsgAndFill(operateKey, dataEntityType, dyn, allBoIdMap, allAddBoIdMap);
                    // 兼容合并拆分组织消息处理
                    Map<String, Object> params = setMsgParam(msg, dyn, getSubScene(sceneSubMap, isMerge, beforeIds, afterOrgIds, dyn), operateKey);
                    // Every message in the group receives the same batch number, computed once
                    // above.
                    params.put("batchno", batchNumber);
                    // For a merge, beforemergeorg is the list of many-side entries. For a split,
                    // beforesplitorg is the single entry, because in split mode the zero-valued
                    // rows describe the organization being split.
                    params.put(isMerge ? "beforemergeorg" : "beforesplitorg", isMerge ? beforeInfo.stream().map(MergeSplitMsgInfo::toMap).collect(Collectors.toList()) : afterInfo.toMap());
                    // Mirror of the line above: aftermergeorg is the single merged-into entry,
                    // while aftersplitorg is the list of organizations produced by the split.
                    params.put(isMerge ? "aftermergeorg" : "aftersplitorg", isMerge ? afterInfo.toMap() : beforeInfo.stream().map(MergeSplitMsgInfo::toMap).collect(Collectors.toList()));

                    // 设置组织消息业务数据部分字段，包括消息标识、分类等信息
                    String tag = "";
                    // If operateKey matches no case, title and tag stay empty and actionId stays
                    // 0.
                    String title = "";
                    // Each handled operateKey sets a pair of constants, one for merge and one for
                    // split; for example "C" gives 103115 for merge and 103116 for split.
                    long actionId = 0;


                    // Switching on a String throws NullPointerException when operateKey is null,
                    // so callers must pass a non-null key.
                    switch (operateKey) {
                        // 消息接口版本变动为C
                        case "C":
                            // 生效，当前未生效版本， aftervid必传,下个版本生成
                            if (!allBoIdMap.containsKey(dyn.getLong("adminorg.boid"))) {
                                // 传入下个版本生产的版本ID
                                params.put("aftervid", dyn.getString("adminorg.id"));
                            }

                            if (isMerge) {
                                tag = ResManager.loadKDString("行政组织合并生效", "OrgMergeMsgService_0", "hrmp-haos-business", new Object[0]);
                                // For a merge, the many-side names fill %1$s and the merged-into
                                // name fills %2$s.
                                title = String.format(ResManager.loadKDString("行政组织“%1$s”合并到“%2$s”已生效。", "OrgMergeMsgService_1", "hrmp-haos-business", new Object[0]), beforeName, afterName);
                            } else {
                                tag = ResManager.loadKDString("行政组织拆分生效", "OrgSplitMsgService_0", "hrmp-haos-business", new Object[0]);
                                // For a split, afterName holds the name of the organization being
                                // split, so it goes first and the resulting names second.
                                title = String.format(ResManager.loadKDString("行政组织“%1$s”拆分为“%2$s”已生效。", "OrgSplitMsgService_1", "hrmp-haos-business", new Object[0]), afterName, beforeName);
                            }
                            actionId = isMerge ? 103115L : 103116L;
                            break;
                        // 流程节点变更为提交节点
                        case "submit":
                            // 把当前组织的afterVid值为新生成的，因为当前组织未保存，需要下一个版本的ID
                            params.put("aftervid", dyn.getString("adminorg.id"));
                            if (isMerge) {
                                tag = ResManager.loadKDString("行政组织合并提交", "OrgMergeMsgService_8", "hrmp-haos-business", new Object[0]);
                                title = String.format(ResManager.loadKDString("行政组织“%1$s”合并到“%2$s”已提交。", "OrgMergeMsgService_9", "hrmp-haos-business", new Object[0]), beforeName, afterName);
                            } else {
                                tag = ResManager.loadKDString("行政组织拆分提交", "OrgSplitMsgService_8", "hrmp-haos-business", new Object[0]);
                                title = String.format(ResManager.loadKDString("行政组织“%1$s”拆分为“%2$s”已提交。", "OrgSplitMsgService_9", "hrmp-haos-business", new Object[0]), afterName, beforeName);
                            }
                            actionId = isMerge ? 103125L : 103126L;
                            break;
                        // 流程节点变更为审批节点
                        case "auditing":
                            // 把当前组织的afterVid值为新生成的，因为当前组织未保存，需要下一个版本的ID
                            params.put("aftervid", dyn.getString("adminorg.id"));
                            if (isMerge) {
                                tag = ResManager.loadKDString("行政组织合并审批", "OrgMergeMsgService_2", "hrmp-haos-business", new Object[0]);
                                title = String.format(ResManager.loadKDString("行政组织“%1$s”合并到“%2$s”已审批。", "OrgMergeMsgService_3", "hrmp-haos-business", new Object[0]), beforeName, afterName);
                            } else {
                                tag = ResManager.loadKDString("行政组织拆分审批", "OrgSplitMsgService_2", "hrmp-haos-business", new Object[0]);
                                title = String.format(ResManager.loadKDString("行政组织“%1$s”拆分为“%2$s”已审批。", "OrgSplitMsgService_3", "hrmp-haos-business", new Object[0]), afterName, beforeName);
                            }
                            actionId = isMerge ? 103155L : 103156L;
                            break;
                        // 流程节点变更为撤销
                        case "unsubmit":
                            // 把当前组织的afterVid值为新生成的，因为当前组织未保存，需要下一个版本的ID
                            params.put("aftervid", dyn.getString("adminorg.id"));
                            if (isMerge) {
                                tag = ResManager.loadKDString("行政组织合并撤销", "OrgMergeMsgService_4", "hrmp-haos-business", new Object[0]);
                                title = String.format(ResManager.loadKDString("行政组织“%1$s”合并到“%2$s”已撤销。", "OrgMergeMsgService_5", "hrmp-haos-business", new Object[0]), beforeName, afterName);
                            } else {
                                tag = ResManager.loadKDString("行政组织拆分撤销", "OrgSplitMsgService_4", "hrmp-haos-business", new Object[0]);
                                title = String.format(ResManager.loadKDString("行政组织“%1$s”拆分为“%2$s”已撤销。", "OrgSplitMsgService_5", "hrmp-haos-business", new Object[0]), afterName, beforeName);
                            }
                            actionId = isMerge ? 103135L : 103136L;
                            break;
                        // 流程节点变更为驳回
                        case "reject":
                        // "reject", "wfrejecttosubmit" and "wfauditing" all share the reject texts
                        // and action ids.
                        case "wfrejecttosubmit":
                        case "wfauditing":
                            // 把当前组织的afterVid值为新生成的，因为当前组织未保存，需要下一个版本的ID
                            params.put("aftervid", dyn.getString("adminorg.id"));
                            if (isMerge) {
                                tag = ResManager.loadKDString("行政组织合并驳回", "OrgMergeMsgService_6", "hrmp-haos-business", new Object[0]);
                                title = String.format(ResManager.loadKDString("行政组织“%1$s”合并到“%2$s”已驳回。", "OrgMergeMsgService_7", "hrmp-haos-business", new Object[0]), beforeName, afterName);
                            } else {
                                tag = ResManager.loadKDString("行政组织拆分驳回", "OrgSplitMsgService_6", "hrmp-haos-business", new Object[0]);
                                title = String.format(ResManager.loadKDString("行政组织“%1$s”拆分为“%2$s”已驳回。", "OrgSplitMsgService_7", "hrmp-haos-business", new Object[0]), afterName, beforeName);
                            }
                            actionId = isMerge ? 103145L : 103146L;
                            break;
                        default:
                    }


                    // Written even when actionId is 0. The business type is then whatever
                    // PublishConstants.businessType maps for that key, possibly null.
                    params.put("businessoperateid", actionId);
                    params.put("businessopratetypeid", PublishConstants.businessType.get(actionId));


                    msg.set("action", actionId);
                    // Titles and tags are cut to 255 characters by subString. msgdesc receives the
                    // tag text, not the title.
                    msg.set("msgtitle", subString(title, 255));
                    msg.set("msgtag", subString(tag, 255));
                    msg.set("msgdesc", subString(tag, 255));
                    // The whole params map, including the merge/split lists and batchno, is stored
                    // as one Base64 string.
                    msg.set("msgparams", SerializationUtils.serializeToBase64(params));
                    // 设置消息公共属性
                    setMsgCommonProp(msg, msgNumbers[index], now);
                    msgList.add(msg);
                    index++;
                }
                // Resetting here limits the one-message-per-boid rule to a single group.
                boIdSet.clear();
            }
        }
        // May be an empty list when no group contained a many-side row.
        return msgList;
    }

    /**
     * 组织合并前/拆分后信息
     *
     * @param allBoIdMap
     * @param dynamicObject
     * @return
     */
    private MergeSplitMsgInfo getBeforeInfo(Map<Long, DynamicObject> allBoIdMap, DynamicObject dynamicObject) {
        // The change type id is read from allBoIdMap's object when the boid is present there.
        // Otherwise it is 0L, and the name falls back to the row's adminorg.name.
        return new MergeSplitMsgInfo(dynamicObject.getLong("adminorg.boid"), allBoIdMap.containsKey(dynamicObject.getLong("adminorg.boid")) ? allBoIdMap.get(dynamicObject.getLong("adminorg.boid")).getString("name") : dynamicObject.getString("adminorg.name"), allBoIdMap.containsKey(dynamicObject.getLong("adminorg.boid")) ? HistoryEntityUtils.getDynamicObjectFieldId(allBoIdMap.get(dynamicObject.getLong("adminorg.boid")), "changetype") : 0L);
    }

    /**
     * 组织合并后/拆分前信息
     *
     * @param allBoIdMap
     * @param afterMergeOrgId
     * @return
     */
    private MergeSplitMsgInfo getAfterInfo(Map<Long, DynamicObject> allBoIdMap, List<DynamicObject> afterMergeOrgId) {
        // Uses only the first row of the list, applying the same name and change type fallback
        // rules as getBeforeInfo.
        MergeSplitMsgInfo afterInfo = new MergeSplitMsgInfo(
                afterMergeOrgId.get(0).getLong("adminorg.boid"), allBoIdMap.containsKey(
                afterMergeOrgId.get(0).getLong("adminorg.boid")) ? allBoIdMap.get(
                afterMergeOrgId.get(0).getLong("adminorg.boid")).getString("name")
                : afterMergeOrgId.get(0).getString("adminorg.name"),
                allBoIdMap.containsKey(afterMergeOrgId
                        .get(0).getLong("adminorg.boid")) ? HistoryEntityUtils
                        .getDynamicObjectFieldId(allBoIdMap.get(
                                afterMergeOrgId.get(0).getLong("adminorg.boid")), "changetype") : 0L);
        return afterInfo;
    }

    /**
     * 获取子场景
     *
     * @param sceneSubMap
     * @param isMerge
     * @param beforeIds
     * @param afterOrgIds
     * @param dyn
     * @return
     */
    private List<Long> getSubScene(Map<Long, List<Long>> sceneSubMap, boolean isMerge, List<Long> beforeIds, List<Long> afterOrgIds, DynamicObject dyn) {
        // With no map, the result is null and no extra sub-scene is added either.
        if (sceneSubMap == null) {
            return null;
        }
        List<Long> allSubScene = new ArrayList<>(10);
        // Keyed by the row id; the boid is used only for the side checks below.
        List<Long> subScene = sceneSubMap.get(dyn.getLong("id"));
        if (subScene != null) {
            allSubScene.addAll(subScene);
        }
        // 线传递处理
        if (isMerge) {
            // 合并拆分变动特殊处理
            // 如果在合并后存在和合并前存在，则补充线传递子场景
            if (beforeIds.contains(dyn.getLong("adminorg.boid"))
                    && afterOrgIds.contains(dyn.getLong("adminorg.boid"))) {
                // In merge mode, beforeIds holds the boids of the merged-away organizations and
                // afterOrgIds the merged-into organization. A boid on both sides or only on the
                // target side gets 1090, and a boid only on the source side gets 1100. For
                // example, a merged-away boid 7 not in afterOrgIds gets 1100 appended after its
                // own sub-scenes.
                allSubScene.add(1090L);
            } else if (beforeIds.contains(dyn.getLong("adminorg.boid"))) {
                // 只有变更前包含此组织
                allSubScene.add(1100L);
            } else {
                // 只有变更后包含此组织
                allSubScene.add(1090L);
            }
        } else {
            if (beforeIds.contains(dyn.getLong("adminorg.boid"))
                    && afterOrgIds.contains(dyn.getLong("adminorg.boid"))) {
                // Split mode swaps the values: beforeIds then holds the split-off organizations. A
                // boid found only there gets 1090, and any other case gets 1100.
                allSubScene.add(1100L);
            } else if (beforeIds.contains(dyn.getLong("adminorg.boid"))) {
                // 只有变更前包含此组织
                allSubScene.add(1090L);
            } else {
                // 只有变更后包含此组织
                allSubScene.add(1100L);
            }
        }
        return allSubScene;
    }

    /**
     * 设置消息通用属性
     *
     * @param msg
     */
    public void setMsgCommonProp(DynamicObject msg, long msgNumber, Date time) {
        // The message number is the global id reserved by the caller.
        msg.set("number", msgNumber);
        // 0-待发送
        msg.set("sendstate", "0");
        // status is set as a char, while sendstate and enable are set as strings.
        msg.set("status", 'C');
        msg.set("enable", "1");
        msg.set("changetime", time);
    }


    /**
     * Null or empty input is returned as is. Otherwise the first length UTF-16 characters are
     * kept, so subString("abcdef", 3) gives "abc".
     */
    public String subString(String str, int length) {
        if (HRStringUtils.isEmpty(str)) {
            return str;
        }
        return str.length() > length ? str.substring(0, length) : str;
    }

    /**
     * 组装变更前机构名称
     *
     * @param beforeMergeOrgId
     * @param allBoIdMap
     * @return
     */
    public String getBeforeName(List<DynamicObject> beforeMergeOrgId, Map<Long, DynamicObject> allBoIdMap) {
        // For names A, B and C the result is "【A】、【B】、【C】", with no separator after the last
        // entry; an empty list gives "". Each name comes from allBoIdMap when the boid is there,
        // otherwise from the row's adminorg.name.
        StringBuilder beforeName = new StringBuilder();
        for (int idx = 0; idx < beforeMergeOrgId.size(); idx++) {
            if (idx == beforeMergeOrgId.size() - 1) {
                beforeName.append("【")
                        .append(allBoIdMap.containsKey(beforeMergeOrgId.get(idx).getLong("adminorg.boid"))
                                ? allBoIdMap.get(beforeMergeOrgId.get(idx).getLong("adminorg.boid"))
                                .getString("name") : beforeMergeOrgId.get(idx).getString("adminorg.name"))
                        .append("】");
                continue;
            }
            beforeName.append("【")
                    .append(allBoIdMap.containsKey(beforeMergeOrgId.get(idx).getLong("adminorg.boid"))
                            ? allBoIdMap.get(beforeMergeOrgId.get(idx).getLong("adminorg.boid"))
                            .getString("name") : beforeMergeOrgId.get(idx).getString("adminorg.name"))
                    .append("】")
                    .append("、");
        }
        return beforeName.toString();
    }

    /**
     * 批次号 时间戳
     *
     * @return
     */
    public String getBatchNo() {
        // Concatenates a random UUID with the current epoch milliseconds, then removes the UUID's
        // hyphens.
        StringBuilder sb = new StringBuilder();
        sb.append(UUID.randomUUID()).append(System.currentTimeMillis());
        return sb.toString().replaceAll("-", "");
    }


    /**
     * 填充关于组织和版本扩展的消息件
     *
     * @param operateKey
     * @param dataEntityType
     * @param dyn
     * @param allBoIdMap
     * @return
     */
    public DynamicObject getMsgAndFill(String operateKey, MainEntityType dataEntityType, DynamicObject dyn, Map<Long, DynamicObject> allBoIdMap, Map<Long, DynamicObject> allAddBoIdMap) {
        // changescene, changetype, changereason and changeuser are copied as ids from the row.
        // changeoperate is taken from the version in allBoIdMap, or 0L when the boid has none
        // there.
        DynamicObject msg = new DynamicObject(dataEntityType);
        msg.set("changescene", HistoryEntityUtils.getDynamicObjectFieldId(dyn, "changescene"));
        msg.set("changetype", HistoryEntityUtils.getDynamicObjectFieldId(dyn, "changetype"));
        if (allBoIdMap.containsKey(dyn.getLong("adminorg.boid"))) {
            msg.set("changeoperate", HistoryEntityUtils.getDynamicObjectFieldId(allBoIdMap.get(dyn.getLong("adminorg.boid")), "changetype"));
        } else {
            msg.set("changeoperate", 0L);
        }
        msg.set("changereason", HistoryEntityUtils.getDynamicObjectFieldId(dyn, "changereason"));
        msg.set("changedesc", dyn.getString("changedescription"));
        msg.set("effetdate", dyn.getDate("bsed"));
        msg.set("changeuser", HistoryEntityUtils.getDynamicObjectFieldId(dyn, "creator"));
        if ("C".equals(operateKey)) {
            // 生效
            if (allBoIdMap.containsKey(dyn.getLong("adminorg.boid"))) {
                // Under "C", a boid found in allBoIdMap points adminorg at afterbaseinfoid. Every
                // other case uses adminorg.id.
                msg.set("adminorg", dyn.getLong("afterbaseinfoid"));
            } else {
                // 未生效
                msg.set("adminorg", dyn.getLong("adminorg.id"));
            }
        } else {
            msg.set("adminorg", dyn.getLong("adminorg.id"));
        }
        // 拆分或者组织父组织变化后的父组织boid
        if (allAddBoIdMap.containsKey(dyn.getLong("adminorg.boid"))) {
            // For a boid present in allAddBoIdMap, adminorgbo is the first ancestor, starting from
            // parentorg.boid, that is not itself in allAddBoIdMap.
            msg.set("adminorgbo", getParentBoId(dyn.getLong("parentorg.boid"), allAddBoIdMap));
        } else {
            msg.set("adminorgbo", dyn.getLong("adminorg.boid"));
        }
        return msg;
    }


    /**
     * 获取消息部分参数
     *
     * @param org
     * @param sceneSub
     * @param operateKey
     * @return
     */
    public Map<String, Object> setMsgParamForMergeSplit(DynamicObject org, List<Long> sceneSub, String operateKey, Map<Long, DynamicObject> allBoIdMap) {
        // Builds the parameter map directly from the row without CommonOrgMsgService. aftervid is
        // filled from afterbaseinfoid.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(8);
        params.put("aftervid", org.getString("afterbaseinfoid"));
        params.put("boid", org.getString("adminorg.boid"));
        params.put("number", org.getString("number"));
        params.put("name", org.getString("name"));
        // A Timestamp value is stored as is. Any other Date is formatted as text in the
        // "yyyy-MM-dd HH:mm:ss" pattern.
        if (org.getDate("bsed") instanceof Timestamp) {
            params.put("bsed", org.getDate("bsed"));
        } else {
            params.put("bsed", HRDateTimeUtils.format(org.getDate("bsed"), "yyyy-MM-dd HH:mm:ss"));
        }
        params.put("changescene", HistoryEntityUtils.getDynamicObjectFieldId(org, "changescene"));
        params.put("changetype", HistoryEntityUtils.getDynamicObjectFieldId(org, "changetype"));
        // Both branches below use allBoIdMap as the marker for an existing version.
        if (allBoIdMap.containsKey(org.getLong("adminorg.boid"))) {
            params.put("changeoperate", HistoryEntityUtils.getDynamicObjectFieldId(allBoIdMap.get(org.getLong("adminorg.boid")), "changetype"));
        } else {
            params.put("changeoperate", 0L);
        }
        params.put("changereason", HistoryEntityUtils.getDynamicObjectFieldId(org, "changereason"));
        if (allBoIdMap.containsKey(org.getLong("adminorg.boid"))) {
            // 存在说明已经生效
            params.put("entryid", allBoIdMap.get(org.getLong("adminorg.boid")).getString("id"));
            params.put("name", allBoIdMap.get(org.getLong("adminorg.boid")).getString("name"));
            params.put("number", allBoIdMap.get(org.getLong("adminorg.boid")).getString("number"));
        } else {
            params.put("entryid", 0L);
        }
        params.put("billid", org.getString("billid"));
        params.put("scenesub", sceneSub);
        if (HRStringUtils.equals(operateKey, "C")) {
            // eventid is added only for "C" and repeats billid.
            params.put("eventid", org.getString("billid"));
        }
        return params;
    }

    /**
     * 查找第一个标准行政组织的上级
     *
     * @param parentBoId
     * @param allAddBoIdMap
     * @return
     */
    private Long getParentBoId(Long parentBoId, Map<Long, DynamicObject> allAddBoIdMap) {
        // The queue never holds more than one boid, so this is a straight walk up allAddBoIdMap
        // parents. For example, if 10 is in the map with parent 20 and 20 is not in it, starting
        // from 10 returns 20.
        Queue<Long> queue = new LinkedList<>();
        queue.offer(parentBoId);
        while (!queue.isEmpty()) {
            Long boId = queue.poll();
            // allAddBoIdMap为空，说明变化的都为标准行政组织
            if (allAddBoIdMap == null || !allAddBoIdMap.containsKey(boId)) {
                // Returns the first boid not in allAddBoIdMap. A null map returns the starting
                // boid at once.
                return boId;
            } else {
                DynamicObject dynamicObject = allAddBoIdMap.get(boId);
                queue.offer(dynamicObject.getLong("parentorg.boid"));
            }
        }
        throw new RuntimeException("can not find parentorg.boid in this data");
    }
}
