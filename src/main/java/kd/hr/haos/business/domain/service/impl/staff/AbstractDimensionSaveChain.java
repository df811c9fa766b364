/*
 * Saves one dimension's entries of a staffing scheme (job, labor relation type or an extension
 * dimension) by matching page entries to saved detail rows on use-org boid plus dimension id. The
 * constructor loads the saved rows that have a dimension value and pass the org permission filter.
 * For enabled schemes only, it then records each row's id under its key and notes the keys whose
 * data status is the invalidated-before-change value. setEntryId later hands those ids to the
 * inherited setEntryField for each page entry.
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

/**
 * 维度分录保存类：按使用组织boid与维度id识别已有分录（职位、用工关系类型、扩展维度一二四）
 */
public abstract class AbstractDimensionSaveChain extends AbstractMultiSaveService {

    /** 明细上的维度字段 */
    private final String dimensionField;
    /** 页面分录上的维度字段 */
    private final String entryBaseDataField;

    protected AbstractDimensionSaveChain(DynamicObject[] staffDynArr, DynamicDimensionEnum dimensionEnum) {
        this(staffDynArr, dimensionEnum.getEntryentityName(), dimensionEnum.getDimenSionIdentity(),
                dimensionEnum.getEntryBaseDataIdentity());
    }

    protected AbstractDimensionSaveChain(DynamicObject[] staffDynArr, String entryName, String dimensionField,
                                         String entryBaseDataField) {
        super(staffDynArr, entryName);
        this.dimensionField = dimensionField;
        this.entryBaseDataField = entryBaseDataField;
        // Runs after both fields are assigned, because the query built there filters on
        // dimensionField.
        initDimensionInfoByStaffId(staffIdList);
        for (DynamicObject staffDyn : staffDynArr) {
            String enable = staffDyn.getString("enable");
            long staffId = staffDyn.getLong("id");
            List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
            logger.info("{}.init.entryDataFromDB.length:{}", getClass().getSimpleName(), CollectionUtils.isEmpty(entryDataFromDBList) ? "null" : entryDataFromDBList.size());
            // 仅启用的数据才记录已有分录
            if ("1".equals(enable) && !CollectionUtils.isEmpty(entryDataFromDBList)) {
                for (DynamicObject entryData : entryDataFromDBList) {
                    // Reads the raw id of the dimension; rows with no dimension value are skipped.
                    long dimensionId = entryData.getLong(dimensionField + "_id");
                    if (dimensionId != 0) {
                        long useOrgBoId = entryData.getLong("useorg.boid");
                        // The key joins use-org boid and dimension id; for example, boid 100 and
                        // dimension 7 give "100-7", the form that both invalidIdList and
                        // boEntryIdMap use.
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
        QFilter dimensionFilter = new QFilter(dimensionField, "!=", 0L);
        // 组织权限过滤
        QFilter permFilter = StaffCommonService.getOrgPermQFilterForMultiEntry();
        dimensionFilter.and(permFilter);
        staffIdVsEntryDataFromDBMap = getStaffInfoByStaffIdList(dimensionFilter);
    }

    @Override
    protected void setEntryId(Long staffId, DynamicObject useOrgEntry) {
        List<DynamicObject> entryDataFromDBList = staffIdVsEntryDataFromDBMap.get(staffId);
        if (!CollectionUtils.isEmpty(entryDataFromDBList)) {
            DynamicObjectCollection dimensionInfos = useOrgEntry.getDynamicObjectCollection(entryName);
            // The use-org boid comes from the page entry's buseorg field and is passed with that
            // entry's dimension collection and the keyed id map.
            long useOrgBoId = useOrgEntry.getLong("buseorg.boid");
            setEntryField(entryBaseDataField, useOrgBoId, dimensionInfos, boEntryIdMap);
        }
    }
}
