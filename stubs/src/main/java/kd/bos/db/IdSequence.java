// Stand-in of the platform's id generator (stubs only): one increasing long sequence per JVM, shared by the DB, ID and ORM stand-ins.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public final class IdSequence {

    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_000L);

    private IdSequence() {
    }

    public static long next() {
        return NEXT.incrementAndGet();
    }

    public static long[] next(int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = next();
        }
        return ids;
    }
}
