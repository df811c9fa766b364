/*
 * Runs three plan validators against one unsaved plan that conflicts with stored data, and expects
 * each validator to report exactly one problem. A stored, enabled 2024 plan named Plan already
 * uses the org Sales. The target plan has the same name, year and org, and a dimension count above
 * its org's limit.
 */
package kd.hr.haos.business.staffform;

import static kd.hr.haos.business.staffform.StaffEntryHelperTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.staff.valid.calibrator.OrgStaffNameValidator;
import kd.hr.haos.business.service.staff.valid.calibrator.OrgUniqueValidator;
import kd.hr.haos.business.service.staff.valid.calibrator.StaffElasticCountValidator;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidContext;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidService;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class StaffValidatorsTest {

    @BeforeEach
    void setUp() throws Exception {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(1L, 1L));
        save("haos_adminorgdetail", "id", 100L, "boid", 100L, "name", "Sales", "enable", "1", "iscurrentversion", "1");
        // The staff cycle that the target plan refers to.
        save("haos_staffcycle", "id", 1020L, "number", "1020_S");
        // Stored plan 2 and its active use-org row for org 100 are what make the target's name and
        // org already taken.
        save("haos_staff", "id", 2L, "name", "Plan", "enable", "1", "year", HRDateTimeUtils.parseDate("2024-01-01"));
        save("haos_useorgdetail", "id", 21L, "staff", 2L, "useorg", 100L, "useorgbo", 100L, "enable", "1", "datastatus", "1");
    }

    /**
     * Wraps the target in a validation context and returns the problems found; an empty list means
     * the check passed.
     */
    private static List<CalibratorBean> valid(OrgStaffValidService validator, DynamicObject target) {
        return validator.valid(new OrgStaffValidContext(target));
    }

    @Test
    void planWithTakenNameOrgAndTooManyPositionsFailsEachCheck() throws Exception {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("haos_staff");
        // The target's id 1 differs from the stored plan's id 2.
        target.set("id", 1L);
        target.set("name", "Plan");
        target.set("enable", "1");
        target.set("year", HRDateTimeUtils.parseDate("2024-01-01"));
        target.set("staffcycle", 1020L);
        DynamicObject useOrgRow = target.getDynamicObjectCollection("bentryentity").addNew();
        useOrgRow.set("buseorg", BusinessDataServiceHelper.loadSingle(100L, "haos_adminorgdetail"));
        // The org allows 1, but its dimension row asks for 2; this excess is what the elastic
        // count check is expected to report.
        useOrgRow.set("byearstaff", 1);
        useOrgRow.getDynamicObjectCollection("centryentity").addNew().set("cyearstaff", 2);

        assertEquals(1, valid(new OrgStaffNameValidator(), target).size());
        List<CalibratorBean> unique = valid(new OrgUniqueValidator(), target);
        assertEquals(1, unique.size());
        // The uniqueness message is expected to name the clashing org, and the count message to
        // name the plan year.
        assertTrue(unique.get(0).getMessage().contains("Sales"));
        List<CalibratorBean> counts = valid(new StaffElasticCountValidator(), target);
        assertEquals(1, counts.size());
        assertTrue(counts.get(0).getMessage().contains("2024"));
    }
}
