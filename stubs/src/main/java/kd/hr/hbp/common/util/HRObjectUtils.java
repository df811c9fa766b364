// Stand-in of the HR base platform's object helpers: null, empty text, empty array, collection or map count as empty.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {

    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o);
    }
}
