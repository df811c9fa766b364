/*
 * Fills the message record for an organisation-add event. The superclass call builds the parameter
 * map, and the operation key then selects a localized tag, a title naming the organisation and an
 * action id. For the listed keys other than "C", it also sets adminorgbo to the nearest parent
 * that is not itself being added. The map of organisations added in the same batch is what lets
 * that lookup skip new parents.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * @Description 行政组织消息事件-新增
 */
public class OrgAddMsgService extends ChangeMsgServiceImpl {

    /**
     * Organisations added in the same batch, keyed by business object id. It is null when the
     * no-argument constructor is used, and the direct parent is then returned unchanged.
     */
    private Map<Long, DynamicObject> allAddBoIdMap;

    public OrgAddMsgService(Map<Long, DynamicObject> allAddBoIdMap, Lock lock, String groupNumber) {
        super(lock, groupNumber);
        this.allAddBoIdMap = allAddBoIdMap;
    }

    public OrgAddMsgService() {
        super(null, null);
    }

    @Override
    public Map<String, Object> setMsgParam(DynamicObject msg, DynamicObject org, List<Long> sceneSub, String operateKey) {
        Map<String, Object> params = super.setMsgParam(msg, org, sceneSub, operateKey);
        String tag ="",title = "";
        long actionId = 0;
        // An unlisted key takes the default branch, leaving tag and title empty and the action at
        // 0, and these values are still written below.
        switch (operateKey) {
            case "C":
                tag = ResManager.loadKDString("行政组织新增生效", "OrgAddMsgService_0", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”新增已生效。", "OrgAddMsgService_1", "hrmp-haos-business"), org.getString("name"));
                actionId = 103111L;
                break;
            case "submit":
                tag = ResManager.loadKDString("行政组织新增提交", "OrgAddMsgService_2", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”新增已提交。", "OrgAddMsgService_3", "hrmp-haos-business"), org.getString("name"));
                actionId = 103121L;
                // Stores the first ancestor that is outside allAddBoIdMap rather than the direct
                // parent, which may itself be part of this batch.
                msg.set("adminorgbo", getParentBoId(org.getLong("parentorg.boid")));
                break;
            case "auditing":
                tag = ResManager.loadKDString("行政组织新增审批", "OrgAddMsgService_4", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”新增已被审批。", "OrgAddMsgService_5", "hrmp-haos-business"), org.getString("name"));
                actionId = 103151L;
                msg.set("adminorgbo", getParentBoId(org.getLong("parentorg.boid")));
                break;
            case "unsubmit":
                tag = ResManager.loadKDString("行政组织新增撤销", "OrgAddMsgService_6", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”新增已撤销。", "OrgAddMsgService_7", "hrmp-haos-business"), org.getString("name"));
                actionId = 103131L;
                msg.set("adminorgbo", getParentBoId(org.getLong("parentorg.boid")));
                break;
            case "reject":
            case "wfrejecttosubmit":
            case "wfauditing":
                tag = ResManager.loadKDString("行政组织新增驳回", "OrgAddMsgService_8", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”新增已被驳回。", "OrgAddMsgService_9", "hrmp-haos-business"), org.getString("name"));
                actionId = 103141L;
                msg.set("adminorgbo", getParentBoId(org.getLong("parentorg.boid")));
                break;
            default:
                break;
        }
        // Serialization follows the switch, so the parameters are captured after all branch work.
        // msgdesc reuses the tag text rather than the title.
        msg.set("msgparams", SerializationUtils.serializeToBase64(params));
        msg.set("action", actionId);
        msg.set("msgtitle", subString(title, 255));
        msg.set("msgtag", subString(tag, 255));
        msg.set("msgdesc", subString(tag, 255));
        return params;
    }

    /**
     * Climbs the parent chain one level per loop. A boid found in allAddBoIdMap is replaced by
     * that entry's own parentorg.boid, and the first boid not in the map is returned. For example,
     * if parent 10 is in the map and points to 20, and 20 is absent, the result is 20.
     */
    private Long getParentBoId(Long parentBoId) {
        Queue<Long> queue = new LinkedList<>();
        queue.offer(parentBoId);
        while (!queue.isEmpty()) {
            Long boId = queue.poll();
            if (allAddBoIdMap == null || !allAddBoIdMap.containsKey(boId)) {
                return boId;
            }
            DynamicObject dynamicObject = allAddBoIdMap.get(boId);
            queue.offer(dynamicObject.getLong("parentorg.boid"));
        }
        throw new RuntimeException("can not find parentorg.boid in this data");
    }

}
