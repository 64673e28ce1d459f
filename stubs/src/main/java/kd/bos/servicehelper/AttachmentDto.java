/* Stand-in of the platform class, written from its callers in this project: an attachment's file name and address. */
package kd.bos.servicehelper;

public class AttachmentDto {
    private final String filename;
    private final String url;

    public AttachmentDto(String filename, String url) {
        this.filename = filename;
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public String getUrl() {
        return url;
    }
}
