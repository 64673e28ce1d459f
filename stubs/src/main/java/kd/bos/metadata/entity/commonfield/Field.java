/* Stand-in of the platform class, written from its callers in this project: a field of an entity's design metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityMetadata;

public class Field {
    private String id;
    private String key;
    private boolean mustInput;
    private EntityMetadata entityMetadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
