/* Stand-in of the platform class, written from its callers in this project: hands out platform services. */
package kd.bos.service;

public class ServiceFactory {
    public static <T> T getService(Class<T> serviceClass) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue C.");
    }
}
