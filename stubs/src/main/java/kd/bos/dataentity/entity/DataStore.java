/* Part of the platform stand-in (not a platform class): the in-memory store behind the service
 * helpers. Records are kept per table as plain maps (a reference as the key of the record it
 * points at, an entry as a list of row maps), so entities that share a table see the same records,
 * and an object read back never shares state with the one that was saved. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;

public final class DataStore {
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static Map<String, Map<Object, Map<String, Object>>> tables = new HashMap<>();

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static String table(DynamicObjectType type) {
        return (type.getAlias() != null ? type.getAlias() : type.getName()).toLowerCase();
    }

    private static Map<Object, Map<String, Object>> rows(DynamicObjectType type) {
        return tables.computeIfAbsent(table(type), k -> new LinkedHashMap<>());
    }

    private static Object key(DynamicObjectType type, Object id) {
        return id == null ? null : type.getPrimaryKey().convert(id);
    }

    /** The stored records of the type's table (or the entry rows it stands for), for reading only. */
    @SuppressWarnings("unchecked")
    public static synchronized List<Map<String, Object>> records(DynamicObjectType type) {
        String entryOf = type instanceof MainEntityType ? ((MainEntityType) type).getEntryOf() : null;
        if (entryOf == null) {
            return new ArrayList<>(rows(type).values());
        }
        String[] parts = entryOf.split("\\.");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> head : rows(EntityMetadataCache.getDataEntityType(parts[0])).values()) {
            result.addAll((List<Map<String, Object>>) head.getOrDefault(parts[1], new ArrayList<>()));
        }
        return result;
    }

    public static synchronized Map<String, Object> record(DynamicObjectType type, Object id) {
        Object key = key(type, id);
        if (!(type instanceof MainEntityType) || ((MainEntityType) type).getEntryOf() == null) {
            return rows(type).get(key);
        }
        for (Map<String, Object> record : records(type)) {
            if (record.get("id").equals(key)) {
                return record;
            }
        }
        return null;
    }

    public static DynamicObject load(DynamicObjectType type, Object id) {
        Map<String, Object> raw = record(type, id);
        return raw == null ? null : fromRaw(type, raw);
    }

    /** Stores the object, giving it and its rows keys where they have none. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        Map<String, Object> raw = toRaw(obj);
        Map<String, Object> old = rows(obj.getDataEntityType()).get(raw.get("id"));
        if (old != null) {
            Map<String, Object> merged = new HashMap<>(old);
            merged.putAll(raw);
            raw = merged;
        }
        rows(obj.getDataEntityType()).put(raw.get("id"), raw);
    }

    private static void assignIds(DynamicObject obj) {
        DynamicProperty pk = obj.getDataEntityType().getPrimaryKey();
        if (pk != null) {
            Object id = obj.getPkValue();
            if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
                obj.set(pk, pk instanceof TextProp ? String.valueOf(newId()) : newId());
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.getDataEntityType().getProperty("seq") != null && row.getLong("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(DynamicObjectType type, Object id) {
        return rows(type).remove(key(type, id)) != null;
    }

    static Map<String, Object> toRaw(DynamicObject obj) {
        Map<String, Object> raw = new HashMap<>();
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.getRaw(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                List<Map<String, Object>> rows = new ArrayList<>();
                if (v != null) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        rows.add(toRaw(row));
                    }
                }
                // Entry rows stay nested in the head's record as a list of maps, whereas the
                // platform stores them as rows of the entry's own table. So deleting the head also
                // drops its rows here, and an entity that stands for an entry can only be read
                // back by scanning its heads in records.
                raw.put(p.getName(), rows);
            } else if (p instanceof DynamicComplexProperty) {
                raw.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof DynamicObject.RefId ? ((DynamicObject.RefId) v).id : null);
            } else {
                raw.put(p.getName(), copy(v == null ? p.getDefaultValue() : v));
            }
        }
        return raw;
    }

    static DynamicObject fromRaw(DynamicObjectType type, Map<String, Object> raw) {
        return fromRaw(type, raw, new HashMap<>());
    }

    /** The object of a record; references to the same record share one RefId (see there). */
    @SuppressWarnings("unchecked")
    private static DynamicObject fromRaw(DynamicObjectType type, Map<String, Object> raw, Map<String, DynamicObject.RefId> refs) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            Object v = raw.get(p.getName());
            if (v == null) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p);
                for (Map<String, Object> row : (List<Map<String, Object>>) v) {
                    rows.add(fromRaw(rows.getDynamicObjectType(), row, refs));
                }
            } else if (p instanceof DynamicComplexProperty) {
                String target = ((DynamicComplexProperty) p).getDynamicComplexPropertyType().getName();
                obj.putRaw(p.getName(), refs.computeIfAbsent(target + "#" + v, k -> new DynamicObject.RefId(v)));
            } else {
                obj.putRaw(p.getName(), copy(v));
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** A copy of the object whose entries are copied too; references are shared. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.getRaw(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(p);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
            } else if (v != null) {
                copy.putRaw(p.getName(), copy(v));
            }
        }
        copy.getDataEntityState().setFromDatabase(obj.getDataEntityState().getFromDatabase());
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<Object, Object>) v).forEach((k, x) -> m.put(k, copy(x)));
            return m;
        }
        if (v instanceof Collection && !(v instanceof DynamicObjectCollection)) {
            List<Object> l = new ArrayList<>();
            ((Collection<Object>) v).forEach(x -> l.add(copy(x)));
            return l;
        }
        return v;
    }

    /** A copy of every table, which restore puts back. */
    @SuppressWarnings("unchecked")
    public static synchronized Object snapshot() {
        return copy(tables);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Object, Map<String, Object>>>) copy(snapshot);
    }
}
