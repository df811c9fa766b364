/*
 * Upgrades historical staff entry data by calling three static StaffHisDataUpgradeHelper steps in
 * a fixed sequence; it holds no state of its own.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import kd.hr.haos.business.domain.service.impl.staff.helper.StaffHisDataUpgradeHelper;
import kd.hr.haos.business.domain.service.staff.IStaffUpgradeService;

/**
 * @Description 人员编制升级域服务实现类
 */
public class StaffUpgradeServiceImpl implements IStaffUpgradeService {
    /**
     * The steps run one after another on the calling thread, so an exception in one step keeps the
     * later steps from running.
     */
    @Override
    public void entryHisDataUpgrade() {
        // step1 升级历史版本数据中，分录boid丢失
        StaffHisDataUpgradeHelper.upgradeEntryBoId();
        // step2 升级历史已被禁用中的数据，多版本表数据存在，但是分录数据缺失
        StaffHisDataUpgradeHelper.upgradeEnableInDisableStaffData();
        // step3 升级已有数据中多版本数据存在，但是由于各种原因，在分录表中获取不到关联多版本的记录
        StaffHisDataUpgradeHelper.upgradeRepeatData();
    }
}
