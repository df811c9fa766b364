/*
 * Matches the incoming position entries ("centryentity") of staff records to entries already
 * stored. The constructor loads stored entries that have a non-zero duty work role and pass the
 * org permission filter. For enabled staff (enable "1") it maps each key "useorg boid-dutyworkrole
 * id" to the stored entry id in boEntryIdMap and adds keys with the invalided status to
 * invalidIdList. setEntryId later uses that map to give each incoming entry the id of its stored
 * match.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

/**
 * 岗位信息保存类
 */
public class PositionInfoSaveChain extends AbstractMultiSaveService {


    public PositionInfoSaveChain(DynamicObject[] staffDynArr) {
        // The superclass is set up first; the fields filled below (staffIdVsEntryDataFromDBMap,
        // boEntryIdMap, invalidIdList) are used here before any other method runs.
        super(staffDynArr, "centryentity");
        List<Long> staffIdList = Arrays.stream(staffDynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        initDimensionInfoByStaffId(staffIdList);
        for (DynamicObject staffDyn : staffDynArr) {
            String enable = staffDyn.getString("enable");
            long staffId = staffDyn.getLong("id");
            List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
            logger.info("PositionInfoSaveChain.init.entryDataFromDB.length:{}",
                    CollectionUtils.isEmpty(entryDataFromDBList) ? "null" : entryDataFromDBList.size());
            // 仅启用的数据才记录已有分录
            if( "1".equals(enable)  && !CollectionUtils.isEmpty(entryDataFromDBList)){
                for (DynamicObject entryData : entryDataFromDBList) {
                    long dutyWorkRoleId = entryData.getLong("dutyworkrole.id");
                    if(dutyWorkRoleId != 0){
                        long useOrgBoId = entryData.getLong("useorg.boid");
                        // For example, useorg boid 100 and duty work role 7 give the key "100-7".
                        String key = useOrgBoId + "-" + dutyWorkRoleId;
                        String dataStatus = entryData.getString("datastatus");
                        // An entry whose datastatus equals CHANGE_BEFORE_STATUS_INVALIDED is
                        // listed in invalidIdList and still gets its id recorded in boEntryIdMap.
                        if(EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(dataStatus)){
                            invalidIdList.add(key);
                        }
                        // A later entry with the same key replaces the id stored earlier.
                        boEntryIdMap.put(key, entryData.getLong("id"));
                    }
                }
            }
        }
    }

    @Override
    protected final void initDimensionInfoByStaffId(List<Long> staffIdList) {
        // 只查询设置了岗位的分录
        QFilter dutyWorkRoleFilter = new QFilter("dutyworkrole", "!=", 0L);
        // 组织权限过滤
        QFilter permFilter = StaffCommonService.getOrgPermQFilterForMultiEntry();
        dutyWorkRoleFilter.and(permFilter);
        staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(dutyWorkRoleFilter);
    }


    @Override
    protected void setEntryId(Long staffId, DynamicObject useOrgEntry) {
        List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
        // Staff with no stored entries are skipped, so their incoming entries keep whatever ids
        // they already have.
        if(!CollectionUtils.isEmpty(entryDataFromDBList)){
            DynamicObjectCollection positionInfos = useOrgEntry.getDynamicObjectCollection("centryentity");
            long useOrgBoId = useOrgEntry.getLong("buseorg.boid");
            // Keys incoming entries by the buseorg boid and cdutyworkrole id, the same "boid-role"
            // form the constructor used to fill boEntryIdMap.
            setEntryField("cdutyworkrole.id", useOrgBoId, positionInfos, boEntryIdMap);
        }
    }
}
