// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /**
     * The base data rows a business unit may use: those its org created when the entity is
     * controlled by a creating org (field createorg), otherwise every row.
     */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entityId).getProperty("createorg") == null) {
            return new QFilter("id", "is not null", null);
        }
        return new QFilter("createorg", "=", orgId);
    }
}
