// Stand-in of the platform's form data model interface.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String key);

    DynamicObjectCollection getEntryEntity(String entryName);

    IDataEntityProperty getProperty(String key);

    void deleteEntryData(String entryName);

    void beginInit();

    void endInit();

    int[] batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter);
}
