/*
 * Plain holder that is filled once through its constructors and then only read. The lists are kept
 * as passed, so later changes the caller makes to them show through the getters.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编制明细历史保存参数：一个明细实体的待保存数据，以及同一方案下未变化和仅组织版本变化的分录
 */
public class StaffHisParamBO {

    /**
     * 明细实体标识
     */
    private String entityName;

    /**
     * 待保存的明细数据
     */
    private List<DynamicObject> dyns;

    /**
     * 内容未变化的分录id
     */
    private List<Long> noChangeIdList;

    /**
     * 仅组织版本变化的分录id
     */
    private List<Long> onlyOrgVersionChangeIdList;

    /**
     * 编制方案id，未指定时为0
     */
    private long staffId;

    /**
     * Defaults to empty lists and staffId 0, so readers can iterate the id lists without null
     * checks.
     */
    public StaffHisParamBO(String entityName, List<DynamicObject> dyns) {
        this(entityName, dyns, new ArrayList<>(0), new ArrayList<>(0), 0L);
    }

    public StaffHisParamBO(String entityName, List<DynamicObject> dyns, List<Long> noChangeIdList,
            List<Long> onlyOrgVersionChangeIdList, long staffId) {
        this.entityName = entityName;
        this.dyns = dyns;
        this.noChangeIdList = noChangeIdList;
        this.onlyOrgVersionChangeIdList = onlyOrgVersionChangeIdList;
        this.staffId = staffId;
    }

    public String getEntityName() {
        return entityName;
    }

    public List<DynamicObject> getDyns() {
        return dyns;
    }

    public List<Long> getNoChangeIdList() {
        return noChangeIdList;
    }

    public long getStaffId() {
        return staffId;
    }
}
