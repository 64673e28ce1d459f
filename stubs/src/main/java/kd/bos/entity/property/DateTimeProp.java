/* Stand-in of the platform class, written from its callers in this project: a date-time field. */
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
