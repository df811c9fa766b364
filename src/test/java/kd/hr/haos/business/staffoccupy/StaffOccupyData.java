/*
 * Builds the fixture rows that the staff occupation tests share. reset wipes every in-memory store
 * and sets the request context. row creates one entity object from name/value pairs and saves it.
 * yearlyPlan and occupiedBy both go through row: the first lays down plan 1 with admin org 100 and
 * its limited use org entry, the second adds an effective occupation of bo 500. A test calls reset
 * first, then yearlyPlan, then any occupations that point at the plan's use org.
 */
package kd.hr.haos.business.staffoccupy;

import kd.bos.servicehelper.DispatchServiceHelper;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/** Shared data of the staff occupation tests: one yearly plan (id 1) of BU 10 for use org 100 (bo 500). */
final class StaffOccupyData {

    private StaffOccupyData() {
    }

    /**
     * Called before each test so that rows, SQL tables, dispatched services and parameters from an
     * earlier test cannot leak into the next one. The context is then set to user 1 and org 1.
     */
    static void reset() {
        EntityStore.clear();
        H2Databases.reset();
        DispatchServiceHelper.clear();
        SystemParamServiceHelper.reset();
        RequestContext.set(new RequestContext(1L, 1L));
    }

    /**
     * Turns the checked parse failure into an unchecked one so fixtures can call it inline; a
     * malformed text fails the test with IllegalStateException.
     */
    static Date d(String text) {
        try {
            return HRDateTimeUtils.parseDate(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * kv alternates field name and value, so its length must be even. An odd count throws
     * ArrayIndexOutOfBoundsException on kv[i + 1], and a name that is not a String throws
     * ClassCastException. The object is saved before it is returned.
     */
    static DynamicObject row(String entity, Object... kv) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            dy.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return dy;
    }

    /** Plan 1 (year 2024, cycle yearly) with use org 100 limited to the given figure. */
    static void yearlyPlan(int yearStaff, String controlStrategy) {
        row("haos_adminorgdetail", "id", 100L, "boid", 100L, "name", "Sales", "org", 10L, "iscurrentversion", "1");
        row("haos_staff", "id", 1L, "enable", "1", "year", d("2024-01-01"), "org", 10L, "staffcycle", 1020L);
        row("haos_useorgdetail", "id", 11L, "staff", 1L, "useorg", 100L, "useorgbo", 100L, "bo", 500L, "pid", 0L,
                "enable", "1", "datastatus", "1", "effdt", d("2020-01-01"), "leffdt", d("2999-12-31"),
                "yearstaff", yearStaff, "controlstrategy", controlStrategy);
    }

    /** An effective occupation of bo 500 by person 7. */
    static void occupiedBy(long occupationId, long person, String staffType) {
        // The person staff info id is the occupation id plus 10, so occupation 21 links to info
        // 31. positionHeld in the service test points at that same id 31.
        row("haos_personstaffinfo", "id", occupationId + 10, "person", person, "status", "1");
        row("haos_orgusestaffdetail", "id", occupationId, "bo", 500L, "useorg", 100L, "stafftype", staffType, "status", "1",
                "personstaffinfo", occupationId + 10, "effdt", d("2024-01-01"), "leffdt", d("2999-12-31"));
    }
}
