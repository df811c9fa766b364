package kd.hr.haos.business.domain.service.orgmsg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Org change messages: builds, saves and publishes the change messages of changed admin orgs.
 */
public interface ChangeMsgService {

    /**
     * Builds one change message per changed org, saves and publishes them.
     *
     * @param orgList     the changed orgs
     * @param sceneSubMap sub-scenes of the change scene, keyed by org.id
     * @param operateKey  the operation ("C" effective, "submit", "auditing", "unsubmit", "reject"...)
     */
    void handleChangeMsg(List<DynamicObject> orgList, Map<Long, List<Long>> sceneSubMap, String operateKey);

    /**
     * Publishes saved messages again (messages that failed to send).
     */
    void retrySendMsgs(DynamicObject[] msgs);
}
