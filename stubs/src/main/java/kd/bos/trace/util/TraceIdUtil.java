// Stand-in of the platform's trace id utility: one trace id per thread.
package kd.bos.trace.util;

import java.util.concurrent.atomic.AtomicLong;

public class TraceIdUtil {

    private static final AtomicLong NEXT = new AtomicLong(1L);

    private static final ThreadLocal<String> TRACE_ID =
            ThreadLocal.withInitial(() -> Long.toHexString(System.nanoTime()) + NEXT.getAndIncrement());

    public static String getCurrentTraceIdString() {
        return TRACE_ID.get();
    }
}
