/* Stand-in of the platform class, written from its callers in this project: users. */
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    public static long getUserMainOrgId(long userId) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue I.");
    }
}
