/* Stand-in of the platform class, written from its callers in this project: a named property of a
 * DynamicObjectType. Subclasses say which values it holds and what an unset value reads as. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class DynamicProperty {
    private String name;
    private String alias;
    private LocaleString displayName;
    private boolean dbIgnore;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** What an unset value of this property reads as. */
    public Object getDefaultValue() {
        return null;
    }

    /** Turns a value given to DynamicObject.set into the value this property keeps. */
    public Object convert(Object value) {
        return value;
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }

    /** Sets the property of the same name on the given object, whatever type that object has. */
    public void setValueFast(DynamicObject obj, Object value) {
        obj.set(name, value);
    }
}
