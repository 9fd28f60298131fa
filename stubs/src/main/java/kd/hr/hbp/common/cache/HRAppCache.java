// Stand-in for the platform type kd.hr.hbp.common.cache.HRAppCache: one in-memory cache per application.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface HRAppCache {

    Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>();

    static HRAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, name -> new HRAppCacheImpl());
    }
}
