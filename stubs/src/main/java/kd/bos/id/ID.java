// Stand-in of the platform's id generator: increasing longs, unique per JVM.
package kd.bos.id;

import kd.bos.db.IdSequence;

public class ID {
    public static long genLongId() {
        return IdSequence.next();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
