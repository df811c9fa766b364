/*
 * Fills the message record for a parent-organisation adjustment event. It extends the superclass
 * parameter map, then selects by operation key a localized tag, a title with the organisation name
 * and an action id. For each listed key other than "C", it also records the organisation's
 * adminorg.id as "aftervid" in the parameters. Serialization into msgparams follows the switch,
 * and title and tag pass through subString with 255.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * @Description 行政组织消息事件-上级调整
 */
public class OrgParentChangeMsgService extends ChangeMsgServiceImpl {

    public OrgParentChangeMsgService(Lock lock, String groupNumber) {
        super(lock, groupNumber);
    }

    public OrgParentChangeMsgService() {
        super(null, null);
    }


    @Override
    public Map<String, Object> setMsgParam(DynamicObject msg, DynamicObject org, List<Long> sceneSub, String operateKey) {
        Map<String, Object> params = super.setMsgParam(msg, org, sceneSub, operateKey);
        String tag ="",title = "";
        long actionId = 0;
        // Only "C" leaves params as the superclass built them. Submit, auditing, unsubmit and the
        // three rejection keys each add "aftervid".
        switch (operateKey) {
            case "C":
                tag = ResManager.loadKDString("行政组织上级调整生效", "OrgParentChangeMsgService_0", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”上级调整已生效。", "OrgParentChangeMsgService_1", "hrmp-haos-business"), org.getString("name"));
                actionId = 103112L;
                break;
            case "submit":
                params.put("aftervid",org.getString("adminorg.id"));
                tag = ResManager.loadKDString("行政组织上级调整提交", "OrgParentChangeMsgService_2", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”上级调整已被提交。", "OrgParentChangeMsgService_3", "hrmp-haos-business"), org.getString("name"));
                actionId = 103122L;
                break;
            case "auditing":
                params.put("aftervid",org.getString("adminorg.id"));
                tag = ResManager.loadKDString("行政组织上级调整审批", "OrgParentChangeMsgService_4", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”上级调整已被审批。", "OrgParentChangeMsgService_5", "hrmp-haos-business"), org.getString("name"));
                actionId = 103152L;
                break;
            case "unsubmit":
                params.put("aftervid",org.getString("adminorg.id"));
                tag = ResManager.loadKDString("行政组织上级调整撤销", "OrgParentChangeMsgService_6", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”上级调整已撤销。", "OrgParentChangeMsgService_7", "hrmp-haos-business"), org.getString("name"));
                actionId = 103132L;
                break;
            // "wfrejecttosubmit" and "wfauditing" fall through to the reject branch, so they yield
            // the same tag, title and action id as "reject".
            case "reject":
            case "wfrejecttosubmit":
            case "wfauditing":
                params.put("aftervid",org.getString("adminorg.id"));
                tag = ResManager.loadKDString("行政组织上级调整驳回", "OrgParentChangeMsgService_8", "hrmp-haos-business");
                title = String.format(ResManager.loadKDString("行政组织“%s”上级调整已被驳回。", "OrgParentChangeMsgService_9", "hrmp-haos-business"), org.getString("name"));
                actionId = 103142L;
                break;
            // Unmatched keys keep the empty tag and title and action 0, and these are still
            // written to the record.
            default:
                break;
        }
        // msgdesc is set from the tag rather than the title, so it repeats msgtag.
        msg.set("msgparams", SerializationUtils.serializeToBase64(params));
        msg.set("action", actionId);
        msg.set("msgtitle", subString(title, 255));
        msg.set("msgtag", subString(tag, 255));
        msg.set("msgdesc", subString(tag, 255));
        return params;
    }
}
