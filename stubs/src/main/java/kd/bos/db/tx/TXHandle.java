// Stand-in of the platform's transaction handle: the body just runs; a rollback mark is kept, the store is not rolled back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    /** Nothing to commit: the body's writes are already in the store. */
    public void commit() {
    }

    /** Keeps the mark; the store keeps the body's writes. */
    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
