// Stand-in of the platform's org data object utilities.
package kd.bos.org.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class DynamicObjectUtils {
    /** Copies every field of the target's type that the source holds, leaving out the fields in ignoreKeys. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        HRDynamicObjectUtils.copy(source, target, ignoreKeys);
    }
}
