/*
 * Save node for the third dynamic dimension in the staff entry save chain. The constructor loads
 * stored entry rows for the batch's staff ids, keeping only rows whose dimension value is non-zero
 * and that pass the entry-level org permission filter. For enabled staff it maps a key of use-org
 * boid and dimension id to the stored entry id. setEntryId then hands that map, together with each
 * incoming use-org entry, to setEntryField.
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

public class ThirdDimensionSaveChain extends AbstractMultiSaveService {

    /**
     * Fixed to basicData3. Every entity name, field identity and key in this class is derived from
     * this value.
     */
    private static DynamicDimensionEnum dynamicDimensionEnum = DynamicDimensionEnum.basicData3;

    public ThirdDimensionSaveChain(DynamicObject[] staffDynArr) {
        super(staffDynArr, dynamicDimensionEnum.getEntryentityName());
        // Loads the stored rows using the staffIdList held by the parent class, before any maps
        // are filled. The load method is final, so subclasses cannot change it.
        initDimensionInfoByStaffId(staffIdList);
        for (DynamicObject staffDyn : staffDynArr) {
            String enable = staffDyn.getString("enable");
            long staffId = staffDyn.getLong("id");
            List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
            logger.info("ThirdDimensionSaveChain.init.entryDataFromDB.length:{}", CollectionUtils.isEmpty(entryDataFromDBList) ? "null" : entryDataFromDBList.size());
            // get唯一key，判断是新增还是更改
            if ("1".equals(enable) && !CollectionUtils.isEmpty(entryDataFromDBList)) {
                for (DynamicObject entryData : entryDataFromDBList) {
                    long dimensionId = entryData.getLong(dynamicDimensionEnum.getDimenSionIdentity() + "_id");
                    // Rows with dimension id 0 are skipped. For example, use-org boid 1001 with
                    // dimension 2002 gives the key "1001-2002". When two rows share a key, the
                    // later row's id replaces the earlier one in boEntryIdMap.
                    if (dimensionId != 0) {
                        long useOrgBoId = entryData.getLong("useorg.boid");
                        String key = useOrgBoId + "-" + dimensionId;
                        String dataStatus = entryData.getString("datastatus");
                        // 如果该条记录是invalided状态，那么收集起来，组装bo的时候剔除掉,实际不会存删除状态的数据，所以理论上应该不会存在这个情况
                        if (EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue().equals(dataStatus)) {
                            // An invalidated row is both listed in invalidIdList and still mapped
                            // in boEntryIdMap.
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
        // Selects only rows whose dimension field is non-zero, combined with the org permission
        // filter for multi-entry data.
        QFilter jobFilter = new QFilter(dynamicDimensionEnum.getDimenSionIdentity(), "!=", 0L);
        // 增加分录级权限
        QFilter permFilter = StaffCommonService.getOrgPermQFilterForMultiEntry();
        jobFilter.and(permFilter);
        staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(jobFilter);
    }

    @Override
    protected void setEntryId(Long staffId, DynamicObject useOrgEntry) {
        List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
        if (!CollectionUtils.isEmpty(entryDataFromDBList)) {
            DynamicObjectCollection jobInfos = useOrgEntry.getDynamicObjectCollection(dynamicDimensionEnum.getEntryentityName());
            long useOrgBoId = useOrgEntry.getLong("buseorg.boid");
            setEntryField(dynamicDimensionEnum.getEntryBaseDataIdentity(), useOrgBoId, jobInfos, boEntryIdMap);
        }
    }

}
