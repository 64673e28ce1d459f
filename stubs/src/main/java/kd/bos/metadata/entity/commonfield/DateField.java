/* Stand-in of the platform class, written from its callers in this project: a field of the design metadata. */
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field {
}
