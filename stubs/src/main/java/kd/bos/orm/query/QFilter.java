// Stand-in for the platform class kd.bos.orm.query.QFilter: a condition on a property path, evaluated on stored rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.standin.Store;

/**
 * Operators: =, !=, <>, >, >=, <, <=, in, not in, like, is null, is not null. A path reaching
 * several values (entry fields, multi-select rows) matches when one of them does; a null value
 * matches only "is null".
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Stand-in: the property path the filter names. */
    public String getProperty() {
        return property;
    }

    /** Stand-in: whether a stored row matches (binding: entry rows fixed by a flat query, may be null). */
    public boolean test(DynamicObject row, Map<String, DynamicObject> binding) {
        boolean result = false;
        for (Object actual : Store.values(row, property, binding)) {
            result = result || matches(normalize(actual));
        }
        return result;
    }

    private boolean matches(Object actual) {
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return (actual == null) == "is null".equals(cp);
        }
        Object expected = normalize(value);
        if (actual == null || (expected == null && !cp.endsWith("in"))) {
            return false;
        }
        switch (cp) {
            case "=":
                return compareValues(actual, expected) == 0;
            case "!=":
            case "<>":
                return compareValues(actual, expected) != 0;
            case ">":
                return compareValues(actual, expected) > 0;
            case ">=":
                return compareValues(actual, expected) >= 0;
            case "<":
                return compareValues(actual, expected) < 0;
            case "<=":
                return compareValues(actual, expected) <= 0;
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : items(value)) {
                    found = found || (item != null && compareValues(actual, normalize(item)) == 0);
                }
                return found == "in".equals(cp);
            case "like":
                String regex = Pattern.quote(expected.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual.toString().matches(regex);
            default:
                throw new IllegalArgumentException("QFilter operator " + cp + " is not supported");
        }
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value instanceof Character ? value.toString() : value;
    }

    /** Stand-in: compares two non-null values across types (booleans with "1"/"0", numbers with numeric text). */
    public static int compareValues(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(isTrue(a), isTrue(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isTrue(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal toDecimal(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
