/*
 * Saves the org entries of a staffing scheme, for duty org or use org, as detail rows, reusing
 * saved rows matched by org boid. The constructor loads every saved row of the schemes. For
 * enabled schemes, it maps each org boid to its row id and notes the org ids of invalidated rows.
 * beforeInvokeStaff gives page entries those saved ids, and afterInvokeStaff gives new detail rows
 * the bo already used for their org or a newly generated one. saveTempStaffInfo turns page entries
 * into detail rows directly.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.bean.StaffHisParamBO;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织编制信息保存类：按组织boid复用已保存分录与明细bo（责任组织、使用组织）
 */
public abstract class AbstractOrgInfoSaveChain extends AbstractOrgStaffSaveService {

    /** 明细上的组织字段 */
    private final String orgField;
    /** 页面分录上的组织字段 */
    private final String entryOrgField;

    /**
     * 方案id -> 组织boid -> 已保存分录id
     */
    private Map<Long, Map<String, Long>> staffIdVsOrgBoEntryIdMap = Maps.newHashMapWithExpectedSize(16);

    protected AbstractOrgInfoSaveChain(DynamicObject[] staffDynArr, String entityName, String entryName, String orgField,
                                       String entryOrgField) {
        super(staffDynArr, entityName, entryName);
        this.orgField = orgField;
        this.entryOrgField = entryOrgField;
        // The always-true filter 1 = 1 adds no condition, so every saved row of the schemes is
        // loaded, without the permission filter the dimension chains use.
        staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(new QFilter("1", "=", 1));
        for (DynamicObject staffDyn : staffDynArr) {
            String enable = staffDyn.getString("enable");
            long staffId = staffDyn.getLong("id");
            List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
            logger.info("{}.init.entryDataFromDB.length:{}", getClass().getSimpleName(), CollectionUtils.isEmpty(entryDataFromDBList) ? "null" : entryDataFromDBList.size());
            // 仅启用的数据才记录已有分录
            if ("1".equals(enable) && !CollectionUtils.isEmpty(entryDataFromDBList)) {
                Map<String, Long> orgBoEntryIdMap = Maps.newHashMapWithExpectedSize(entryDataFromDBList.size());
                for (DynamicObject entryData : entryDataFromDBList) {
                    if (EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(entryData.getString("datastatus"))) {
                        // The invalid list records the org id, while the map below is keyed by the
                        // org boid.
                        invalidIdList.add(String.valueOf(entryData.getLong(orgField + ".id")));
                    }
                    // The boid becomes a string key; for example, org boid 500 on row 9 gives
                    // "500" -> 9, and a second row with the same boid replaces the first.
                    orgBoEntryIdMap.put(String.valueOf(entryData.getLong(orgField + ".boid")), entryData.getLong("id"));
                }
                staffIdVsOrgBoEntryIdMap.put(staffId, orgBoEntryIdMap);
            }
        }
    }

    /**
     * 页面分录按组织复用已保存分录的id
     */
    @Override
    protected void beforeInvokeStaff(DynamicObject[] staffDynArr) {
        for (DynamicObject staffDyn : staffDynArr) {
            // The map is null for schemes that are not enabled or have no saved rows.
            Map<String, Long> orgBoEntryIdMap = staffIdVsOrgBoEntryIdMap.get(staffDyn.getLong("id"));
            setEntryField(entryOrgField + ".boid", 0L, staffDyn.getDynamicObjectCollection(entryName), orgBoEntryIdMap);
        }
    }

    /**
     * 按组织复用已有明细的bo, 不存在时生成新的bo
     */
    @Override
    protected void afterInvokeStaff(List<StaffHisParamBO> staffHisParamBOs) {
        // Picks only this entity's detail rows whose bo is still 0.
        List<DynamicObject> curEntityDynList = staffHisParamBOs.stream()
                .filter(bo -> HRStringUtils.equals(bo.getEntityName(), entityName))
                .flatMap(bo -> bo.getDyns().stream())
                .filter(dyn -> dyn.getLong("bo") == 0L)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(curEntityDynList)) {
            return;
        }
        List<Long> orgBoIds = curEntityDynList.stream().map(dyn -> dyn.getLong(orgField + ".boid")).collect(Collectors.toList());
        DynamicObject[] dbDyns = new HRBaseServiceHelper(entityName).queryOriginalArray(orgField + ".boid, bo",
                new QFilter[]{new QFilter(orgField + ".boid", "in", orgBoIds)});
        // Rows without a bo are ignored, and when several rows share a boid the merge keeps the
        // first bo instead of letting toMap throw on the duplicate key.
        Map<Long, Long> orgBoIdVsBoMap = Arrays.stream(dbDyns).filter(dyn -> dyn.getLong("bo") != 0L)
                .collect(Collectors.toMap(dyn -> dyn.getLong(orgField + ".boid"), dyn -> dyn.getLong("bo"), (v1, v2) -> v1));
        long[] ids = ORM.create().genLongIds(entityName, curEntityDynList.size());
        for (int i = 0; i < curEntityDynList.size(); i++) {
            DynamicObject dyn = curEntityDynList.get(i);
            Long bo = orgBoIdVsBoMap.get(dyn.getLong(orgField + ".boid"));
            // Example: new rows for orgs 500 and 600, where org 500 already has bo 42: the first
            // row gets 42 and the second gets ids[1].
            dyn.set("bo", bo == null ? ids[i] : bo);
        }
    }

    /**
     * 暂存：页面分录去掉前缀后整体暂存
     */
    @Override
    protected void saveTempStaffInfo(DynamicObject[] staffDynArr, List<StaffHisParamBO> staffHisParamBOs) {
        for (DynamicObject staffDyn : staffDynArr) {
            DynamicObjectCollection entryCol = staffDyn.getDynamicObjectCollection(entryName);
            DynamicObjectCollection newCol = StaffCommonService.removePrefix(entryCol, entityName);
            // newCol is read by position alongside entryCol, so removePrefix must keep the order
            // and size of the page entries.
            for (int i = 0; i < newCol.size(); i++) {
                DynamicObject dyn = newCol.get(i);
                dyn.set("staff", staffDyn);
                dyn.set("enable", staffDyn.getString("enable"));
                setOrgBo(dyn, entryCol.get(i));
            }
            staffHisParamBOs.add(new StaffHisParamBO(entityName, Lists.newArrayList(newCol), Lists.newArrayListWithExpectedSize(0),
                    Lists.newArrayListWithExpectedSize(0), staffDyn.getLong("id")));
        }
    }

    /**
     * 组织明细另记的组织boid（默认无）
     */
    @Override
    protected void setSpecialField(Map<String, Object> param) {
        super.setSpecialField(param);
        // The hook receives the new detail row and its page entry from the param map under
        // "newDyn" and "entry".
        setOrgBo((DynamicObject) param.get("newDyn"), (DynamicObject) param.get("entry"));
    }

    /**
     * Empty by default, so only subclasses that override it record an extra org boid.
     */
    protected void setOrgBo(DynamicObject detail, DynamicObject entry) {
    }
}
