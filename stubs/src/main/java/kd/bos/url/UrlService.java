/* Stand-in of the platform class, written from its callers in this project: the addresses of files. */
package kd.bos.url;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        throw new UnsupportedOperationException("Stand-in: made to work in issue F.");
    }
}
