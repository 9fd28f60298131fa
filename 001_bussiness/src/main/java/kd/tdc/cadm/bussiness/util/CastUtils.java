package kd.tdc.cadm.bussiness.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unchecked casts of values handed back by dialogs and custom parameters. A null or non-matching
 * value gives an empty collection; the elements are not converted.
 */
@SuppressWarnings("unchecked")
public class CastUtils {

    private CastUtils() {
    }

    public static <K> Map<K, Object> castMap(Object obj, Class<K> keyClass) {
        return obj instanceof Map ? (Map<K, Object>) obj : new HashMap<>();
    }

    public static <T> Set<T> castSet(Object obj, Class<T> clazz) {
        if (obj instanceof Set) {
            return (Set<T>) obj;
        }
        return new LinkedHashSet<>(castList(obj, clazz));
    }

    public static <T> List<T> castList(Object obj, Class<T> clazz) {
        if (obj instanceof List) {
            return (List<T>) obj;
        }
        if (obj instanceof Collection) {
            return new ArrayList<>((Collection<T>) obj);
        }
        if (obj instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((T[]) obj));
        }
        return new ArrayList<>();
    }
}
