/*
 * Records project team change events: each changed record produces three linked rows (an event
 * summary, a data detail and an operation detail), all sharing one generated event id. The static
 * entry points turn history-versioning responses or raw records into "after" rows and "before"
 * rows, then hand them to the synchronized instance method on the shared singleton with data
 * source "20". That method fills the per-call fields (time, user, data source, bill map), which
 * the three builders read, and then saves each list in one batch. delEvent and the query helpers
 * find or remove the same three rows by event id.
 */
package kd.hr.haos.business.service.projectgroup.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ProjChangeEventService implements ProjectGroupMDConstants {

    /**
     * Entity numbers of the three event tables; the same event id links rows across all three.
     */
    final String PAGE_EVENT_SUM = "haos_projcheventsum";
    final String PAGE_EVENT_DETAIL = "haos_projcheventdetail";
    final String PAGE_OP_DETAIL = "haos_projchopdetail";

    static final String HAOS_PROJ_CHANGE_SCENE = "haos_projchangescene";
    static final String HAOS_PROJ_CHANGE_TYPE = "haos_projchangetype";
    static final String HAOS_PROJ_CHANGE_OPERATE = "haos_projchangeoperate";
    static final String CHANGE_DATE = "changedate";
    static final String PROJ_TEAM_ID = "projteamid";
    static final String DATA_SOURCE = "datasource";


    private static final Log log = LogFactory.getLog(ProjChangeEventService.class);

    /**
     * 本次操作时间
     */
    private Date now;
    /**
     * 当前用户
     */
    private long creatorId;

    /**
     * Per-call state. It is overwritten at the start of every accepted handleChangeEvent call and
     * read by the row builders during that call.
     */
    private String datasource = "";

    /**
     * Maps an after-version id to a bill id. It is null when the caller passes none, and then the
     * summary row gets no billid.
     */
    private Map<Long, Long> afterVidToBillIdMap;

    /**
     * 数据源定义，对应岗位信息定义
     */
    static final String DATASOURCE_POSITION = "10";

    static final String DATASOURCE_PROJECT_ROLE = "20";

    /**
     * Shared singleton. Its mutable fields are the reason the main handleChangeEvent is
     * synchronized.
     */
    private static final ProjChangeEventService INSTANCE = new ProjChangeEventService();

    public static ProjChangeEventService getInstance() {
        return INSTANCE;
    }


    public static void handleChangeEventHis(HisResponse<BatchVersionChangeRespData> hisResponse, Set<Long> currentBoIds, String entryNumber){
        // Only the first response entry whose entity number matches is used. With no match,
        // nothing is recorded.
        List<VersionChangeRespData> versionChangeRespDataList = hisResponse.getData().getVersionChangeRespDataList();
        VersionChangeRespData versionChangeRespData = versionChangeRespDataList.stream()
                .filter(s -> s.getEntityNumber().equals(entryNumber)).findFirst()
                .orElse(null);
        if (versionChangeRespData == null){
            return;
        }
        DynamicObject[] newDynamicObjects = versionChangeRespData.getNewDynamicObjects();
        // Keeps only non-current-version rows whose boid is in currentBoIds, so rows for other
        // business objects are ignored.
        DynamicObject[] afterData = Arrays.stream(newDynamicObjects).filter(dyn -> !dyn.getBoolean("iscurrentversion"))
                .filter(dyn -> currentBoIds.contains(dyn.getLong("boid")))
                .toArray(DynamicObject[]::new);
        // The before rows are placeholders that carry only id = the after row's sourcevid, plus
        // its boid. Example: after id 900 with sourcevid 800 gives beforeorg 800 and afterorg 900.
        DynamicObject[] beforeData = getBeforeDate(afterData);
        handleChangeEvent(afterData,beforeData);
    }

    public static void handleChangeEventHis(HisResponse<BatchVersionChangeRespData> hisResponse, String entryNumber, Boolean isUnifyChgScene){
        List<VersionChangeRespData> versionChangeRespDataList = hisResponse.getData().getVersionChangeRespDataList();
        VersionChangeRespData versionChangeRespData = versionChangeRespDataList.stream()
                .filter(s -> s.getEntityNumber().equals(entryNumber)).findFirst()
                .orElse(null);
        if (versionChangeRespData == null){
            return;
        }
        DynamicObject[] newDynamicObjects = versionChangeRespData.getNewDynamicObjects();
        handleChangeEventHis(isUnifyChgScene,newDynamicObjects);
    }

    public static void handleChangeEventHis(Boolean isUnifyChgScene, DynamicObject[] newDynamicObjects){
        DynamicObject changeSceneDyn = null;
        DynamicObject changeOperateDyn = null;
        DynamicObject changeTypeDyn = null;
        DynamicObject changeReasonDyn = null;
        // Scans every row, including current versions, and keeps the last non-null value of each
        // field, so later rows override earlier ones.
        if (isUnifyChgScene !=null && isUnifyChgScene){
            for (DynamicObject dyn :newDynamicObjects){
                if (dyn.get("changescene") != null){
                    changeSceneDyn = dyn.getDynamicObject("changescene");
                }
                if (dyn.get("changeoperate") != null) {
                    changeOperateDyn = dyn.getDynamicObject("changeoperate");
                }
                if (dyn.get("changetype") != null) {
                    changeTypeDyn = dyn.getDynamicObject("changetype");
                }
                if (dyn.get("changereason") != null){
                    changeReasonDyn = dyn.getDynamicObject("changereason");
                }
            }
        }
        // Unlike the boid-filtered overload, every non-current row is kept here.
        DynamicObject[] afterData = Arrays.stream(newDynamicObjects).filter(dyn -> !dyn.getBoolean("iscurrentversion"))
                .toArray(DynamicObject[]::new);
        DynamicObject[] beforeData = getBeforeDate(afterData);
        // The four values are copied only when a scene was found. Operate, type or reason can then
        // be set to null if no row carried them.
        if (changeSceneDyn != null){
            for (DynamicObject dyn : afterData){
                dyn.set("changescene",changeSceneDyn);
                dyn.set("changeoperate",changeOperateDyn);
                dyn.set("changetype",changeTypeDyn);
                dyn.set("changereason",changeReasonDyn);
            }
        }
        handleChangeEvent(afterData,beforeData);
    }

    /**
     * 记录项目团队变动
     */
    public static void handleChangeEvent(DynamicObject [] projTeamDy){
        //保存前在生效的值为保存后的履历
        long sourceVid = projTeamDy[0].getLong("sourcevid");
        HRBaseServiceHelper prjTeamHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
        DynamicObject hisDyn = prjTeamHelper.queryOne(sourceVid);
        hisDyn.set("changescene",projTeamDy[0].getDynamicObject("changescene"));
        hisDyn.set("changereason",projTeamDy[0].getDynamicObject("changereason"));
        hisDyn.set("changeoperate",projTeamDy[0].getDynamicObject("changeoperate"));
        DynamicObject [] hisDynArr = Collections.singletonList(hisDyn).toArray(new DynamicObject[0]);
        // The same record is passed as both before and after, so beforeorg and afterorg both equal
        // sourceVid.
        handleChangeEvent(hisDynArr,hisDynArr);
    }

    public static void handleCoopRelChangeEvent(DynamicObject[] coopRelDynArr){
        // Before and after are the same array, so each row's beforeorg equals its afterorg.
        handleChangeEvent(coopRelDynArr,coopRelDynArr);
    }

    private static void handleChangeEvent(DynamicObject[] afterData,DynamicObject[] beforeData){
        // Always uses the project-role data source, no bill map, and false for both flags.
        ProjChangeEventService.getInstance().handleChangeEvent(DATASOURCE_PROJECT_ROLE,beforeData,afterData,null,false,false);
    }

    private static DynamicObject[] getBeforeDate(DynamicObject[] afterData){
        HRBaseServiceHelper projectRoleHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
        List<DynamicObject> beforeData = new ArrayList<>(16);
        for (DynamicObject position : afterData){
            // Only id and boid are set, which is all the row builders read from a before row.
            DynamicObject object = projectRoleHelper.generateEmptyDynamicObject();
            object.set("id",position.getLong("sourcevid"));
            object.set("boid",position.getLong("boid"));
            beforeData.add(object);
        }
        return beforeData.toArray(new DynamicObject[0]);
    }

    /**
     * 新增/变动 提供更新数据 变动前数据
     * @param  beforeData
     * @param afterData
     */
    public synchronized void  handleChangeEvent(String datasource, DynamicObject[] beforeData, DynamicObject[] afterData,
                                               Map<Long, Long> afterVidToBillIdMap,boolean isInitSource,boolean isSendMsg) {
        // Returns without saving anything if the data source is not a key of datasourceEntity, or
        // if afterData is null or empty.
        if (!checkParams(datasource, afterData)) {
            return;
        }
        this.datasource = datasource;
        this.afterVidToBillIdMap = afterVidToBillIdMap;

        // 分析变动前数据
        Map<Long, DynamicObject> beforeMap;
        if (beforeData == null) {
            beforeMap = Maps.newHashMapWithExpectedSize(8);
        } else {
            // Before rows are matched to after rows by boid. On a duplicate boid the later row
            // wins: before ids 11 and 12, both with boid 5, keep 12.
            beforeMap = Arrays.stream(beforeData)
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"),
                            dynamicObject -> dynamicObject,
                            (dy1, dy2) -> dy2));
        }

        // One global id per after row, taken by position. The three rows built for a record share
        // it, and delEvent relies on that link.
        long[] eventIds = DB.genGlobalLongIds(afterData.length);
        int index = 0;

        List<DynamicObject> eventList = Lists.newArrayListWithExpectedSize(afterData.length);
        List<DynamicObject> eventDetailList = Lists.newArrayListWithExpectedSize(afterData.length);
        List<DynamicObject> opDetailList = Lists.newArrayListWithExpectedSize(afterData.length);

        // One timestamp and one creator for the whole batch.
        now =  new Date();
        creatorId = RequestContext.get().getCurrUserId();
        for (DynamicObject after : afterData) {
            long eventId = eventIds[index++];
            long boid = after.getLong("boid");
            // A missing before row is allowed; the builders then write beforeorg 0.
            DynamicObject before = beforeMap.get(boid);
            // 汇总事件单
            DynamicObject event = handleEventSum(after, before, eventId);
            eventList.add(event);
            // 数据明细
            DynamicObject eventDetail = handleEventDetail(after, before, eventId);
            eventDetailList.add(eventDetail);
            // 操作内容
            DynamicObject operDetail = handleOpDetail(after, before, eventId, datasource);
            opDetailList.add(operDetail);
        }

        // 保存所有事件单
        saveBatch(PAGE_EVENT_SUM, eventList);
        // 保存所有数据明细
        saveBatch(PAGE_EVENT_DETAIL, eventDetailList);
        // 保存所有操作内容
        saveBatch(PAGE_OP_DETAIL, opDetailList);


    }

    private boolean checkParams(String datasource, DynamicObject[] afterData) {
        if (!datasourceEntity.containsKey(datasource)) {
            return false;
        }

        if (afterData == null || afterData.length == 0) {
            return false;
        }

        return true;
    }

    /**
     * Instance map from data source code to entity number. Only its keys are used here, to
     * validate the data source.
     */
    Map<String, String> datasourceEntity = new HashMap<String, String>() {
        static final long serialVersionUID = 1L;
        {
            put(DATASOURCE_POSITION, "hbpm_positionhr");
            put(DATASOURCE_PROJECT_ROLE, "hbpm_projectrolesdetail");
        }
    };

    /**
     * 汇总事件单
     *
     * @param after
     * @param before
     * @return
     */
    private DynamicObject handleEventSum(DynamicObject after, DynamicObject before, Long eventId) {
        DynamicObject event = newEmptyDynamicObject(PAGE_EVENT_SUM);
        // Each row gets its own id from the ORM, separate from the shared event id.
        Long id = createId(PAGE_EVENT_SUM);
        event.set("id", id);
        event.set("creator", creatorId);
        event.set("createtime", now);
        event.set("event", eventId);
        event.set(DATA_SOURCE, datasource);
        event.set(PROJ_TEAM_ID, after.getLong("boid"));
        event.set("changescene", after.getString("changescene.id"));
        event.set("changereason", after.getString("changereason.id"));
        // The change date is the after row's bsed value.
        event.set(CHANGE_DATE,after.getDate("bsed"));
        event.set("beforeorg", before == null ? 0L : before.getLong("id"));
        event.set("afterorg", after.getLong("id"));
        // When a map is given but lacks this version id, the lookup yields null and billid is set
        // to null.
        if (afterVidToBillIdMap != null) {
            event.set("billid", afterVidToBillIdMap.get(after.getLong("id")));
        }
        return event;
    }

    /**
     * 数据明细
     *
     * @param after
     * @param before
     * @return
     */
    private DynamicObject handleEventDetail(DynamicObject after, DynamicObject before, Long eventId) {
        DynamicObject event = newEmptyDynamicObject(PAGE_EVENT_DETAIL);
        Long id = createId(PAGE_EVENT_DETAIL);
        event.set("id", id);
        event.set("creator", creatorId);
        event.set("createtime", now);
        event.set("event", eventId);
        event.set(DATA_SOURCE, datasource);
        event.set(PROJ_TEAM_ID, after.getLong("boid"));
        event.set("changescene", after.getString("changescene.id"));
        event.set("changereason", after.getString("changereason.id"));
        event.set(CHANGE_DATE, after.getDate("bsed"));
        event.set("beforeorg", before == null ? 0L : before.getLong("id"));
        event.set("afterorg", after.getLong("id"));
        return event;
    }

    /**
     * 操作内容
     *
     * @param after
     * @param before
     * @return
     */
    private DynamicObject handleOpDetail(DynamicObject after, DynamicObject before, Long eventId,String datasource) {
        DynamicObject operDetail = newEmptyDynamicObject(PAGE_OP_DETAIL);
        Long id = createId(PAGE_OP_DETAIL);
        // The change type is read only to derive the two flags below. The constants compared
        // against come from the implemented constants interface.
        long changeType = after.getLong("changetype.id");
        operDetail.set("id", id);
        operDetail.set("creator", creatorId);
        operDetail.set("createtime", now);
        operDetail.set("event", eventId);
        operDetail.set(DATA_SOURCE, datasource);
        operDetail.set(PROJ_TEAM_ID, after.getLong("boid"));
        operDetail.set("changeoperate", after.getLong("changeoperate.id"));
        operDetail.set(CHANGE_DATE, after.getDate("bsed"));
        operDetail.set("beforeorg", before == null ? 0L : before.getLong("id"));
        operDetail.set("afterorg", after.getLong("id"));

        //新增、变更上级为结构变动，停用之外的变动均为信息变动
        operDetail.set("istructchange", changeType == CHANGE_TYPE_NEW || changeType == CHANGETYPE_CHANGEPARENT);
        operDetail.set("isinfochange", changeType != CHANGETYPE_DISABLE_ID);
        return operDetail;
    }

    private static Long createId(String pageValue) {
        return ORM.create().genLongId(pageValue);
    }

    private DynamicObject newEmptyDynamicObject(String pageValue) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(pageValue);
        return new DynamicObject(dataEntityType);
    }

    /**
     *  根据项目团队id清除事件
     */
    public void delEvent(List<Long> projTeamIds) {
        HRBaseServiceHelper eventsumHelper = new HRBaseServiceHelper(PAGE_EVENT_SUM);
        // Event ids come from the summary rows of the given teams. They are collected before any
        // delete, so the detail deletes can still find their rows after the summary rows are gone.
        DynamicObject[] eventsums = eventsumHelper.queryOriginalArray("id,event",
                new QFilter[]{new QFilter(PROJ_TEAM_ID, "in", projTeamIds)});
        Set<Long> eventIds = Arrays.stream(eventsums).map(eventsum -> eventsum.getLong("event")).collect(Collectors.toSet());

        delEventSum(eventIds);
        ProjChangeEventService.getInstance().delEventDetail(eventIds);
        ProjChangeEventService.getInstance().delOpDetail(eventIds);
    }

    public Map<Long, List<DynamicObject>> getOpdetailByEventIds(List<Long> eventIds) {
        // Returns an empty map without querying when the ids are null or empty.
        if (eventIds == null || eventIds.size() == 0) {
            return Maps.newHashMapWithExpectedSize(8);
        }
        DynamicObject[] opDetails = selectOpDetail(eventIds);
        Map<Long, List<DynamicObject>> eventIdToDetailsMap = Maps.newHashMapWithExpectedSize(eventIds.size());
        Arrays.stream(opDetails).forEach(opDetail -> {
            Long eventId = opDetail.getLong("event");
            // Groups operation details by event id, creating each list the first time that event
            // id is seen.
            List<DynamicObject> details = eventIdToDetailsMap.get(eventId);
            if (details == null) {
                details = Lists.newArrayListWithExpectedSize(eventIds.size());
            }
            details.add(opDetail);
            eventIdToDetailsMap.put(eventId, details);
        });
        return eventIdToDetailsMap;
    }

    /**
     * The entity number decides which table the objects are saved to.
     */
    public void saveBatch(String entityPage, List<DynamicObject> dynamicObjects) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityPage);
        serviceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    public void delEventSum(Set<Long> eventIds) {
        HRBaseServiceHelper eventsumHelper = new HRBaseServiceHelper(PAGE_EVENT_SUM);
        QFilter[] qFilters = {new QFilter("event", "in", eventIds)};
        eventsumHelper.deleteByFilter(qFilters);
    }

    public void delEventDetail(Set<Long> eventIds) {
        HRBaseServiceHelper eventsumHelper = new HRBaseServiceHelper(PAGE_EVENT_DETAIL);
        QFilter[] qFilters = {new QFilter("event", "in", eventIds)};
        eventsumHelper.deleteByFilter(qFilters);
    }

    public void delOpDetail(Set<Long> eventIds) {
        HRBaseServiceHelper eventsumHelper = new HRBaseServiceHelper(PAGE_OP_DETAIL);
        QFilter[] qFilters = {new QFilter("event", "in", eventIds)};
        eventsumHelper.deleteByFilter(qFilters);
    }

    public DynamicObject[] selectOpDetail(List<Long> eventIds) {
        HRBaseServiceHelper eventsumHelper = new HRBaseServiceHelper(PAGE_OP_DETAIL);
        QFilter[] qFilters = {new QFilter("event", "in", eventIds)};
        // Loads full objects, not only selected fields, for all given event ids.
        return eventsumHelper.loadDynamicObjectArray(qFilters);
    }
}
