/*
 * Fills the message record for an organisation information-change event. It extends the map from
 * the superclass call, then uses the operation key to choose a localized tag, a title carrying the
 * organisation name and an action id. For each listed key except "C", it also stores the
 * organisation's adminorg.id as "aftervid". Only then are the parameters serialized into msgparams
 * and the other record fields set.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * @Description 行政组织消息事件-信息变更
 */
public class OrgChangeMsgService extends ChangeMsgServiceImpl {

    public OrgChangeMsgService(Lock lock, String groupNumber) {
        super(lock, groupNumber);
    }

    public OrgChangeMsgService() {
        super(null, null);
    }

    @Override
    public Map<String, Object> setMsgParam(DynamicObject msg, DynamicObject org, List<Long> sceneSub, String operateKey) {
        Map<String, Object> params = super.setMsgParam(msg, org, sceneSub, operateKey);
        String tag ="",title = "";
        long actionId = 0;
        // "reject", "wfrejecttosubmit" and "wfauditing" share one branch. Any other unlisted key
        // leaves tag and title empty and the action at 0, yet the record fields are still set.
        switch (operateKey) {
            case "C":
                tag = ResManager.loadKDString("行政组织信息变更生效", "OrgChangeMsgService_0", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”信息变更已生效。", "OrgChangeMsgService_1", "hrmp-haos-business"), org.getString("name"));
                actionId = 103113L;
                break;
            case "submit":
                // The id is read as a string and goes into params, not onto the message record, so
                // it reaches readers only through msgparams.
                params.put("aftervid",org.getString("adminorg.id"));
                tag = ResManager.loadKDString("行政组织信息变更提交", "OrgChangeMsgService_2", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”信息变更已被提交。", "OrgChangeMsgService_3", "hrmp-haos-business"), org.getString("name"));
                actionId = 103123L;
                break;
            case "auditing":
                params.put("aftervid",org.getString("adminorg.id"));
                tag = ResManager.loadKDString("行政组织信息变更审批", "OrgChangeMsgService_4", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”信息变更已被审批。", "OrgChangeMsgService_5", "hrmp-haos-business"), org.getString("name"));
                actionId = 103153L;
                break;
            case "unsubmit":
                params.put("aftervid",org.getString("adminorg.id"));
                tag = ResManager.loadKDString("行政组织信息变更撤销", "OrgChangeMsgService_6", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”信息变更已撤销。", "OrgChangeMsgService_7", "hrmp-haos-business"), org.getString("name"));
                actionId = 103133L;
                break;
            case "reject":
            case "wfrejecttosubmit":
            case "wfauditing":
                params.put("aftervid",org.getString("adminorg.id"));
                tag = ResManager.loadKDString("行政组织信息变更驳回", "OrgChangeMsgService_8", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”信息变更已驳回。", "OrgChangeMsgService_9", "hrmp-haos-business"), org.getString("name"));
                actionId = 103143L;
                break;
            default:
                break;
        }
        // This must follow the switch, or the "aftervid" entry would be missing from the
        // serialized parameters. Title and tag pass through subString with 255, and msgdesc is
        // filled from the tag.
        msg.set("msgparams", SerializationUtils.serializeToBase64(params));
        msg.set("action", actionId);
        msg.set("msgtitle", subString(title, 255));
        msg.set("msgtag", subString(tag, 255));
        msg.set("msgdesc", subString(tag, 255));
        return params;
    }
}
