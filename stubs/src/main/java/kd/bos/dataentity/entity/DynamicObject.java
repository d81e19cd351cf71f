// Stand-in of the host platform, written from how this project calls it.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Metadata;
import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A record or an entry row: field name to value. A reference declared in the metadata holds the
 * referenced record's key until it is read, then the record loaded from the store (null when the
 * store has no such record).
 */
public class DynamicObject extends DataEntityBase {

    private static final List<String> MULTI_SELECT_FIELDS = Arrays.asList("pkid", "fbasedataid", "fbasedataid_id");

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        values.put(type.getPkName(), 0L);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get(type.getPkName());
    }

    public Object get(String name) {
        Object value = values.get(name);
        String target = Metadata.refEntity(type.getName(), name);
        if (target != null && value != null && !(value instanceof DynamicObject)) {
            if (Store.isEmptyKey(value)) {
                return null;
            }
            DynamicObject ref = Store.load(target, value);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        // Any field name is accepted, and a name that was never set and is no entry or
        // multi-select reads as null; the platform's DynamicObject checks the name against its
        // type's properties and throws for one the type lacks.
        return value == null && Metadata.isCollection(type.getName(), name) ? newRows(name) : value;
    }

    /** Reads by property index: a multi-select row is pkid, fbasedataid, fbasedataid_id. */
    public Object get(int index) {
        List<String> names = Metadata.isMultiSelect(type.getName()) ? MULTI_SELECT_FIELDS : new ArrayList<>(values.keySet());
        return get(names.get(index));
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).type == null) {
            ((DynamicObjectCollection) value).type = Metadata.type(type.getName() + "." + name);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        return getBigDecimal(name).longValue();
    }

    public int getInt(String name) {
        return getBigDecimal(name).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = values.get(name);
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value != null && !(value instanceof DynamicObject)) {
            throw new ClassCastException(type.getName() + "." + name + " holds " + value + ", not an object");
        }
        return (DynamicObject) value;
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value == null ? newRows(name) : (DynamicObjectCollection) value;
    }

    /** An entry or multi-select field never set reads as an empty collection, kept in the field. */
    private DynamicObjectCollection newRows(String name) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Metadata.type(type.getName() + "." + name));
        values.put(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        String text = value.toString();
        // The text is wrapped in an ILocaleString that offers it only through toString, one text
        // for every language; the platform's ILocaleString keeps a text per locale and gives the
        // current one through getLocaleValue.
        return new ILocaleString() {
            @Override
            public String toString() {
                return text;
            }
        };
    }

    /** The fields as they are held, for the stand-in's store and its output. */
    public Map<String, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    /** A deep copy in which references are keys: what the store keeps and hands out. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> field : values.entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.type);
                for (DynamicObject row : rows) {
                    rowsCopy.add(row == null ? null : row.copy());
                }
                value = rowsCopy;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.values.put(field.getKey(), value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
