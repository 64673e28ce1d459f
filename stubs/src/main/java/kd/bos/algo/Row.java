/* Stand-in of the platform interface, written from its callers in this project: one row of a
 * DataSet, read by field name. */
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);
}
