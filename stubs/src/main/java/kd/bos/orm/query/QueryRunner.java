/* Part of the platform stand-in (not a platform class): runs filters, field lists and orders over
 * the records of DataStore. A path is read through references (to the referenced record) and
 * through entries; the entries that a path names are joined, one binding per row, so a record
 * matches when one combination of its rows meets every filter, and a query gives one result row per
 * such combination (an empty entry gives one row whose entry fields are empty). */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public final class QueryRunner {
    private static final Pattern FUNCTION = Pattern.compile("(\\w+)\\((.+)\\)");
    /** What a path through an empty entry or a missing record reads as; no filter holds on it. */
    static final Object NO_ROW = new Object();

    private QueryRunner() {
    }

    /** One result: the record and the entry rows it was joined with. */
    private static final class Binding {
        final Map<String, Object> record;
        final Map<String, Map<String, Object>> rows;

        Binding(Map<String, Object> record, Map<String, Map<String, Object>> rows) {
            this.record = record;
            this.rows = rows;
        }
    }

    /** The records that match every filter, in the given order, at most top of them (top < 0: all). */
    public static List<Map<String, Object>> records(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        // Passing filterOnly drops each combination that meets an empty named entry, so a record
        // whose named entry has no rows never matches here, while rows() keeps one such row with
        // empty entry fields.
        List<Binding> bindings = bindings(type, new String[0], filters, orderBy, true);
        Set<Map<String, Object>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Map<String, Object>> ordered = new ArrayList<>();
        for (Binding b : bindings) {
            // top counts distinct records, not joined rows: a record bound to several entry rows
            // is listed once, at its first place in the sorted bindings.
            if ((top < 0 || ordered.size() < top) && seen.add(b.record)) {
                ordered.add(b.record);
            }
        }
        return ordered;
    }

    /** Flat result rows of the field list ("a, b.c, d as e"), keyed by field name or alias. */
    public static List<Map<String, Object>> rows(MainEntityType type, String fields, QFilter[] filters, String orderBy, int top) {
        String[] list = fieldList(fields);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Binding b : bindings(type, list, filters, orderBy, false)) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : list) {
                String[] parts = field.split("\\s+as\\s+");
                Object v = resolve(type, b, parts[0].trim());
                row.put(parts[parts.length - 1].trim(), v == NO_ROW ? null : v);
            }
            result.add(row);
        }
        return result;
    }

    public static String[] fieldList(String fields) {
        List<String> list = new ArrayList<>();
        for (String f : (fields == null ? "" : fields).split(",")) {
            if (!f.trim().isEmpty()) {
                list.add(f.trim());
            }
        }
        return list.toArray(new String[0]);
    }

    /** The property a path ends at, for typing a result column; a reference gives its key. */
    public static DynamicProperty property(MainEntityType type, String path) {
        Matcher m = FUNCTION.matcher(path);
        if (m.matches()) {
            return new LongProp();
        }
        DynamicObjectType current = type;
        DynamicProperty p = null;
        for (String seg : path.split("\\.")) {
            p = property(current, seg, path);
            if (p instanceof DynamicCollectionProperty) {
                current = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                p = current.getPrimaryKey();
            } else if (p instanceof DynamicComplexProperty) {
                current = ((DynamicComplexProperty) p).getDynamicComplexPropertyType();
                p = current.getPrimaryKey();
            }
        }
        return p;
    }

    private static DynamicProperty property(DynamicObjectType type, String seg, String path) {
        DynamicProperty p = type.getProperty(seg);
        if (p == null) {
            throw new IllegalArgumentException("Field " + path + " does not exist in " + type.getName() + ".");
        }
        return p;
    }

    private static List<Binding> bindings(MainEntityType type, String[] fields, QFilter[] filters, String orderBy, boolean filterOnly) {
        List<String> paths = new ArrayList<>();
        for (String f : fields) {
            paths.add(f.split("\\s+as\\s+")[0].trim());
        }
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    all.add(f);
                    f.collectProperties(paths);
                }
            }
        }
        String[] order = fieldList(orderBy);
        for (String o : order) {
            paths.add(o.split("\\s+")[0]);
        }
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            Matcher m = FUNCTION.matcher(path);
            // Only a path's first segment can name an entry, so entries reached through a
            // reference are never joined, and resolve reads them as NO_ROW.
            String first = (m.matches() ? m.group(2) : path).split("\\.")[0];
            DynamicProperty p = property(type, first, path);
            if (p instanceof DynamicCollectionProperty && !entries.contains(first)) {
                entries.add(first);
            }
        }
        List<Binding> result = new ArrayList<>();
        for (Map<String, Object> record : DataStore.records(type)) {
            List<Map<String, Map<String, Object>>> combos = new ArrayList<>();
            combos.add(new HashMap<>());
            for (String entry : entries) {
                // Each named entry multiplies the combinations: 3 rows in one entry and 2 in
                // another give 6 bindings for the record.
                combos = join(combos, entry, record.get(entry), filterOnly);
            }
            for (Map<String, Map<String, Object>> rows : combos) {
                Binding b = new Binding(record, rows);
                if (all.stream().allMatch(f -> f.test(path -> resolve(type, b, path)))) {
                    result.add(b);
                }
            }
        }
        if (order.length > 0) {
            result.sort(comparator(type, order));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Map<String, Object>>> join(List<Map<String, Map<String, Object>>> combos, String entry,
                                                               Object rows, boolean filterOnly) {
        List<Map<String, Map<String, Object>>> result = new ArrayList<>();
        List<Map<String, Object>> list = rows == null ? new ArrayList<>() : (List<Map<String, Object>>) rows;
        for (Map<String, Map<String, Object>> combo : combos) {
            if (list.isEmpty()) {
                if (!filterOnly) {
                    result.add(combo);
                }
                continue;
            }
            for (Map<String, Object> row : list) {
                Map<String, Map<String, Object>> next = new HashMap<>(combo);
                next.put(entry, row);
                result.add(next);
            }
        }
        return result;
    }

    private static Comparator<Binding> comparator(MainEntityType type, String[] order) {
        Comparator<Binding> result = null;
        for (String o : order) {
            String[] parts = o.trim().split("\\s+");
            // Values order by the same number, date and text rules as QFilter, and List.sort is
            // stable, so ties keep the store's scan order.
            Comparator<Binding> c = (x, y) -> QFilter.order(resolve(type, x, parts[0]), resolve(type, y, parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object resolve(MainEntityType type, Binding binding, String path) {
        Matcher m = FUNCTION.matcher(path);
        if (m.matches()) {
            Object v = resolve(type, binding, m.group(2));
            if (!"YEAR".equalsIgnoreCase(m.group(1))) {
                throw new IllegalArgumentException("Function " + m.group(1) + " is not supported.");
            }
            if (!(v instanceof Date)) {
                return null;
            }
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            return c.get(Calendar.YEAR);
        }
        DynamicObjectType current = type;
        Map<String, Object> record = binding.record;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            DynamicProperty p = property(current, segs[i], path);
            Object v = record.get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                record = current == type ? binding.rows.get(p.getName()) : null;
                if (record == null) {
                    return NO_ROW;
                }
                current = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (i == segs.length - 1) {
                    return record.get("id");
                }
            } else if (p instanceof DynamicComplexProperty) {
                DynamicObjectType target = ((DynamicComplexProperty) p).getDynamicComplexPropertyType();
                if (v == null) {
                    // An empty reference reads as the target's empty key, "" for a text key and 0L
                    // otherwise, so a filter such as "= 0" matches it.
                    v = target.getPrimaryKey() instanceof TextProp ? "" : 0L;
                }
                if (i == segs.length - 1) {
                    return v;
                }
                record = DataStore.record(target, v);
                if (record == null) {
                    return NO_ROW;
                }
                current = target;
            } else {
                return v == null ? p.getDefaultValue() : v;
            }
        }
        return null;
    }
}
