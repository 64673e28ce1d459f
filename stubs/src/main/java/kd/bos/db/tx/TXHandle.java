/* Stand-in of the platform class, written from its callers in this project: an open transaction.
 * It remembers the store as it was when it began and puts it back on close if it was marked for
 * rollback. */
package kd.bos.db.tx;

import kd.bos.dataentity.entity.DataStore;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
