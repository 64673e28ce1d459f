/* Stand-in of the platform class, written from its callers in this project: a decimal field of the design metadata, with its scale. */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
    private int scale;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
