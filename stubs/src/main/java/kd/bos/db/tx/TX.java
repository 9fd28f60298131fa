// Stand-in for the platform class kd.bos.db.tx.TX: a transaction over the in-memory store.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TX {
    private static int depth;
    private static Object snapshot;
    private static boolean rollback;

    /** Joins the running transaction or starts one; the outermost close rolls the store back if any handle asked for it. */
    public static synchronized TXHandle required() {
        if (depth == 0) {
            snapshot = Store.snapshot();
            rollback = false;
        }
        depth++;
        return new TXHandle();
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void close() {
        depth--;
        if (depth == 0 && rollback) {
            Store.rollback(snapshot);
        }
        if (depth == 0) {
            snapshot = null;
        }
    }
}
