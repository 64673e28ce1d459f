/* Stand-in of the platform class, written from its callers in this project: a property that holds
 * a plain value. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
}
