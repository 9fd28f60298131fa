/*
 * Wraps the application cache named "cadm": it writes and removes string entries, logging each key
 * and value, and builds the ":cadm_config:" prefixed form of a key.
 */
package kd.tdc.cadm.bussiness.formservice;

import java.text.MessageFormat;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;

public class CadmConfigFormService {

    private static final Log LOG = LogFactory.getLog(CadmConfigFormService.class);
    private static final HRAppCacheImpl APP_CACHE = (HRAppCacheImpl) HRAppCache.get("cadm");

    public void putInAppCache(String key, String value) {
        APP_CACHE.put(key, value);
        LOG.info(MessageFormat.format("putInAppCache, key: {0}, value: {1}", key, value));
    }

    public void removeCache(String key) {
        APP_CACHE.remove(key);
        LOG.info(MessageFormat.format("removeCache, key: {0}", key));
    }

    /**
     * putInAppCache and removeCache use the key exactly as passed, so callers wanting the prefixed
     * form must pass it through this method first.
     */
    public String getRealKey(String key) {
        return ":cadm_config:" + key;
    }
}
