/* Stand-in of the platform class, written from its callers in this project: the server time. */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
