/* Stand-in of the platform interface, written from its callers in this project: the rows of a
 * query, read once and then closed. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    void close();
}
