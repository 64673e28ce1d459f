/* Stand-in of the platform class, written from its callers in this project: a deep copy of an
 * object, its entries included. */
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** Every property is copied here, so onlyDbProperty changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        DynamicObject copy = DataStore.copy(obj);
        if (clearPrimaryKeyValue) {
            copy.set("id", null);
        }
        return copy;
    }
}
