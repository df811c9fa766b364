/*
 * Wraps one IStaffEntryImportStrategy and, on every handler call, runs its three steps in a fixed
 * order: init, then validAndTreatExcelDisplay, then assembleImportPropValue, without catching
 * their failures.
 */
package kd.hr.haos.business.service.staff.helper;

/**
 * 组织人员编制导入策略模式的上下文
 */
public class StaffEntryImportContext {

    private IStaffEntryImportStrategy staffEntryImportStrategy;

    public StaffEntryImportContext(IStaffEntryImportStrategy staffEntryImportStrategy) {
        this.staffEntryImportStrategy = staffEntryImportStrategy;
    }

    /**
     * 依次执行策略的初始化、校验与表格显示处理、导入属性值组装
     */
    public void handler() {
        staffEntryImportStrategy.init();
        staffEntryImportStrategy.validAndTreatExcelDisplay();
        staffEntryImportStrategy.assembleImportPropValue();
    }
}
