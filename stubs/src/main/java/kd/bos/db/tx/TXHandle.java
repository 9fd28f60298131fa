// Stand-in for the platform class kd.bos.db.tx.TXHandle: one participant of a transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean closed;

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.close();
        }
    }
}
