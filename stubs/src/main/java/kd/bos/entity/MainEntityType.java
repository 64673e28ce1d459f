/* Stand-in of the platform class, written from its callers in this project: the type of an
 * entity's head, with its application, display name and entries. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private String appId;
    private LocaleString displayName;
    private String entryOf;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** For an entity over the rows of another entity's entry: "entity.entry", else null. */
    public String getEntryOf() {
        return entryOf;
    }

    public void setEntryOf(String entryOf) {
        this.entryOf = entryOf;
    }

    /** Finds a property of the head or of any entry, nested entries included. */
    public DynamicProperty findProperty(String name) {
        return find(this, name);
    }

    private static DynamicProperty find(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (DynamicProperty child : type.getProperties()) {
            if (child instanceof EntryProp) {
                p = find(((DynamicCollectionProperty) child).getDynamicCollectionItemPropertyType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    public void registerComplexProperty(DynamicComplexProperty property) {
        addProperty(property);
    }
}
