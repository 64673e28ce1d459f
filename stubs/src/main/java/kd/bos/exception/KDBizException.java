/* Stand-in of the platform class, written from its callers in this project: a business error
 * whose message is shown to the user. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
