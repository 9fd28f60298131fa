// Stand-in for the platform interface kd.bos.entity.datamodel.IDataModel (implemented by AbstractFormDataModel).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * This stub declares only some of the platform interface's methods; the real IDataModel has more,
 * such as createNewEntryRow.
 */
public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryData(String entryKey);

    void moveEntryRowDown(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void setDataChanged(boolean dataChanged);

    void beginInit();

    void endInit();

    void updateCache();
}
