package kd.hr.haos.business.domain.service.impl.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

/**
 * 扩展维度二保存类
 */
public class SecondDimensionSaveChain extends AbstractMultiSaveService {

    private static DynamicDimensionEnum dynamicDimensionEnum = DynamicDimensionEnum.basicData2;

    public SecondDimensionSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, dynamicDimensionEnum.getEntryentityName());
        initDimensionInfoByStaffId(staffIdList);
        for (DynamicObject staffDyn : staffDynArr) {
            String enable = staffDyn.getString("enable");
            long staffId = staffDyn.getLong("id");
            List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
            logger.info("SecondDimensionSaveChain.init.entryDataFromDB.length:{}", CollectionUtils.isEmpty(entryDataFromDBList) ? "null" : entryDataFromDBList.size());
            // 仅启用的数据才记录已有分录
            if ("1".equals(enable) && !CollectionUtils.isEmpty(entryDataFromDBList)) {
                for (DynamicObject entryData : entryDataFromDBList) {
                    long dimensionId = entryData.getLong(dynamicDimensionEnum.getDimenSionIdentity() + "_id");
                    if (dimensionId != 0) {
                        long useOrgBoId = entryData.getLong("useorg.boid");
                        String key = useOrgBoId + "-" + dimensionId;
                        String dataStatus = entryData.getString("datastatus");
                        if (EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(dataStatus)) {
                            invalidIdList.add(key);
                        }
                        boEntryIdMap.put(key, entryData.getLong("id"));
                    }
                }
            }
        }
    }

    @Override
    protected final void initDimensionInfoByStaffId(List<Long> staffIdList) {
        QFilter dimensionFilter = new QFilter(dynamicDimensionEnum.getDimenSionIdentity(), "!=", 0L);
        // 组织权限过滤
        QFilter permFilter = StaffCommonService.getOrgPermQFilterForMultiEntry();
        dimensionFilter.and(permFilter);
        staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(dimensionFilter);
    }

    @Override
    protected void setEntryId(Long staffId, DynamicObject useOrgEntry) {
        List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
        if (!CollectionUtils.isEmpty(entryDataFromDBList)) {
            DynamicObjectCollection dimensionInfos = useOrgEntry.getDynamicObjectCollection(dynamicDimensionEnum.getEntryentityName());
            long useOrgBoId = useOrgEntry.getLong("buseorg.boid");
            setEntryField(dynamicDimensionEnum.getEntryBaseDataIdentity(), useOrgBoId, dimensionInfos, boEntryIdMap);
        }
    }
}
