package kd.hr.haos.common.util;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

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
            if (!Objects.equals(DynamicObject.toStringValue(source.get(prop)), DynamicObject.toStringValue(target.get(prop)))) {
                return false;
            }
        }
        return true;
    }
}
