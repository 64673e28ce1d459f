/* Stand-in of the platform's file service, written from its callers in this project: an uploaded
 * file is stored with its bytes and known by the URL it gets (a "tempfile:" address of this
 * stand-in), through which a caller reads it back. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.exception.KDBizException;

public class FileService {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** Stores the file and returns its URL. */
    public static String upload(String fileName, byte[] content) {
        String url = "tempfile://" + DataStore.newId() + "/" + fileName;
        FILES.put(url, content.clone());
        return url;
    }

    /** The content of the file stored under the URL. */
    public static InputStream getInputStream(String url) {
        byte[] content = FILES.get(url);
        if (content == null) {
            throw new KDBizException("File " + url + " does not exist.");
        }
        return new ByteArrayInputStream(content);
    }
}
