/* Stand-in of the platform class, written from its callers in this project. Values are kept by
 * property name; a property the type lacks fails, as on the platform. A base-data field takes a
 * DynamicObject or a primary key ("field_id" reads and writes the key alone); a key is turned into
 * the stored record when it is read, and 0, "" or null means empty. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    /** The primary key of a referenced record and, once read, the record; shared by the objects of
     * one load, so they see the same record object. */
    static final class RefId {
        final Object id;
        DynamicObject target;

        RefId(Object id) {
            this.id = id;
        }
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Property " + name + " does not exist in " + type.getName() + ".");
        }
        return p;
    }

    /** A base-data property named by "field_id", or null. */
    private DynamicComplexProperty idProperty(String name) {
        if (name.endsWith("_id") && type.getProperty(name) == null) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof DynamicComplexProperty) {
                return (DynamicComplexProperty) p;
            }
        }
        return null;
    }

    public Object get(String name) {
        DynamicComplexProperty ref = idProperty(name);
        if (ref != null) {
            Object v = values.get(ref.getName());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof RefId ? ((RefId) v).id : pkDefault(ref);
        }
        return get(property(name));
    }

    public Object get(DynamicProperty p) {
        String name = p.getName();
        Object v = values.get(name);
        if (v == null && !values.containsKey(name)) {
            if (p instanceof DynamicCollectionProperty) {
                v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this);
                values.put(name, v);
            } else {
                v = p.getDefaultValue();
            }
        }
        if (v instanceof RefId) {
            RefId ref = (RefId) v;
            if (ref.target == null) {
                ref.target = DataStore.load(((DynamicComplexProperty) p).getDynamicComplexPropertyType(), ref.id);
            }
            if (ref.target != null) {
                values.put(name, ref.target);
            }
            return ref.target;
        }
        return v;
    }

    private static Object pkDefault(DynamicComplexProperty ref) {
        DynamicObjectType target = ref.getDynamicComplexPropertyType();
        return target != null && target.getPrimaryKey() instanceof TextProp ? "" : 0L;
    }

    public void set(String name, Object value) {
        DynamicComplexProperty ref = idProperty(name);
        set(ref != null ? ref : property(name), value);
    }

    public void set(DynamicProperty p, Object value) {
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(p);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
        } else if (p instanceof DynamicComplexProperty) {
            values.put(p.getName(), reference((DynamicComplexProperty) p, value));
        } else {
            values.put(p.getName(), p.convert(value));
        }
    }

    private static Object reference(DynamicComplexProperty p, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Object id = p.getDynamicComplexPropertyType().getPrimaryKey().convert(value);
        return id == null || "".equals(id) || Long.valueOf(0L).equals(id) ? null : new RefId(id);
    }

    /** The stored value of a property without reading a referenced record. */
    Object getRaw(String name) {
        return values.get(name);
    }

    void putRaw(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        return (Long) LongProp.toLongValue(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return BooleanProp.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends DynamicObject> T getDynamicObject(String name) {
        return (T) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /** The type cast to a main entity type, for callers that know they hold a head. */
    MainEntityType mainType() {
        return (MainEntityType) type;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
