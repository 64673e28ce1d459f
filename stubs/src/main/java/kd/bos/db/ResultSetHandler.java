/* Stand-in of the platform interface, written from its callers in this project: turns the rows of
 * a query into a result. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
