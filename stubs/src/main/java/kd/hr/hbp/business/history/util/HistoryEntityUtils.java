// Stand-in of the HR platform's history entity utilities.
package kd.hr.hbp.business.history.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HistoryEntityUtils {
    /** The id held by a reference field (or the field's own long value); 0 for a missing object. */
    public static Long getDynamicObjectFieldId(DynamicObject dy, String field) {
        if (dy == null) {
            return 0L;
        }
        Object value = dy.get(field);
        if (value instanceof DynamicObject) {
            return DynamicObject.toLong(((DynamicObject) value).getPkValue());
        }
        return DynamicObject.toLong(value);
    }
}
