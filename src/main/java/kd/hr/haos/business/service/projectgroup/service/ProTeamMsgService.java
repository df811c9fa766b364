/*
 * Publishes one change message per project team after a versioned save. From the batch history
 * response it takes the project-team base-info entry and keeps the new rows that are not the
 * current version. It groups those rows by boid and looks up each boid's name with one repository
 * query. It then publishes one action per group whose params hold the boid and the ids of its
 * rows. A single lazily created instance, obtained through getInstance, shares the id generator
 * and the cached empty team object.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

/**
 * @description 项目团队变更消息推送服务
 */
public class ProTeamMsgService {

    private static int MAX_TITLE_LENGTH = 50;

    private static final Log LOGGER = LogFactory.getLog(ProTeamMsgService.class);

    private final IdCreator idCreator = new IdCreator();
    private DynamicObject emptyPjt;

    /**
     * Holder idiom: the instance is created when getInstance is first called, and class
     * initialization ensures it is created only once.
     */
    private static class ProTeamMsgInstance {
        private static ProTeamMsgService INSTANCE = new ProTeamMsgService();
    }

    public static ProTeamMsgService getInstance() {
        return ProTeamMsgInstance.INSTANCE;
    }

    /**
     * 发送项目组织变更推送
     * @param hisResponse
     */
    public void sendProTeamChgMsg(HisResponse<BatchVersionChangeRespData> hisResponse) {
        if (hisResponse == null) {
            return;
        }
        List<VersionChangeRespData> versionChangeRespDataList = hisResponse.getData().getVersionChangeRespDataList();
        // Only the first entry for haos_projteambaseinfo is used; other entities in the batch send
        // nothing.
        VersionChangeRespData versionChangeRespData = versionChangeRespDataList.stream().filter(v -> v.getEntityNumber().equals("haos_projteambaseinfo"))
                .findFirst().orElse(null);
        if (versionChangeRespData == null) {
            return;
        }

        // Only rows whose iscurrentversion is false are kept, so current-version rows trigger no
        // message.
        DynamicObject[] hisData = Arrays
                .stream(versionChangeRespData.getNewDynamicObjects())
                .filter(dyn -> !dyn.getBoolean("iscurrentversion"))
                .toArray(DynamicObject[]::new);
        // hisData为空,不用发送推送.
        if (ObjectUtils.isEmpty(hisData)) {
            return;
        }
        LOGGER.info("ProjectGroupChangeOp.sendProTeamUpMsg is start,hisData.length={}", hisData.length);
        // Example: rows 11 and 12 with boid 5 and row 13 with boid 6 form two groups, so two
        // messages are published.
        Map<Long, List<DynamicObject>> boVsPjtList = Arrays.stream(hisData).collect(Collectors.groupingBy(dy -> dy.getLong("boid")));

        Map<Long, DynamicObject> idVsPjt = getIdVsPjtByQuery(hisData);

        LOGGER.info("ProjectGroupChangeOp.sendProTeamUpMsg is start,boVsPjtList.size={}", boVsPjtList.size());
        // The try wraps the whole loop, so an exception in one group stops the remaining groups
        // and is only logged, not rethrown.
        try {
            boVsPjtList.forEach((bo, pjt) ->
                HRProducerServiceHelper.publishAction(buildChangePublishInfo(bo, idVsPjt.getOrDefault(bo, getEmptyPjt()).getString("name"), pjt)));
        } catch (Exception exception) {
            LOGGER.error("ProjectGroupChangeOp.sendProTeamUpMsg sendProTeamChgMsg is Exception", exception);
        }
        LOGGER.info("ProjectGroupChangeOp.sendProTeamUpMsg is end");
    }

    private Map<Long, DynamicObject> getIdVsPjtByQuery(DynamicObject[] hisData) {
        // Reads only id and name for the distinct boids of the history rows, so the resulting map
        // is keyed by boid.
        DynamicObject[] pjts = PRJOrgRepository.getInstance().queryOriginalByPks("id, name", Arrays.stream(hisData).map(dy -> dy.getLong("boid")).collect(Collectors.toSet()));
        return Arrays.stream(pjts).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
    }

    private Map<String, Object> buildChangePublishInfo(long bo, String currentPjtName, List<DynamicObject> sameBoPjtList) {
        String msgTag = ResManager.loadKDString("项目团队变更", "ProTeamMsgService_0", "hrmp-haos-business", new Object[0]);
        StringBuilder msgTitle = new StringBuilder();
        String title = String.format(ResManager.loadKDString("项目团队“%1$s”变更已生效。", "ProTeamMsgService_1", "hrmp-haos-business", new Object[0]), currentPjtName);
        // Titles are cut to the first 50 characters; a 60-character formatted title keeps
        // characters 0 to 49.
        if (title.length() > MAX_TITLE_LENGTH) {
            title = title.substring(0, MAX_TITLE_LENGTH);
        }
        msgTitle.append(title);
        Map<String, Object> actionInfo = new HashMap<>();
        // Each message takes a fresh id from the shared IdCreator.
        actionInfo.put("msgNumber", String.valueOf(idCreator.getId()));
        actionInfo.put("senderId", 1L);
        actionInfo.put("sendTime", new Date());
        actionInfo.put("actionId", 1032102L);
        actionInfo.put("msgPubNo", "MP20221230001024");
        // The parameter map is serialized to a Base64 string before it is put into the action.
        actionInfo.put("params", SerializationUtils.serializeToBase64(buildProTeamChgMsgParam(bo, sameBoPjtList)));
        actionInfo.put("msgTitle", msgTitle.toString());
        actionInfo.put("msgDesc", ResManager.loadKDString("项目团队变更通知", "ProTeamMsgService_2", "hrmp-haos-business", new Object[0]));
        actionInfo.put("msgTag", msgTag);
        LOGGER.info("ProTeamMsgService.actionInfo,project.team.name={},actionInfo={}", currentPjtName, SerializationUtils.toJsonString(actionInfo));
        return actionInfo;
    }

    /**
     * Builds {boId, dataList: [{id}, ...]} with one entry per history row of the group, in list
     * order.
     */
    private Map<String, Object> buildProTeamChgMsgParam(long bo, List<DynamicObject> sameBoPjtList) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("boId", bo);
        List<Map<String, Object>> list = new ArrayList<>();
        msg.put("dataList", list);
        sameBoPjtList.forEach(pjt -> {
            Map<String, Object> map = new HashMap<>();
            map.put("id", pjt.getLong("id"));
            list.add(map);
        });
        LOGGER.info("ProTeamMsgService.buildProTeamChgMsgParam,msg={}", msg);
        return msg;
    }

    /**
     * 缓存空的项目团队对象，重复使用
     * @return
     */
    private DynamicObject getEmptyPjt() {
        // Lazy and unsynchronized; the object is built once per instance and reused for every boid
        // whose name was not found.
        if (emptyPjt == null) {
            emptyPjt = PRJOrgRepository.getInstance().genEmptyDy();
        }
        return emptyPjt;
    }


}
