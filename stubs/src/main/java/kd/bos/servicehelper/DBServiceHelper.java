// Stand-in of the platform's database service helper (global ids).
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
