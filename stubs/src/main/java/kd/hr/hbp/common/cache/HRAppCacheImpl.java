// Stand-in for the platform class kd.hr.hbp.common.cache.HRAppCacheImpl: a plain in-memory key/value cache.
package kd.hr.hbp.common.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HRAppCacheImpl implements HRAppCache {

    private final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
