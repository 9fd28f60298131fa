// Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel: a form's data (one DynamicObject of
// the form's entity) with the entry calls; setValue outside beginInit/endInit tells the view (propertyChanged).
package kd.bos.entity.datamodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Holds one data entity and resolves each field name to the header or to the current row of the
 * entry declaring it; setValue reports a change to the listener only outside beginInit/endInit and
 * only when the value's key (an id or id list) differs.
 */
public class AbstractFormDataModel implements IDataModel {

    /** Receives the changes made through setValue (the view passes them to its plug-ins). */
    public interface ChangeListener {
        void propertyChanged(PropertyChangedArgs args);
    }

    private final String entityId;
    private DynamicObject dataEntity;
    private ChangeListener listener;
    private int initLevel;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void createNewData() {
        dataEntity = new DynamicObject(getDataEntityType());
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return owner(name, rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex);
        IDataEntityProperty property = owner.getDataEntityType().getProperties().get(name);
        Object oldValue = owner.get(name);
        // The key is taken before the set because a multi-select collection is refilled in place,
        // so the old object would otherwise show the new ids.
        Object oldKey = key(oldValue);
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) oldValue;
            oldValue = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            ((DynamicObjectCollection) oldValue).addAll(rows);
            setMulBasedata(rows, value);
        } else {
            owner.set(name, value);
        }
        Object newValue = owner.get(name);
        if (initLevel > 0 || Objects.equals(oldKey, key(newValue))) {
            return;
        }
        if (listener != null) {
            ChangeData change = new ChangeData(oldValue, newValue);
            listener.propertyChanged(new PropertyChangedArgs(this, property, new ChangeData[]{change}));
        }
    }

    /** Fills a multi-select collection from ids, base data rows or multi-select rows. */
    private void setMulBasedata(DynamicObjectCollection rows, Object value) {
        Object[] items = value == null ? new Object[0]
                : value instanceof Collection ? ((Collection<?>) value).toArray()
                : value instanceof Object[] ? (Object[]) value : new Object[]{value};
        rows.clear();
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType().getProperties().get("fbasedataid_id") != null) {
                item = ((DynamicObject) item).get("fbasedataid_id");
            }
            rows.addNew().set("fbasedataid", item);
        }
    }

    /** What a value stands for when telling a change: a reference by its id, a collection by its ids. */
    private static Object key(Object value) {
        if (value instanceof DynamicObjectCollection) {
            StringBuilder ids = new StringBuilder();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object ref = row.getDataEntityType().getProperties().get("fbasedataid_id") != null ? row.get("fbasedataid_id") : row;
                ids.append(key(ref)).append(',');
            }
            return ids.toString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value;
    }

    /** The object holding a field: the header, or the row of the entry that declares it. */
    private DynamicObject owner(String name, int rowIndex) {
        if (dataEntity.getDataEntityType().getProperties().get(name) != null) {
            return dataEntity;
        }
        String entryKey = entryOf(name);
        if (entryKey == null) {
            // the header itself reports the undeclared name
            return dataEntity;
        }
        // Without a row index the current row is used; with none set that is row 0, or -1 for an
        // empty entry, which gives a null owner.
        return getEntryRowEntity(entryKey, rowIndex < 0 ? getEntryCurrentRowIndex(entryKey) : rowIndex);
    }

    private String entryOf(String field) {
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(property.getName());
                if (rows.getDynamicObjectType().getProperties().get(field) != null) {
                    return property.getName();
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
            for (String field : setter.getFields()) {
                row.set(field, setter.getValue(field, i));
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public void deleteEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).remove(rowIndex);
    }

    @Override
    public void moveEntryRowDown(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex + 1 < rows.size()) {
            DynamicObject row = rows.remove(rowIndex);
            rows.add(rowIndex + 1, row);
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : (getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        // nothing in the stand-in asks whether the data changed (no save prompt on close)
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        // Clamped at zero, so extra endInit calls leave the level at zero.
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public void updateCache() {
        // the data lives in this object; there is no separate page cache to refresh
    }
}
