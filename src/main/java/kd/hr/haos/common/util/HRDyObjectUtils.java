package kd.hr.haos.common.util;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Helpers on dynamic objects.
 */
public class HRDyObjectUtils {

    private HRDyObjectUtils() {
    }

    /**
     * True when both objects hold equal values for every given prop; references are compared by id.
     * A missing object on either side never compares equal.
     */
    public static boolean compareDyValue(DynamicObject source, DynamicObject target, List<String> props) {
        if (source == null || target == null) {
            return false;
        }
        for (String prop : props) {
            // Values are compared as text, so Long 5 and Integer 5 are equal, and two nulls are
            // equal. An empty prop list gives true.
            if (!Objects.equals(value(source.get(prop)), value(target.get(prop)))) {
                return false;
            }
        }
        return true;
    }

    /** The value as text: a reference gives its id, a multi-language text its current text. */
    private static String value(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof ILocaleString) {
            // Only the current-locale text counts; other languages are ignored.
            v = ((ILocaleString) v).getLocaleValue();
        }
        return v == null ? null : String.valueOf(v);
    }
}
