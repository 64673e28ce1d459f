/* Stand-in of the platform interface, written from its callers in this project: hears that a base-data field is about to open its list. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
