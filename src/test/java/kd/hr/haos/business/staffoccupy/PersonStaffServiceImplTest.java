package kd.hr.haos.business.staffoccupy;

import static kd.hr.haos.business.staffoccupy.StaffOccupyData.d;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.staff.service.IPersonStaffService;
import kd.hr.haos.business.service.staff.service.impl.PersonStaffServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;

class PersonStaffServiceImplTest {

    @BeforeEach
    void setUp() {
        StaffOccupyData.reset();
        StaffOccupyData.yearlyPlan(3, "2");
        StaffOccupyData.row("haos_staffactivity", "id", 1010L, "number", "1010_S", "controltype", "2", "staffactivitytype", "1");
    }

    private static DynamicObject[] rows(String entity) {
        return new HRBaseServiceHelper(entity).query("id, status, stafftype, bo", null);
    }

    @Test
    void entryInTransitIsScheduledConfirmedOrRolledBack() throws Exception {
        StaffUseInParam param = new StaffUseInParam();
        param.setBizBillId(1L);
        param.setChangeEventNumber("1010_S");
        param.setCandidateId(5L);
        param.setOrgTeamId(100L);
        param.setEffDate(d("2024-06-01"));
        List<StaffUseInParam> params = new ArrayList<>(Collections.singletonList(param));
        IPersonStaffService service = new PersonStaffServiceImpl();

        service.staffTry(params);

        assertEquals(1, rows("haos_personstaffinfo").length);
        assertEquals(1, rows("haos_personchangeevent").length);
        DynamicObject[] details = rows("haos_orgusestaffdetail");
        assertEquals(1, details.length);
        assertEquals("0", details[0].getString("status"));
        assertEquals("2", details[0].getString("stafftype"));
        assertEquals(500L, details[0].getLong("bo"));

        service.staffConfirm(params);
        assertEquals("1", rows("haos_orgusestaffdetail")[0].getString("status"));

        StaffUseInParam other = new StaffUseInParam();
        other.setBizBillId(2L);
        other.setChangeEventNumber("1010_S");
        other.setCandidateId(6L);
        other.setOrgTeamId(100L);
        other.setEffDate(d("2024-06-01"));
        service.staffTry(new ArrayList<>(Collections.singletonList(other)));
        assertEquals(2, rows("haos_orgusestaffdetail").length);
        service.staffRollback(Collections.singletonList(2L));
        assertEquals(1, rows("haos_orgusestaffdetail").length);
        assertEquals(1, rows("haos_personchangeevent").length);
    }

    @Test
    void hireOfADepEmpWithAnEffectingDimensionRowAddsNoSecondRow() throws Exception {
        StaffOccupyData.row("haos_staffactivity", "id", 1020L, "number", "1020_S", "controltype", "1", "staffactivitytype", "1");
        StaffOccupyData.row("haos_orgpersonstaffinfo", "id", 40L, "orgperson", 9L, "person", 8L, "orgteam", 100L, "status", "1");
        StaffUseInParam param = new StaffUseInParam();
        param.setBizBillId(3L);
        param.setChangeEventNumber("1020_S");
        param.setPersonId(8L);
        param.setDepEmpId(9L);
        param.setOrgTeamId(100L);
        param.setEffDate(d("2024-06-01"));

        new PersonStaffServiceImpl().syncAdd(new ArrayList<>(Collections.singletonList(param)));

        assertEquals(1, rows("haos_orgusestaffdetail").length);
        assertEquals(1, rows("haos_orgpersonstaffinfo").length);
    }
}
