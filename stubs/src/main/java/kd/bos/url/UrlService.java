/* Stand-in of the platform class, written from its callers in this project: the addresses of files.
 * The file server's address is the system property "attachment.server.url", by default a local one. */
package kd.bos.url;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        String base = System.getProperty("attachment.server.url", "http://localhost:8080/attachment");
        return base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
