/*
 * Publishes org change messages to the message center and writes back their send and receive
 * status. Run as a Runnable, it publishes the list given to its constructor one message at a time,
 * holding the lock when one was passed in. Run as a scheduled task, execute instead takes the
 * messages from the two sync queries, asks the message center about them in chunks of 500 and
 * saves the results. Subscriber lists are cached per action id in actionConsumerMap for the life
 * of the instance, and publish adds one receiver row per subscriber, which the receive-status sync
 * later fills in.
 */
package kd.hr.haos.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.haos.business.servicehelper.OrgChangeMsgServiceHelper;
import kd.hr.haos.common.constants.PublishConstants;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PublishTask extends AbstractTask implements Runnable {

    private static final Log logger = LogFactory.getLog(PublishTask.class);

    /**
     * Messages that run publishes; it stays null for the no-argument constructor.
     */
    private List<DynamicObject> msgList;
    /**
     * Subscriber maps keyed by action id, filled on first use by getSubinfo and kept for the life
     * of the instance.
     */
    private Map<Long, List<Map<String, String>>> actionConsumerMap = Maps.newHashMapWithExpectedSize(8);
    /**
     * Optional lock passed in by the caller; when non-null, run passes isUserLock true and each
     * message is published while holding it.
     */
    private Lock lock;
    private String groupNumber;

    public PublishTask() {
    }

    public PublishTask(List<DynamicObject> msgList) {
        this.msgList = msgList;
    }

    public PublishTask(List<DynamicObject> msgList, Lock lock, String groupNumber) {
        this.msgList = msgList;
        this.lock = lock;
        this.groupNumber = groupNumber;
    }

    @Override
    public void run() {
        // Publishes as a first attempt (retry false), so retrytimes is not raised; locking is used
        // only when a lock was supplied.
        publish(this.msgList, this.groupNumber, false, Objects.nonNull(lock));
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Receive statuses are synced before send states, and each sync method saves every message
        // it was given through saveBatch.
        DynamicObject[] msgList = OrgChangeMsgServiceHelper.querySyncData();
        syncRecStatus(msgList);
        //更新发送状态sendstate
        DynamicObject[] sendstateSyncList = OrgChangeMsgServiceHelper.querySendstateSyncData();
        syncSendstate(sendstateSyncList);
    }

    /**
     * 同步消息中心数据接收状态
     */
    private void syncRecStatus(DynamicObject[] msgList) {
        if (msgList == null) {
            return;
        }
        // One remote lookup covers the whole array and is keyed by message number, so messages are
        // not queried one by one.
        Map<String, Map<String, Object>> msgNoToDataMapMap = getMsgCenterData(msgList);
        for (DynamicObject msg : msgList) {
            String msgNo = msg.getString("number");
            DynamicObjectCollection entry = msg.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entry)) {
                continue;
            }
            Map<String, Object> dataMap = msgNoToDataMapMap.get(msgNo);
            if (dataMap != null) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> subList = (List<Map<String, Object>>) dataMap.get("dataList");
                for (Map<String, Object> sub : subList) {
                    long subscribeBD = (Long) sub.get("subscribeBD");
                    String recStatus = (String) sub.get("recStatus");
                    // Every entry row whose subscriber id matches the returned subscribeBD takes
                    // its receive status; rows with no match keep their current value, such as the
                    // C written at publish time.
                    for (DynamicObject entryDyn : entry) {
                        long entrySubscribebd = entryDyn.getLong("subscribebd.id");
                        if (entrySubscribebd == subscribeBD) {
                            entryDyn.set("recstatus", recStatus);
                        }
                    }
                }
            }
        }
        // All messages are saved, including those skipped for having no entry rows or no message
        // center data.
        OrgChangeMsgServiceHelper.saveBatch(Arrays.asList(msgList));
    }

    private Map<String, Map<String, Object>> getMsgCenterData(DynamicObject[] msgList) {
        if (msgList == null || msgList.length == 0) {
            return new HashMap<>();
        }
        // Each request pairs a message number with its action id.
        List<Map<String, Object>> paramsList = Lists.newArrayListWithExpectedSize(msgList.length);
        for (DynamicObject msg : msgList) {
            String msgNo = msg.getString("number");
            long actionId = msg.getLong("action");
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("msgNumber", msgNo);
            paramMap.put("actionId", actionId);
            paramsList.add(paramMap);
        }
        if (paramsList.size() == 0) {
            return new HashMap<>();
        }
        List<Map<String, Object>> dataList = getSubRecStatus(paramsList);
        // If the message center returns two records for the same message number, the merge
        // function keeps the later one.
        return dataList.stream().collect(Collectors.toMap(o -> o.get("msgNumber").toString(), o -> o, (o1, o2) -> o2));
    }

    /**
     * 更新发送状态
     */
    private void syncSendstate(DynamicObject[] msgList) {
        // A message counts as sent as soon as the message center returns any record for its
        // number; the record's contents are not inspected.
        Map<String, Map<String, Object>> msgNoToDataMapMap = getMsgCenterData(msgList);
        for (DynamicObject msg : msgList) {
            String msgNo = msg.getString("number");
            Map<String, Object> dataMap = msgNoToDataMapMap.get(msgNo);
            if (dataMap != null) {
                msg.set("sendstate", "1");
            }
        }
        OrgChangeMsgServiceHelper.saveBatch(Arrays.asList(msgList));
    }

    /**
     * 发布消息，发布一次，更新发送状态、发送时间、重试次数等信息
     *
     * @param msgList 消息体
     * @param retry   是否重试
     */
    public void publish(List<DynamicObject> msgList, String groupNumber, boolean retry, boolean isUserLock) {
        if (CollectionUtils.isEmpty(msgList)) {
            return;
        }
        Date now = new Date();
        // Without a group number, one random 32-character hex id, a UUID without dashes, groups
        // every message of this call.
        if (HRStringUtils.isEmpty(groupNumber)) {
            groupNumber = UUID.randomUUID().toString().replace("-", "");
        }
        List<DynamicObject> saveList = new ArrayList<>(msgList.size());
        for (DynamicObject msg : msgList) {
            // retrytimes is raised before the attempt, so it counts attempts even when this one
            // fails.
            if (retry) {
                msg.set("retrytimes", msg.getInt("retrytimes") + 1);
            }
            // step stays 0 until just before publishAction; it tells the KDBizException handler
            // whether the message may already have reached the message center.
            int step = 0;
            long actionId = msg.getLong("action");
            // The lock is taken per message and released in finally, so other holders can
            // interleave between messages; getSubinfo's cache update also happens while it is
            // held.
            lockIfNeed(isUserLock);
            try {
                Map<String, Object> actionInfo = getPublishInfoMap(msg, now, groupNumber);
                List<Map<String, String>> subInfoList = getSubinfo(actionId);
                //发布
                step++;
                HRProducerServiceHelper.publishAction(actionInfo);
                // 消息接收方写分录
                setConsumerEntry(msg, subInfoList);
                // 发送成功时，更新发送成功状态
                msg.set("sendstate", "1");
            } catch (KDBizException ex) {
                logger.error("kd.hr.haos.business.task.PublishTask.publish failed", ex);
                // Once publishAction was reached, the message center is asked whether this number
                // and action already exist; if so the message is still marked sent (1), otherwise
                // failed (2). A failure before publishing goes straight to 2.
                if (step > 0 && isSendSuccess(msg.getString("number"), actionId)) {
                    msg.set("sendstate", "1");
                } else {
                    String errorMsg = ex.getMessage();
                    msg.set("sendstate", "2");
                    logger.error(errorMsg);
                    logger.error("pubmsg-error");
                }
            } catch (Exception ex) {
                // Other exceptions are only logged, so sendstate keeps its earlier value, while
                // lastsendtime is still set and the message is still saved.
                logger.error("kd.hr.haos.business.task.PublishTask.publish failed ex", ex);
            } finally {
                unLockIfNeed(isUserLock);
            }
            // Every message gets the same send time whatever its outcome, and all are saved in one
            // batch at the end.
            msg.set("lastsendtime", now);
            saveList.add(msg);
        }
        OrgChangeMsgServiceHelper.saveBatch(saveList);
    }

    private void unLockIfNeed(boolean isUserLock) {
        if (isUserLock) {
            this.lock.unlock();
        }
    }

    private void lockIfNeed(boolean isUserLock) {
        if (isUserLock) {
            this.lock.lock();
        }
    }

    /**
     * Returns the cached subscribers for the action, or fetches them once using the message
     * publish number mapped to that action id.
     */
    private List<Map<String, String>> getSubinfo(long actionId) {
        List<Map<String, String>> subInfoList = actionConsumerMap.get(actionId);
        if (subInfoList == null) {
            Map<String, Object> pubAndSubInfo = getSimplePubAndSubInfo(PublishConstants.msgPubNoMap.get(actionId));
            subInfoList = (List<Map<String, String>>) pubAndSubInfo.get("subInfoList");
            // A missing list is cached as an empty list, so the remote call is not repeated for
            // that action.
            if (subInfoList == null) {
                subInfoList = Lists.newArrayListWithExpectedSize(8);
            }
            actionConsumerMap.put(actionId, subInfoList);
            return subInfoList;
        }
        return subInfoList;
    }

    /**
     * Does nothing when there are no subscribers; otherwise it appends one row per subscriber to
     * the existing entry rows and removes none.
     */
    private void setConsumerEntry(DynamicObject msg, List<Map<String, String>> subInfoList) {
        if (CollectionUtils.isEmpty(subInfoList)) {
            return;
        }
        DynamicObjectCollection consumerEntry = msg.getDynamicObjectCollection("entryentity");
        for (Map<String, String> consumer : subInfoList) {
            DynamicObjectType entryType = consumerEntry.getDynamicObjectType();
            DynamicObject row = new DynamicObject(entryType);
            row.set("consumercloud", consumer.get("consumerCloudId"));
            row.set("consumerapp", consumer.get("consumerAppId"));
            row.set("subscribebd", consumer.get("businessTypeId"));
            // C is the initial receive status; syncRecStatus later replaces it with the status the
            // message center reports.
            row.set("recstatus", "C");
            consumerEntry.add(row);
        }
    }

    private Map<String, Object> getSimplePubAndSubInfo(String msgPubNo) {
        return (Map) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSMsgService", "getSimplePubAndSubInfo", new Object[]{msgPubNo});
    }

    private List<Map<String, Object>> getSubRecStatus(List<Map<String, Object>> paramsList) {
        // Requests go out in chunks of 500, so 1200 messages give calls of 500, 500 and 200.
        List<List<Map<String, Object>>> list = Lists.partition(paramsList, 500);
        List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(paramsList.size());
        for (List<Map<String, Object>> paramsSubList : list) {
            try {
                result.addAll((Collection) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSMsgService", "getMsgCenterListInfo", new Object[]{paramsSubList}));
            } catch (Exception ex) {
                // If any chunk fails, results already gathered are dropped and an empty list is
                // returned, so the callers change no statuses in that run.
                return Lists.newArrayListWithExpectedSize(8);
            }
        }
        return result;
    }

    /**
     * 检验消息是否已经发送过
     */
    private boolean isSendSuccess(String msgNumber, long actionId) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("number", "=", msgNumber));
        filters.add(new QFilter("action", "=", actionId));
        try {
            // True only when the service returns Boolean.TRUE; null or any other value counts as
            // not sent.
            return Boolean.TRUE.equals(HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSMsgService", "validateMsgIsDuplicate", new Object[]{filters.toArray(new QFilter[0])}));
        } catch (Exception ex) {
            logger.error("kd.hr.haos.business.task.PublishTask.isSendSuccess failed", ex);
            // A failed check counts as not sent, which marks the message failed.
            return false;
        }
    }

    /**
     * 获取消息中心发送单据体结构
     */
    private Map<String, Object> getPublishInfoMap(DynamicObject msg, Date now, String groupNumber) {
        String msgNumber = msg.getString("number");
        long actionId = msg.getLong("action");
        String msgTitle = msg.getString("msgtitle");
        String msgTag = msg.getString("msgtag");
        String msgDesc = msg.getString("msgdesc");

        Map<String, Object> actionInfo = Maps.newHashMapWithExpectedSize(16);
        actionInfo.put("msgNumber", msgNumber);
        actionInfo.put("actionId", actionId);
        // The sender id is the fixed value 1.
        actionInfo.put("senderId", 1L);
        actionInfo.put("sendTime", now);
        actionInfo.put("msgPubNo", PublishConstants.msgPubNoMap.get(actionId));
        // Title and tag are cut to 100 characters; the description is passed unchanged.
        actionInfo.put("msgTitle", subString(msgTitle, 100));
        actionInfo.put("params", msg.getString("msgparams"));
        actionInfo.put("msgDesc", msgDesc);
        actionInfo.put("msgTag", subString(msgTag, 100));
        actionInfo.put("groupNumber", groupNumber);
        return actionInfo;
    }

    /**
     * Returns null or empty input as is, otherwise at most the first length characters; a
     * 150-character title with length 100 keeps characters 0 to 99.
     */
    public String subString(String str, int length) {
        if (HRStringUtils.isEmpty(str)) {
            return str;
        }
        return str.length() > length ? str.substring(0, length) : str;
    }
}
