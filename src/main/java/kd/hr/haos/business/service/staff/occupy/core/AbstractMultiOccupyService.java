/*
 * Checks a staffing request against the occupancy entry stored under the request's key in the
 * shared result map, and leaves the headcount arithmetic to the parent class's common validation.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import java.util.List;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDetailBO;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;

/**
 * 多配备组适用的查询封装模型
 *
 */
public abstract class AbstractMultiOccupyService extends AbstractStaffOccupyService {

    public AbstractMultiOccupyService(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
    }

    @Override
    protected boolean occupyCalc(StaffQueryInParam staffQueryInParam, StaffQueryOutParam staffQueryOutParam) {

        // An empty result map means no limit applies, so the request passes and the chain goes on.
        if (CollectionUtils.isEmpty(staffOccupyResultMap)) {
            return true;
        }

        String occupyKey = getOccupyKey(staffQueryInParam);
        StaffDetailBO staffDetailBO = staffOccupyResultMap.get(occupyKey);
        // A key with no entry also passes without any check.
        if(staffDetailBO != null){
            return commonStaffNumValid(staffQueryInParam, staffQueryOutParam, staffDetailBO);
        }

        return true;
    }

    @Override
    protected String getKeyFieldName(StaffDetailBO staffDetailBO){
        // Reason messages for this family of checks name the dimension.
        return staffDetailBO.getDimensionName();
    }
}
