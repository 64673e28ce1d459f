/* Stand-in of the platform class, written from its callers in this project: where a record is referred to: the referring entity and its table. */
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refTable;

    public BaseDataRefenceKey(String refEntityKey, String refTable) {
        this.refEntityKey = refEntityKey;
        this.refTable = refTable;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }
}
