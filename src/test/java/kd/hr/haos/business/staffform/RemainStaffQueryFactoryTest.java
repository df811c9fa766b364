/*
 * Checks that the remaining-staff query factory chooses its source by the staff type filter. The
 * type numbered use returns use-org rows, and the type numbered duty feeds the count service from
 * duty-org rows. Before each test, one admin org version, two staff types, and one use-org and one
 * duty-org detail row are seeded.
 */
package kd.hr.haos.business.staffform;

import static kd.hr.haos.business.staffform.StaffEntryHelperTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.bean.RemainStaffBO;
import kd.hr.haos.business.service.staff.bean.StaffCycle;
import kd.hr.haos.business.servicehelper.RemainStaffQueryFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class RemainStaffQueryFactoryTest {

    @BeforeEach
    void setUp() throws Exception {
        EntityStore.clear();
        H2Databases.reset();
        RequestContext.set(new RequestContext(1L, 1L));
        // The org version is not current, but its business date range covers any test date.
        // Filters use its id 1001, while rows report its boid 100.
        save("haos_adminorgdetail", "id", 1001L, "boid", 100L, "adminorg", 100L, "name", "Sales", "iscurrentversion", "0",
                "datastatus", "1", "bsed", HRDateTimeUtils.parseDate("2020-01-01"), "bsled", HRDateTimeUtils.parseDate("2999-12-31"));
        save("haos_remainstafftype", "id", 1010L, "number", "duty");
        save("haos_remainstafftype", "id", 1020L, "number", "use");
        save("haos_useorgdetail", "id", 11L, "staff", 1L, "useorg", 1001L, "useorgbo", 100L, "yearstaff", 5, "enable", "1");
        save("haos_dutyorgdetail", "id", 12L, "staff", 1L, "dutyorg", 1001L, "staffcount", 8, "enable", "1");
    }

    /**
     * Filters on a single staff type id and on adminorg.id 1001; both are passed as one-element
     * in-lists.
     */
    private static QueryBuilder query(long staffType) {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.setFilters(new QFilter[]{new QFilter("stafftype", "in", Collections.singletonList(staffType)),
                new QFilter("adminorg.id", "in", Collections.singletonList(1001L))});
        return queryBuilder;
    }

    @Test
    void staffTypeAndAdminOrgFiltersSelectUseOrDutyRows() {
        RemainStaffQueryFactory factory = new RemainStaffQueryFactory();
        factory.setStaffBO(new RemainStaffBO(1L, 10L, new Date(), StaffCycle.YEAR));

        DynamicObject[] useRows = factory.buildQueryDataService(query(1020L)).query();
        assertEquals(1, useRows.length);
        // The use-org row comes back with useorgbo 100, the org's boid.
        assertEquals(100L, useRows[0].getLong("useorgbo"));

        DynamicObject[] counted = factory.buildCountService(query(1010L)).query();
        assertEquals(1, counted.length);
        // Type 1010 selects the duty-org detail, whose staffcount of 8 is returned instead of the
        // use row's yearstaff of 5.
        assertEquals(8, counted[0].getInt("staffcount"));
    }
}
