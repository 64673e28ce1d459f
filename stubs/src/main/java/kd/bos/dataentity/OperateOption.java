/* Stand-in of the platform class, written from its callers in this project: the options of an
 * operation; none are read here. */
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
