/*
 * Publishes messages for organisation merges and splits. handleChangeMsg has the superclass
 * assemble messages from the organisations, the scene map, the merge flag and both data maps. It
 * saves them in one batch, re-queries the saved records by id and hands them to a PublishTask on
 * the inherited thread pool. setMsgParam only returns the map from the merge/split builder and
 * never touches msg.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.OrgChangeMsgServiceHelper;
import kd.hr.haos.business.task.PublishTask;

/**
 * @Description 行政组织消息事件-合并或者拆分
 */
public class OrgMergeOrSplitMsgService extends ChangeMsgServiceImpl {

    /** 行政组织数据包 **/
    private final Map<Long, DynamicObject> allBoIdMap;
    /** 新增组织数据包 **/
    private final Map<Long, DynamicObject> allAddBoIdMap ;
    /** 是否是合并 **/
    private boolean isMerge; // 合并：true; 拆分：false;

    public OrgMergeOrSplitMsgService(Map<Long, DynamicObject> allBoIdMap, Map<Long, DynamicObject> allAddBoIdMap,
                                     boolean isMerge) {
        super(null, null);
        this.allBoIdMap = allBoIdMap;
        this.allAddBoIdMap = allAddBoIdMap;
        this.isMerge = isMerge;
    }

    @Override
    public Map<String, Object> setMsgParam(DynamicObject msg, DynamicObject org, List<Long> sceneSub, String operateKey) {
        Map<String, Object> params = super.setMsgParamForMergeSplit(org, sceneSub, operateKey, allBoIdMap);
        return params;
    }

    @Override
    public void handleChangeMsg(List<DynamicObject> orgList, Map<Long, List<Long>> sceneSubMap, String operateKey) {
        List<DynamicObject> msgList = super.assembleMsgListForMergeAndSplit(orgList, sceneSubMap, isMerge, operateKey, allBoIdMap, allAddBoIdMap);
        // When nothing was assembled, the method returns before saving or publishing.
        if (msgList == null || CollectionUtils.isEmpty(msgList)) return;
        OrgChangeMsgServiceHelper.saveBatch(msgList);
        List<Long> ids = msgList.stream().map((msg)->msg.getLong("id")).collect(Collectors.toList());
        // Publishing uses the records as re-queried by their saved ids rather than the in-memory
        // list, and the task runs after this method returns.
        DynamicObject[] msgs=OrgChangeMsgServiceHelper.queryRetryMsgsById(ids);
        // 异步发布消息
        threadPool.execute(new PublishTask(Arrays.asList(msgs)));
    }
}
