/* Stand-in of the platform enum, written from its callers in this project: the status a bill form
 * opens in. */
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
