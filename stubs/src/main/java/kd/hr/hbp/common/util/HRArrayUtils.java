// Stand-in of the HR base platform's array helpers: a null or zero-length array is empty.
package kd.hr.hbp.common.util;

public class HRArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
