/*
 * Turns a person row from a transaction view into a person-staff-info record for an org-use staff
 * object. The id for each person is shared through the person-to-staff-person mapping in the staff
 * context. init must run before getId or convertToDynamicObject. It reuses the id of a person
 * already in the mapping and marks the object as not needing creation; otherwise it generates a
 * new id and records it. A second StaffPersonBo for the same person in the same context therefore
 * yields no new record.
 */
package kd.hr.haos.business.service.staff.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;

/**
 * @description: 人员对象
 */
public class StaffPersonBo extends AbstractStaffPerson implements OrgStaffConstants {

    /**
     * The entity type is resolved once when the class loads and is used for every record built.
     */
    private static MainEntityType personStaffInfoEntityType = MetadataServiceHelper.getDataEntityType("haos_personstaffinfo");
    private Long id;
    private Long candidateId;//候选人
    private Long personId;//关联人员
    private OrgUseStaffBo orgUseStaffBo;//组织使用编制对象
    private boolean needCreate = true;//是否需要新增

    public StaffPersonBo(DynamicObject dynamicObject, OrgUseStaffBo orgUseStaffBo) {
        this.orgUseStaffBo = orgUseStaffBo;//引用
        this.candidateId = dynamicObject.getLong("candidate_id");//事务视图中的id
        this.personId = dynamicObject.getLong("person_id");//事务视图中的id
    }

    /**
     * Without this call, id stays null and needCreate stays true, so convertToDynamicObject would
     * build a record with a null id.
     */
    public void init() {
        //映射map中找到
        if (orgUseStaffBo.getStaffContext().getPersonAndStaffPersonMapping().containsKey(this.personId)) {
            this.id = orgUseStaffBo.getStaffContext().getPersonAndStaffPersonMapping().get(this.personId);
            //数据库中已存在，不需要新增
            this.needCreate = false;
        } else {
            // The new id goes into the shared mapping right away, so later objects for the same
            // personId in this context reuse it.
            this.id = ID.genLongId();
            orgUseStaffBo.getStaffContext().getPersonAndStaffPersonMapping().put(this.personId, this.id);
        }
    }

    public Long getId() {
        return id;
    }

    @Override
    public DynamicObject convertToDynamicObject() {
        // Returns null for people already stored, so callers must skip null results.
        if (!this.isNeedCreate()) {
            return null;
        }
        DynamicObject dy = new DynamicObject(personStaffInfoEntityType);
        dy.set("id", this.id);
        dy.set("candidate", this.candidateId);
        dy.set("person", this.personId);
        dy.set("status", "1");
        addDefaultInfo(dy);
        return dy;
    }

    public boolean isNeedCreate() {
        return needCreate;
    }

}
