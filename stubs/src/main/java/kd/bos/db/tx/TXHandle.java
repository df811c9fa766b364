// Stand-in of the platform's transaction handle: the body just runs; a rollback mark is kept and readable, nothing is rolled back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String propagation;
    private boolean rollback;
    private boolean closed;
    private boolean committed;

    TXHandle(String propagation) {
        this.propagation = propagation;
    }

    /** Nothing to commit: the body's writes are already in the store. */
    public void commit() {
        committed = true;
    }

    /** Stubs only: whether commit was called. */
    public boolean isCommitted() {
        return committed;
    }

    public void markRollback() {
        this.rollback = true;
    }

    /** Stubs only: whether the body asked for a rollback. */
    public boolean isRollback() {
        return rollback;
    }

    /** Stubs only: whether the handle was closed. */
    public boolean isClosed() {
        return closed;
    }

    /** Stubs only: "required" or "requiresNew". */
    public String getPropagation() {
        return propagation;
    }

    @Override
    public void close() {
        closed = true;
        TX.closed(this);
    }
}
