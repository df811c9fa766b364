/*
 * One occupation of a multi-dimension detail by a person's staff record, built as a
 * haos_muldimusestaff object. Its id is generated at construction, and the status, type and dates
 * are copied from the linked use-org occupation when converting, so they reflect that occupation
 * at conversion time.
 */
package kd.hr.haos.business.service.staff.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 多维度编制占用：控制主属在一条多维度明细上的占用
 */
public class MulDimUseStaffBo {

    /**
     * Entity metadata looked up once when the class loads and shared by all instances.
     */
    private static MainEntityType mulDimUseStaffEntityType = MetadataServiceHelper.getDataEntityType("haos_muldimusestaff");

    private final Long id;
    private final Long mulDimDetailId;
    private final Long bo;
    private final StaffPersonBo staffPersonBo;
    private final OrgUseStaffBo orgUseStaffBo;

    public MulDimUseStaffBo(Long mulDimDetailId, Long bo, StaffPersonBo staffPersonBo, OrgUseStaffBo orgUseStaffBo) {
        // Each instance gets a new id, so building two objects for the same detail yields two
        // rows.
        this.id = ID.genLongId();
        this.mulDimDetailId = mulDimDetailId;
        this.bo = bo;
        this.staffPersonBo = staffPersonBo;
        this.orgUseStaffBo = orgUseStaffBo;
    }

    public DynamicObject convertDynamicObject() {
        DynamicObject dy = new DynamicObject(mulDimUseStaffEntityType);
        dy.set("id", id);
        dy.set("muldimendetail", mulDimDetailId);
        dy.set("bo", bo);
        dy.set("personstaffinfo", staffPersonBo.getId());
        dy.set("orgusestaffdetail", orgUseStaffBo.getId());
        dy.set("status", orgUseStaffBo.getStatus());
        dy.set("stafftype", orgUseStaffBo.getType());
        dy.set("effdt", orgUseStaffBo.getEffdt());
        dy.set("leffdt", orgUseStaffBo.getLeffdt());
        // The use-org occupation stamps the creator and modify fields on the new object last.
        orgUseStaffBo.addDefaultInfo(dy);
        return dy;
    }

    public Long getId() {
        return id;
    }
}
