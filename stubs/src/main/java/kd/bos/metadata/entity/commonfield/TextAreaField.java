/* Stand-in of the platform class, written from its callers in this project: a text field of the design metadata, with its maximum length. */
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends Field {
    private int maxLength;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
