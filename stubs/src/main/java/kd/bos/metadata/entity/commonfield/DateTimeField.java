/* Stand-in of the platform class, written from its callers in this project: a date-time field of the design metadata. */
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends DateField {
}
