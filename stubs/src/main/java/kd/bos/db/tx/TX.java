/* Stand-in of the platform class, written from its callers in this project: starts a transaction
 * on the in-memory store. */
package kd.bos.db.tx;

public class TX {
    /** A new transaction; what it changed is undone when it closes after markRollback. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
