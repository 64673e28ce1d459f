/* Stand-in of the platform class, written from its callers in this project: the design metadata of an entity. */
package kd.bos.metadata.entity;

public class EntityMetadata {
    private final String key;

    public EntityMetadata(String key) {
        this.key = key;
    }

    /** The entity's number. */
    public String getKey() {
        return key;
    }
}
