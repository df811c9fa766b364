// Stand-in of the platform's transaction entry: hands out TXHandle objects that run their body as is; the last rollback mark is kept for the start and tests.
package kd.bos.db.tx;

public class TX {

    private static volatile boolean lastRollback;
    private static volatile int rollbackCount;

    public static TXHandle required() {
        return new TXHandle("required");
    }

    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    static void closed(TXHandle handle) {
        lastRollback = handle.isRollback();
        if (handle.isRollback()) {
            rollbackCount++;
        }
    }

    /** Stubs only: whether the last closed handle was marked for rollback. */
    public static boolean isLastRollback() {
        return lastRollback;
    }

    /** Stubs only: how many closed handles were marked for rollback since the last reset. */
    public static int getRollbackCount() {
        return rollbackCount;
    }

    /** Stubs only: clears the rollback record. */
    public static void reset() {
        lastRollback = false;
        rollbackCount = 0;
    }
}
