// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRBaseServiceHelper: the data services of one entity, on the in-memory store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * query/queryOne/loadSingle give typed rows (with a select list only those properties are loaded);
 * queryOriginal* give flat rows keyed by the selected names. Every save/update variant stores the rows.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return Store.query(entityName, selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectProperties, filters, orderBy);
    }

    public DynamicObject[] query(QFilter[] filters, String orderBy) {
        return Store.query(entityName, null, filters, orderBy);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, pk);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters, null);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(selectProperties, idFilter(pk), null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[] {filter}, null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters, null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = Store.query(entityName, selectProperties, filters, orderBy);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(null, pk);
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return queryOriginalOne(selectProperties, idFilter(pk));
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        DynamicObjectCollection rows = Store.queryFlat(entityName, selectProperties, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalArray(selectProperties, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters, String orderBy) {
        return Store.queryFlat(entityName, selectProperties, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public boolean isExists(Object pk) {
        return isExists(idFilter(pk));
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    public boolean isExists(QFilter[] filters) {
        return Store.query(entityName, "id", filters, null).length > 0;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** A new, empty collection of the entry's row type, belonging to the given row (set it back to keep it). */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dataEntity, String entryKey) {
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryKey);
        return new DynamicObjectCollection(entry.getDynamicObjectType(), dataEntity);
    }

    public void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Store.save(dataEntity);
        }
    }

    public void saveOne(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    public void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public void updateOne(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    public void updateDataOne(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    public void updateDatas(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : Store.query(entityName, "id", filters, null)) {
            Store.delete(entityName, row.getPkValue());
        }
    }

    private static QFilter[] idFilter(Object pk) {
        return new QFilter[] {new QFilter("id", "=", pk)};
    }
}
