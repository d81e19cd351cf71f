// Stand-in of the host platform, written from how this project calls it: the in-memory store
// that stands in for the platform's database.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Records by entity and key. It keeps copies: a load returns a fresh copy, a write keeps a copy. */
public final class Store {

    private static Map<String, Map<String, DynamicObject>> data = new TreeMap<>();
    private static long sequence = 1_000_000_000_000L;

    private Store() {
    }

    public static synchronized long nextId() {
        return ++sequence;
    }

    public static void clear() {
        data = new TreeMap<>();
    }

    /** The normal form in which keys and filter values compare. */
    public static String norm(Object value) {
        if (value instanceof DynamicObject) {
            return norm(((DynamicObject) value).getPkValue());
        }
        if (value == null || "".equals(value)) {
            return "0";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }

    public static boolean isEmptyKey(Object key) {
        return "0".equals(norm(key));
    }

    private static Map<String, DynamicObject> records(String entity) {
        return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static DynamicObject load(String entity, Object key) {
        DynamicObject record = records(entity).get(norm(key));
        return record == null ? null : record.copy();
    }

    public static boolean exists(String entity, Object key) {
        return records(entity).containsKey(norm(key));
    }

    /** Copies of the records that all the filters match, ordered by {@code field} or {@code field desc}. */
    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : records(entity).values()) {
            DynamicObject copy = record.copy();
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length && match; i++) {
                match = filters[i] == null || filters[i].test(copy);
            }
            if (match) {
                result.add(record.copy());
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = Comparator.comparing(o -> o.values().get(parts[0]), Store::compare);
            result.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        return result;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return norm(a).compareTo(norm(b));
    }

    /** Gives a new key to the object and to each of its rows whose key is 0; keys already set move the sequence past them. */
    public static void assignKeys(DynamicObject object) {
        if (isEmptyKey(object.getPkValue())) {
            object.set(object.getDynamicObjectType().getPkName(), nextId());
        } else if (object.getPkValue() instanceof Number) {
            sequence = Math.max(sequence, ((Number) object.getPkValue()).longValue());
        }
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row != null) {
                        assignKeys(row);
                    }
                }
            }
        }
    }

    /**
     * Keeps a copy of a record. An entry row is written into the record that holds a row with its
     * key; with {@code onlyExisting}, a record that is not stored is left out.
     */
    public static void write(DynamicObject object, boolean onlyExisting) {
        String typeName = object.getDynamicObjectType().getName();
        int dot = typeName.indexOf('.');
        if (dot < 0) {
            if (!onlyExisting || exists(typeName, object.getPkValue())) {
                records(typeName).put(norm(object.getPkValue()), object.copy());
            }
            return;
        }
        String field = typeName.substring(dot + 1);
        for (DynamicObject record : records(typeName.substring(0, dot)).values()) {
            DynamicObjectCollection rows = record.getDynamicObjectCollection(field);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) != null && norm(rows.get(i).getPkValue()).equals(norm(object.getPkValue()))) {
                    rows.set(i, object.copy());
                    return;
                }
            }
        }
    }

    public static void delete(String entity, Object key) {
        records(entity).remove(norm(key));
    }

    public static Collection<String> entities() {
        return new ArrayList<>(data.keySet());
    }

    /** Copies of all the records of an entity, by key. */
    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> result = query(entity, null, null);
        result.sort(Comparator.comparing(o -> new BigDecimal(norm(o.getPkValue()))));
        return result;
    }

    public static Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new TreeMap<>();
        for (Map.Entry<String, Map<String, DynamicObject>> entity : data.entrySet()) {
            Map<String, DynamicObject> records = new LinkedHashMap<>();
            entity.getValue().forEach((key, record) -> records.put(key, record.copy()));
            copy.put(entity.getKey(), records);
        }
        return copy;
    }

    public static void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        data = snapshot;
    }
}
