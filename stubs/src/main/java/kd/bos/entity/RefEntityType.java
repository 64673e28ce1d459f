/* Stand-in of the platform class, written from its callers in this project: a reference property's view of a base-data entity. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class RefEntityType extends DynamicObjectType {
}
