/*
 * Reads, writes and deletes person change events (entity haos_personchangeevent).
 * queryByBizBillIds loads the events for business bill ids as flat id rows, batch-loads the staff
 * persons, details and change activities they point to, and rebuilds each event as a new
 * DynamicObject holding full references. getDepEmpIdToReleasingDataMap takes the details queried
 * with the codes "3"/"4" for the given depemp ids, keeps the latest event of each detail, and
 * groups those events per depemp id by change event number.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.staff.OrgUseStaffDetailRepository;
import kd.hr.haos.business.domain.repository.staff.PersonStaffInfoRepository;
import kd.hr.haos.business.domain.service.staff.IPersonChangeEventService;
import kd.hr.haos.business.util.StaffActivityHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员变动事务服务层接口实现类
 */
public class PersonChangeEventServiceImpl extends AbstractUseStaffService implements IPersonChangeEventService,
    OrgStaffConstants {

    /**
     * Bound to haos_personchangeevent; every query and delete in this class goes through it.
     */
    protected HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_personchangeevent");

    @Override
    public void save(List<DynamicObject> personChangeEventList) {
        serviceHelper.save(personChangeEventList.toArray(new DynamicObject[0]));
    }

    @Override
    public DynamicObject[] queryByBizBillIds(List<Long> bizBillIds) {
        QFilter billIdsFilter = new QFilter("perevent", "in", bizBillIds);
        // Reads only the event id, perevent and the ids of the referenced records; those records
        // are resolved below in one batch per kind.
        DynamicObject[] events = serviceHelper.queryOriginalArray(
                "id,staffperson.id, orgusestaffdetail.id, changeevent.id ,perevent",
                new QFilter[] {billIdsFilter});
        List<Long> staffPersonIdList = Arrays.stream(events)
                .map(event -> event.getLong("staffperson.id")).collect(Collectors.toList());
        List<Long> staffDetailIdList = Arrays.stream(events)
                .map(event -> event.getLong("orgusestaffdetail.id")).collect(Collectors.toList());
        // One query per referenced entity instead of one per event.
        DynamicObject[] staffPersons = PersonStaffInfoRepository.getInstance().queryById(staffPersonIdList);
        DynamicObject[] staffDetails = OrgUseStaffDetailRepository.getInstance().queryOrgUseStaffByUidList(staffDetailIdList);
        // 任职记录id与对象映射
        Map<Long, DynamicObject> personIdToDynMap = Arrays.stream(staffPersons)
                .collect(Collectors.toMap(person -> person.getLong("id"), person -> person));
        // 控制主属表id-控制主属表对象
        Map<Long, DynamicObject> staffDetailIdToDynMap = Arrays.stream(staffDetails)
                .collect(Collectors.toMap(detail -> detail.getLong("id"), detail -> detail));

        Map<Long, DynamicObject> staffActivitydToDynMap = StaffActivityHelper.getStaffActivityIdToDynMap();

        // Sized from the bill id count, but the list grows to the number of events found.
        List<DynamicObject> eventList = Lists.newArrayListWithExpectedSize(bizBillIds.size());
        MainEntityType dataEntityType = MetadataServiceHelper
                .getDataEntityType("haos_personchangeevent");
        for (DynamicObject event : events) {
            // A fresh object of the event type carries full referenced objects; an id missing from
            // a lookup map leaves that reference null.
            DynamicObject eventNew = new DynamicObject(dataEntityType);
            eventNew.set("id", event.getLong("id"));
            eventNew.set("staffperson", personIdToDynMap.get(event.getLong("staffperson.id")));
            eventNew.set("orgusestaffdetail", staffDetailIdToDynMap.get(event.getLong("orgusestaffdetail.id")));
            eventNew.set("changeevent", staffActivitydToDynMap.get(event.getLong("changeevent.id")));
            eventNew.set("perevent", event.getLong("perevent"));
            eventList.add(eventNew);
        }
        return eventList.toArray(new DynamicObject[0]);
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        QFilter idsFilter = new QFilter("id", "in", ids);
        serviceHelper.deleteByFilter(new QFilter[]{idsFilter});
    }

    @Override
    public Map<Long, Map<String, DynamicObject>> getDepEmpIdToReleasingDataMap(List<Long> depEmpIdList) {
        // Details for the depemp ids, queried with the codes "3" and "4".
        DynamicObject[] orgUseStaffDetails = OrgUseStaffDetailRepository.getInstance()
            .queryAllOrgUseStaffByPersonStaffInfoIds(depEmpIdList,
                new String[] {"3", "4"});
        List<Long> orgUseStaffDetailIdList = Arrays.stream(orgUseStaffDetails)
                .map(orgUseStaffDetail -> orgUseStaffDetail.getLong("id")).collect(Collectors.toList());
        // Filters the events to those that point at one of the details just found.
        QFilter orgUseStaffFilter = new QFilter("orgusestaffdetail", "in", orgUseStaffDetailIdList);
        // Sorting by effdt and then id, both descending, puts the latest event of each detail
        // first, so the merge below keeps it (equal effdt goes to the higher id).
        DynamicObject[] events = serviceHelper.query("id,perevent,changeevent,"
                + "effdt,orgusestaffdetail", new QFilter[] {orgUseStaffFilter},"effdt desc,id desc");

        // 变动记录，按排序保留每个控制主属最新的一条
        Map<Long, DynamicObject> orgUseStaffIdToEventMap = Arrays.stream(events)
                .collect(Collectors.toMap(event -> event.getLong("orgusestaffdetail.id"), event -> event,
                        (first, second) -> first));
        // < 任职经历id，与正在执行的数据相关的>
        Map<Long, Map<String, DynamicObject>> depEmpIdToReleasingDataMap = Maps
            .newHashMapWithExpectedSize(orgUseStaffDetails.length);
        for (DynamicObject detail : orgUseStaffDetails) {
            Long id = detail.getLong("id");
            Long depEmpId = detail.getLong("orgperson_id");
            // A depemp id's inner map is kept only once an event is found, so depemp ids whose
            // details have no events are absent from the result.
            Map<String, DynamicObject> releaseingData = depEmpIdToReleasingDataMap.get(depEmpId);
            if (releaseingData == null) {
                releaseingData = Maps.newHashMapWithExpectedSize(8);
            }
            DynamicObject event = orgUseStaffIdToEventMap.get(id);
            if (event != null) {
                String number = event.getDynamicObject("changeevent").getString("number");
                // When two details of one depemp id have events with the same change event number,
                // the event of the detail that comes first in orgUseStaffDetails wins.
                if (!releaseingData.containsKey(number)) {
                    // 每个变动事务编码只保留第一条
                    releaseingData.put(number, event);
                }
                depEmpIdToReleasingDataMap.put(depEmpId, releaseingData);
            }
        }
        return depEmpIdToReleasingDataMap;
    }

    @Override
    public DynamicObject[] queryByBizStaffPersonAndChangeEventId(List<Long> staffPersonIdList, Long changeEventId) {
        // Both conditions must hold: staff person in the list and the given change event id.
        QFilter filter = new QFilter("staffperson.id", "in", staffPersonIdList);
        filter.and(new QFilter("changeevent.id", "=", changeEventId));
        // Loads complete event objects, unlike the id-only read in queryByBizBillIds.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }
}
