// Stand-in of the host platform, written from how this project calls it.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A condition on a property, which may be a path through references and entry rows
 * ({@code taskentity.relationtask} holds when any row does). {@code and} and {@code or} chain
 * left to right.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> chain = new ArrayList<>();
    private final List<Boolean> chainIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        chain.add(filter);
        chainIsAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        chain.add(filter);
        chainIsAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(DynamicObject record) {
        boolean result = matches(record, property.split("\\."), 0);
        for (int i = 0; i < chain.size(); i++) {
            result = chainIsAnd.get(i) ? result && chain.get(i).test(record) : result || chain.get(i).test(record);
        }
        return result;
    }

    private boolean matches(DynamicObject object, String[] path, int index) {
        if (index == path.length - 1) {
            return compare(object.values().get(path[index]));
        }
        Object current = object.get(path[index]);
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                if (row != null && matches(row, path, index + 1)) {
                    return true;
                }
            }
            return false;
        }
        return current instanceof DynamicObject ? matches((DynamicObject) current, path, index + 1) : compare(null);
    }

    private boolean compare(Object actual) {
        String normal = Store.norm(actual);
        switch (cp) {
            case "=":
                return normal.equals(Store.norm(value));
            case "<>":
            case "!=":
                return !normal.equals(Store.norm(value));
            case "in":
                for (Object candidate : candidates()) {
                    if (normal.equals(Store.norm(candidate))) {
                        return true;
                    }
                }
                return false;
            // Any other operator, such as ">" or "like", throws in this stub, while the platform's
            // QFilter supports such comparisons.
            default:
                throw new UnsupportedOperationException("operator " + cp);
        }
    }

    private Collection<Object> candidates() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }
}
