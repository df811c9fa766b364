/*
 * Reads and deletes person change events (haos_personchangeevent) by the orgusestaffdetail rows
 * they belong to, always selecting the FIELDS list. queryEventByUidList is a second name for
 * queryByUId, and delete removes events by their own ids.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员变动事件（haos_personchangeevent）：每条控制主属对应的变动事件
 */
public class PersonChangeEventRepository {

    private static final String FIELDS = "id, perevent, effdt, eventtype, changeevent, staffperson, orgusestaffdetail";

    /**
     * Protected, so subclasses such as PersonChangeEventServiceRepository can query the same
     * entity through it.
     */
    protected final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_personchangeevent");

    private static class Instance {
        private static final PersonChangeEventRepository INSTANCE = new PersonChangeEventRepository();
    }

    public static PersonChangeEventRepository getInstance() {
        return Instance.INSTANCE;
    }

    public DynamicObject[] queryByUId(List<Long> orgUseStaffDetailIds) {
        return serviceHelper.query(FIELDS, new QFilter[]{new QFilter("orgusestaffdetail", "in", orgUseStaffDetailIds)});
    }

    public DynamicObject[] queryEventByUidList(List<Long> orgUseStaffDetailIds) {
        return queryByUId(orgUseStaffDetailIds);
    }

    public void delete(List<Long> ids) {
        serviceHelper.deleteByFilter(new QFilter("id", "in", ids));
    }
}
