/* Stand-in of the platform class, written from its callers in this project: a base-data field, a reference to a record of the entity baseEntityId. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getDynamicComplexPropertyType() {
        DynamicObjectType type = super.getDynamicComplexPropertyType();
        return type != null ? type : EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
