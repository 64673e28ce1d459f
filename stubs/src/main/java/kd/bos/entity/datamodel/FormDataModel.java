/* Part of the platform stand-in (not a platform class): the data model of a form opened on an
 * entity. An entry field is found in the entry the schema puts it in (a nested entry through its
 * parent's current row); new entry rows get a key and their seq at once. */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Wraps one data entity and resolves each field key against its type: a head property is read
 * straight from the entity, otherwise the key is searched recursively through the entry types, and
 * a nested entry is reached through its parent entry's current row. Current row indexes are kept
 * per entry key; an entry without one counts as row 0 when it has rows, else -1. New rows get an
 * id and a 1-based seq. The argument of getDataEntity(boolean) is ignored, and beginInit/endInit
 * only flip a flag.
 */
public class FormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public boolean isInitializing() {
        return initializing;
    }

    /** The object that holds the field: the head, or the current (or given) row of its entry. */
    private DynamicObject holder(String key, int row) {
        if (dataEntity.getDataEntityType().getProperty(key) != null) {
            return dataEntity;
        }
        String entry = entryOf(dataEntity.getDataEntityType(), key);
        if (entry == null) {
            throw new IllegalArgumentException("Field " + key + " does not exist in " + dataEntity.getDataEntityType().getName() + ".");
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** The entry whose rows hold the field, searching nested entries too. */
    private static String entryOf(DynamicObjectType type, String key) {
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (itemType.getProperty(key) != null) {
                    return p.getName();
                }
                String nested = entryOf(itemType, key);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        DynamicObject holder = holder(key, -1);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder != null) {
            holder.set(key, value);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (dataEntity.getDataEntityType().getProperty(entryKey) != null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        String parent = entryOf(dataEntity.getDataEntityType(), entryKey);
        DynamicObject parentRow = parent == null ? null : getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        if (parentRow == null) {
            throw new IllegalArgumentException("Entry " + entryKey + " has no current parent row.");
        }
        return parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.set("id", DataStore.newId());
        row.set("seq", rows.size());
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** Takes the rows into the entry of their type, giving rows without a key a key and their seq. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        DynamicObjectCollection entry = getEntryEntity(rows.getDynamicObjectType().getName());
        if (entry != rows) {
            entry.clear();
            entry.addAll(rows);
        }
        for (int i = 0; i < entry.size(); i++) {
            if (entry.get(i).getLong("id") == 0) {
                entry.get(i).set("id", DataStore.newId());
            }
            entry.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
