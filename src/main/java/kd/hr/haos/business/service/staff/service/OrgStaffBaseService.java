/*
 * Saves staffing detail rows together with their history versions, handling each entity
 * separately. Each public operation groups the parameter objects by entity name and collects three
 * things per entity: detail rows to save, history rows to save and history ids to delete. It then
 * writes them in one save call per entity. change makes rows effective from today and invalidates
 * the staff's effective rows that are no longer kept. saveTemp marks rows temporary and deletes
 * the staff's other rows. deleteTemp removes the given rows with their history, and in both delete
 * paths history goes before details.
 */
package kd.hr.haos.business.service.staff.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 编制明细（责任组织、使用组织、多维度）及其历史的保存
 */
public class OrgStaffBaseService extends AbstractStaffHistoryService implements IOpService {

    /**
     * Status codes written to datastatus on details and on the history versions built from them:
     * change writes EFFECTING and INVALIDED, saveTemp writes TEMP.
     */
    private static final String EFFECTING = EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue();

    private static final String INVALIDED = EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue();

    private static final String TEMP = EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue();

    /**
     * 变更：页面上的分录保存为当天生效的新版本；同一方案下既未保存也未标记为无变化的生效分录失效
     */
    @Override
    public void change(List<StaffHisParamBO> staffHisParamBOs) {
        // Truncated to the start of the day, so every row and version written in this call shares
        // one date and a second save on the same day carries the same effdt.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        // Each entity gets its own lists and one save; the LinkedHashMap keeps entities in order
        // of first appearance.
        groupByEntity(staffHisParamBOs).forEach((entityName, paramBOs) -> {
            List<DynamicObject> detailToSave = new ArrayList<>(16);
            List<DynamicObject> hisToSave = new ArrayList<>(16);
            List<Long> hisToDelete = new ArrayList<>(16);
            for (StaffHisParamBO paramBO : paramBOs) {
                // Rows in this set stay effective; it is a copy, so the additions at the end of
                // the loop leave the parameter's list untouched.
                Set<Long> keepIds = new HashSet<>(paramBO.getNoChangeIdList());
                for (DynamicObject detail : paramBO.getDyns()) {
                    // Must come first, so a new row has its id before its version is built and
                    // before that id goes into keepIds.
                    initDetail(entityName, detail);
                    // The lists are passed in so the row's current version can be closed out, or
                    // queued for deletion, before the new version is added.
                    endCurrentVersion(entityName, detail, today, hisToSave, hisToDelete);
                    detail.set("datastatus", EFFECTING);
                    detail.set("effdt", today);
                    detail.set("leffdt", OrgDateTimeUtil.BSLED);
                    hisToSave.add(newHisVersion(entityName, detail, today, EFFECTING));
                    detailToSave.add(detail);
                    // Without this, the query below would find the row just saved and invalidate
                    // it.
                    keepIds.add(detail.getLong("id"));
                }
                // A zero staff id has no stored rows to compare, so nothing is invalidated for
                // this parameter.
                if (paramBO.getStaffId() == 0L) {
                    continue;
                }
                // 页面上已去掉的分录失效
                QFilter filter = new QFilter("staff", "=", paramBO.getStaffId());
                filter.and("datastatus", "=", EFFECTING);
                // Full objects are loaded because they are changed and saved back, unlike saveTemp
                // which reads only id and vid.
                DynamicObject[] dbDetails = new HRBaseServiceHelper(entityName).loadDynamicObjectArray(new QFilter[]{filter});
                for (DynamicObject dbDetail : dbDetails) {
                    if (keepIds.contains(dbDetail.getLong("id"))) {
                        continue;
                    }
                    endCurrentVersion(entityName, dbDetail, today, hisToSave, hisToDelete);
                    dbDetail.set("datastatus", INVALIDED);
                    if (hisToDelete.contains(dbDetail.getLong("vid.id"))) {
                        // 当天生效的版本已删除且无新版本替代：改存当天起失效的版本，明细不早于生效日期结束
                        hisToSave.add(newHisVersion(entityName, dbDetail, today, INVALIDED));
                    } else {
                        // The old version stays as history, so the detail ends the day before: a
                        // save on day D gives leffdt D-1.
                        dbDetail.set("leffdt", HRDateTimeUtils.addDay(today, -1));
                    }
                    detailToSave.add(dbDetail);
                }
            }
            save(entityName, detailToSave, hisToSave, hisToDelete);
        });
    }

