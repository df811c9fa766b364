/*
 * Data access for person staffing info records (haos_personstaffinfo), which carry a person or a
 * candidate. The lookups by candidate, or by person and candidate together, return only id and
 * those keys. The lookup by id loads whole records, and save writes records as given.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员编制信息（haos_personstaffinfo）：按人员或候选人记录一次
 */
public class PersonStaffInfoRepository {

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_personstaffinfo");

    private static class Instance {
        private static final PersonStaffInfoRepository INSTANCE = new PersonStaffInfoRepository();
    }

    public static PersonStaffInfoRepository getInstance() {
        return Instance.INSTANCE;
    }

    public DynamicObject[] queryPersonStaffInfoCandidateIds(List<Long> candidateIds) {
        return serviceHelper.query("id, candidate", new QFilter[]{new QFilter("candidate", "in", candidateIds)});
    }

    public DynamicObject[] queryById(List<Long> ids) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryBaseInfoByPersonIdsOrCandidateId(List<Long> personIds, List<Long> candidateIds) {
        // The two conditions are joined with or, so a record matches when its person is in
        // personIds or its candidate is in candidateIds; it need not match both.
        QFilter filter = new QFilter("person", "in", personIds).or(new QFilter("candidate", "in", candidateIds));
        return serviceHelper.query("id, person, candidate", new QFilter[]{filter});
    }

    public void save(DynamicObject[] dys) {
        serviceHelper.save(dys);
    }
}
