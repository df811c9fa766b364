/*
 * Loads every staffing activity record with a fixed field list and indexes the records by number
 * or by id. Each map method runs its own query, so two maps fetched one after the other come from
 * separate reads.
 */
package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制动作（人员变动事件：1010_S 入职在途 ... 1090_S offer）
 */
public class StaffActivityHelper {

    private static final String ENTITY_STAFF_ACTIVITY = "haos_staffactivity";

    private static final String FIELDS = "id, number, name, staffactivitytype, controltype";

    private StaffActivityHelper() {
    }

    private static DynamicObject[] queryAll() {
        // A null filter reads all records of the entity.
        return new HRBaseServiceHelper(ENTITY_STAFF_ACTIVITY).query(FIELDS, null);
    }

    /**
     * 编制动作编码 vs 编制动作
     */
    public static Map<String, DynamicObject> getStaffActivityMap() {
        // When two records share a number, the first one read is kept instead of throwing.
        return Arrays.stream(queryAll()).collect(Collectors.toMap(dyn -> dyn.getString("number"), Function.identity(),
                (oldValue, newValue) -> oldValue));
    }

    /**
     * 编制动作id vs 编制动作
     */
    public static Map<Long, DynamicObject> getStaffActivityIdToDynMap() {
        // The same first-wins rule applies to duplicate ids.
        return Arrays.stream(queryAll()).collect(Collectors.toMap(dyn -> dyn.getLong("id"), Function.identity(),
                (oldValue, newValue) -> oldValue));
    }
}
