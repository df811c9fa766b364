package kd.hr.haos.business.domain.service.staff;

/**
 * 编制数据升级服务
 */
public interface IStaffUpgradeService {

    /**
     * 编制明细历史数据升级
     */
    void entryHisDataUpgrade();
}
