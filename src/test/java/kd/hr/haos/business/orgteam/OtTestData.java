/*
 * Builds the fixtures for the org-team tests. reset clears the in-memory entity store, the H2
 * databases and the app cache, then installs a fresh request context. row and newRow turn
 * alternating name/value arguments into entity rows. Tests call reset first, then seed rows and
 * read them back through find.
 */
package kd.hr.haos.business.orgteam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Databases;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

/** Test data of the org-team tests: rows put straight into the store. */
final class OtTestData {

    private OtTestData() {
    }

    static void reset() {
        EntityStore.clear();
        H2Databases.reset();
        HRAppCache.clearAll();
        // A new context with ids 1 and 1 replaces whatever an earlier test left, so each test
        // starts from the same context.
        RequestContext.set(new RequestContext(1L, 1L));
    }

    static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // A malformed date is a fixture error, so it fails the test as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    /** A row of the entity from name/value pairs, saved to the store. */
    static DynamicObject row(String entity, Object... kv) {
        DynamicObject dy = newRow(entity, kv);
        SaveServiceHelper.save(new DynamicObject[] {dy});
        return dy;
    }

    static DynamicObject newRow(String entity, Object... kv) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        // kv alternates field name and value, so an odd length makes kv[i + 1] throw.
        for (int i = 0; i < kv.length; i += 2) {
            Object value = kv[i + 1];
            // Only strings shaped like 2024-01-01 become Dates; other strings such as "R!S100"
            // stay text.
            dy.set((String) kv[i], value instanceof String && ((String) value).matches("\\d{4}-\\d\\d-\\d\\d")
                ? date((String) value) : value);
        }
        return dy;
    }

    static List<DynamicObject> find(String entity, QFilter... filters) {
        return EntityStore.find(entity, filters);
    }
}
