package kd.hr.haos.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Data access of the org change messages (haos_changemsg).
 */
public class OrgChangeMsgServiceHelper {

    /**
     * One shared helper bound to haos_changemsg serves all calls.
     */
    private static final HRBaseServiceHelper CHANGE_MSG_HELPER = new HRBaseServiceHelper("haos_changemsg");

    private OrgChangeMsgServiceHelper() {
    }

    /**
     * Saves the messages; new messages get their ids.
     */
    public static void saveBatch(List<DynamicObject> msgList) {
        CHANGE_MSG_HELPER.save(msgList.toArray(new DynamicObject[0]));
    }

    /**
     * The full messages (with their consumer entries) of the given ids.
     */
    public static DynamicObject[] queryRetryMsgsById(List<Long> ids) {
        return CHANGE_MSG_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Sent messages having consumers that have not received them yet (receive status "C").
     */
    public static DynamicObject[] querySyncData() {
        QFilter filter = new QFilter("sendstate", "=", "1");
        // A message matches if any of its consumer entries has status C.
        filter.and("entryentity.recstatus", "=", "C");
        return CHANGE_MSG_HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * Messages not known as sent (waiting or failed).
     */
    public static DynamicObject[] querySendstateSyncData() {
        return CHANGE_MSG_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("sendstate", "!=", "1")});
    }
}
