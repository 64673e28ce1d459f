/* Stand-in of the platform interface, written from its callers in this project: a logger. */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);
}