    /**
     * 暂存：分录保存为暂存状态，各自只保留一个暂存版本；同一方案下未在本次暂存中的分录及其历史删除
     */
    @Override
    public void saveTemp(List<StaffHisParamBO> staffHisParamBOs) {
        Date today = HRDateTimeUtils.truncateDate(new Date());
        groupByEntity(staffHisParamBOs).forEach((entityName, paramBOs) -> {
            List<DynamicObject> detailToSave = new ArrayList<>(16);
            List<DynamicObject> hisToSave = new ArrayList<>(16);
            List<Long> hisToDelete = new ArrayList<>(16);
            Set<Long> staffIds = new HashSet<>(16);
            Set<Long> keepIds = new HashSet<>(16);
            for (StaffHisParamBO paramBO : paramBOs) {
                if (paramBO.getStaffId() != 0L) {
                    staffIds.add(paramBO.getStaffId());
                }
                for (DynamicObject detail : paramBO.getDyns()) {
                    initDetail(entityName, detail);
                    // Read before status is overwritten: only a version the row already held as
                    // temporary is dropped, while an effective row's version stays in history.
                    long vid = detail.getLong("vid.id");
                    if (vid != 0L && TEMP.equals(detail.getString("datastatus"))) {
                        hisToDelete.add(vid);
                    }
                    detail.set("datastatus", TEMP);
                    hisToSave.add(newHisVersion(entityName, detail, today, TEMP));
                    detailToSave.add(detail);
                    // The row's own staff is collected too, so stored rows of that staff are
                    // checked even when the parameter carries no staff id.
                    staffIds.add(detail.getLong("staff.id"));
                    keepIds.add(detail.getLong("id"));
                }
            }
            List<Long> detailToDelete = new ArrayList<>(16);
            // No staff means no stored rows to compare, so the query is skipped.
            if (!staffIds.isEmpty()) {
                DynamicObject[] dbDetails = new HRBaseServiceHelper(entityName).queryOriginalArray("id, vid",
                        new QFilter[]{new QFilter("staff", "in", new ArrayList<>(staffIds))});
                for (DynamicObject dbDetail : dbDetails) {
                    // Any stored row of these staff left out of this save is deleted with its
                    // history; such ids never appear in keepIds, so they cannot overlap
                    // detailToSave.
                    if (!keepIds.contains(dbDetail.getLong("id"))) {
                        detailToDelete.add(dbDetail.getLong("id"));
                    }
                }
            }
            deleteDetails(entityName, detailToDelete);
            save(entityName, detailToSave, hisToSave, hisToDelete);
        });
    }

    /**
     * 删除明细及其全部历史版本
     */
    @Override
    public void deleteTemp(List<StaffHisParamBO> staffHisParamBOs) {
        groupByEntity(staffHisParamBOs).forEach((entityName, paramBOs) -> {
            // Ids are taken straight from the given rows, so a row never saved contributes id 0.
            List<Long> ids = paramBOs.stream().flatMap(paramBO -> paramBO.getDyns().stream())
                    .map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            deleteDetails(entityName, ids);
        });
    }

    private Map<String, List<StaffHisParamBO>> groupByEntity(List<StaffHisParamBO> staffHisParamBOs) {
        // groupingBy throws NullPointerException on a null entity name.
        return staffHisParamBOs.stream().collect(Collectors.groupingBy(StaffHisParamBO::getEntityName,
                LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * 新分录补齐id，未分配bo的分录以自身id为bo，未设置启用状态的分录随方案
     */
    private void initDetail(String entityName, DynamicObject detail) {
        // A new row gets an id here so it can be referenced by its history version and by keepIds.
        if (detail.getLong("id") == 0L) {
            detail.set("id", ORM.create().genLongId(entityName));
        }
        // Without an assigned bo, a row becomes its own business object, sharing its id.
        if (detail.getLong("bo") == 0L) {
            detail.set("bo", detail.getLong("id"));
        }
        // Only a null value is filled from the plan; an empty string is kept.
        if (detail.getString("enable") == null) {
            detail.set("enable", detail.getString("staff.enable"));
        }
    }

    private void deleteDetails(String entityName, List<Long> ids) {
        // Returns early so no delete is issued with an empty in-list.
        if (ids.isEmpty()) {
            return;
        }
        // History rows are matched by their reference field and removed before the details they
        // point at.
        new HRBaseServiceHelper(getHisEntityName(entityName))
                .deleteByFilter(new QFilter[]{new QFilter(getHisRefField(entityName), "in", ids)});
        new HRBaseServiceHelper(entityName).deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
    }

    private void save(String entityName, List<DynamicObject> detailToSave, List<DynamicObject> hisToSave,
            List<Long> hisToDelete) {
        // Order matters: old versions are deleted first, then new versions saved, then the
        // details.
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(getHisEntityName(entityName));
        if (!hisToDelete.isEmpty()) {
            hisHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", hisToDelete)});
        }
        LOGGER.info("OrgStaffBaseService.save {} details:{}, versions:{}", entityName, detailToSave.size(), hisToSave.size());
        hisHelper.save(hisToSave.toArray(new DynamicObject[0]));
        new HRBaseServiceHelper(entityName).save(detailToSave.toArray(new DynamicObject[0]));
    }
}
