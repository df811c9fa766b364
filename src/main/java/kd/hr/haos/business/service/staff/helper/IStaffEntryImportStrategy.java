package kd.hr.haos.business.service.staff.helper;

/**
 * 组织人员编制分录导入策略
 */
public interface IStaffEntryImportStrategy {

    /**
     * 初始化校验所需数据
     */
    void init();

    /**
     * 校验导入数据，失败行写入导入日志并移除
     */
    void validAndTreatExcelDisplay();

    /**
     * 将导入值转换为导入属性值（编码/名称转为id）
     */
    void assembleImportPropValue();
}
