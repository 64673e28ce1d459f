/* Stand-in of the platform class, written from its callers in this project: null-safe text
 * comparison. */
package kd.bos.ksql.util;

import java.util.Objects;

public class StringUtil {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
