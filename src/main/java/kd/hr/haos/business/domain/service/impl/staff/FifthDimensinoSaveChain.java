/*
 * Saves the fifth dynamic dimension, using the entry collection and field names given by
 * DynamicDimensionEnum.basicData5. The constructor loads stored rows with a non-zero dimension
 * that pass the organisation permission filter. For each enabled staff it then builds
 * "useOrgBoId-dimensionId" keys, maps each one to its stored entry id in boEntryIdMap, and adds
 * invalidated ones to invalidIdList. setEntryId later uses that map to give page rows their stored
 * ids.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

public class FifthDimensinoSaveChain extends AbstractMultiSaveService {

    private static DynamicDimensionEnum dynamicDimensionEnum = DynamicDimensionEnum.basicData5;

    public FifthDimensinoSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, dynamicDimensionEnum.getEntryentityName());

        // 初始化staffIdList 所有获取到库里的已保存列表
        initDimensionInfoByStaffId(staffIdList);

        // 获取页面值, 并组合使用组织和维度得到此次页面保存的无效列表
        for (DynamicObject staffDyn: staffDynArr) {

            String enable = staffDyn.getString("enable");

            long staffId = staffDyn.getLong("id");
            List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
            logger.info("FourthDimensionSaveChain.init.entryDataFromDB.length:{}", CollectionUtils.isEmpty(entryDataFromDBList)? "null" : entryDataFromDBList.size());
            // Only staff whose enable value is "1" and that have stored rows add keys.
            if ("1".equals(enable) && !CollectionUtils.isEmpty(entryDataFromDBList)) {

                for (DynamicObject entryData: entryDataFromDBList) {
                    long dimensionId = entryData.getLong(dynamicDimensionEnum.getDimenSionIdentity() + "_id");

                    if( dimensionId!= 0L ) {
                        long useOrgBoId = entryData.getLong("useorg.boid");

                        // Example: boId 100 and dimension 7 give "100-7"; a later row with the
                        // same key overwrites the id in boEntryIdMap.
                        String key = useOrgBoId + "-" + dimensionId;
                        String dataStatus  = entryData.getString("datastatus");
                        if (EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(dataStatus)) {
                            invalidIdList.add(key);
                        }
                        boEntryIdMap.put(key, entryData.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * 查询已保存且维度不为0的分录数据
     * @param staffIdList
     */
    @Override
    protected final void initDimensionInfoByStaffId(List<Long> staffIdList) {
        // Stored rows whose dimension is 0 are left out at query time.
        QFilter jobFilter = new QFilter(dynamicDimensionEnum.getDimenSionIdentity(), "!=", 0L);

        // 需要过滤使用的组织boid(id)
        QFilter permFilter = StaffCommonService.getOrgPermQFilterForMultiEntry();
        // The permission filter is combined into jobFilter, and that one filter is passed as the
        // otherFilter of the staff query.
        jobFilter.and(permFilter);

        staffIdVsEntryDataFromDBMap =  getStaffInfoByStaffIdList(jobFilter);
    }

    /**
     * 为页面分录设置已保存的分录id
     */
    @Override
    protected void setEntryId(Long staffId, DynamicObject useOrgEntry) {

        List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
        // A staff with no stored rows keeps the ids its page rows already had.
        if (CollectionUtils.isEmpty(entryDataFromDBList)) {
            return;
        }
        DynamicObjectCollection jobInfos = useOrgEntry.getDynamicObjectCollection(dynamicDimensionEnum.getEntryentityName());
        long useOrgBoId = useOrgEntry.getLong("buseorg.boid");
        // Keys are built the same way as in the constructor, so a page row gets the id of the
        // stored row with the same use-org boId and dimension.
        setEntryField(dynamicDimensionEnum.getEntryBaseDataIdentity(), useOrgBoId, jobInfos, boEntryIdMap);
    }

}
