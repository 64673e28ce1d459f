/* Stand-in of the platform class, written from its callers in this project: the first reference found to a record. */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final BaseDataRefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }
}
