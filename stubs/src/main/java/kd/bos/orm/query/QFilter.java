/*
 * Stand-in for the platform's QFilter: conditions on a field or a reference path, joined with and.
 * Operators =, !=, >, <, >=, <=, in and not in (with an array or a collection). A reference
 * compares by its id, numbers by value, dates by time; a comparison with null matches nothing.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether the object, with its references loaded, meets this condition and every one joined
     * to it.
     */
    public boolean test(DynamicObject object) {
        return compare(normalize(object.get(property))) && nests.stream().allMatch(f -> f.test(object));
    }

    private boolean compare(Object field) {
        if (field == null || value == null) {
            return false;
        }
        switch (cp) {
            case "in":
                return values().stream().anyMatch(v -> equal(field, v));
            case "not in":
                return values().stream().noneMatch(v -> equal(field, v));
            case "=":
                return equal(field, normalize(value));
            case "!=":
                return !equal(field, normalize(value));
            default:
                int order = compareTo(field, normalize(value));
                switch (cp) {
                    case ">":
                        return order > 0;
                    case "<":
                        return order < 0;
                    case ">=":
                        return order >= 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new KDException("Unknown operator " + cp);
                }
        }
    }

    private List<Object> values() {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        List<Object> values = new ArrayList<>(items.size());
        items.forEach(item -> values.add(normalize(item)));
        return values;
    }

    private static boolean equal(Object field, Object value) {
        return value != null && (field instanceof BigDecimal && value instanceof BigDecimal
                ? ((BigDecimal) field).compareTo((BigDecimal) value) == 0 : field.equals(value));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareTo(Object field, Object value) {
        return ((Comparable) field).compareTo(value);
    }

    /**
     * A reference becomes its id, a number a BigDecimal and a date its time, so that like values
     * compare alike.
     */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof Date) {
            value = ((Date) value).getTime();
        }
        return value instanceof Number && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value;
    }
}
