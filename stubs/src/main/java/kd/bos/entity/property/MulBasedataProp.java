/* Stand-in of the platform class, written from its callers in this project: a multi-select base-data field: rows whose fbasedataid refers to a record. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    public MulBasedataProp(String name, String baseEntityId) {
        super(name, new DynamicObjectType(name));
        LongProp id = new LongProp();
        id.setName("id");
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(baseEntityId);
        getDynamicCollectionItemPropertyType().addProperty(id);
        getDynamicCollectionItemPropertyType().addProperty(ref);
    }
}
