// Stand-in of the platform's form data model: holds the form's data object and works on it in memory.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class AbstractFormDataModel implements IDataModel {

    private final DynamicObject dataEntity;
    private final Map<String, IDataEntityProperty> properties = new HashMap<>();
    private boolean initializing;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    /** The property put by the start or a test, else the one of the data object's type. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty prop = properties.get(key);
        return prop != null ? prop : dataEntity.getDynamicObjectType().getProperty(key);
    }

    /** Stubs only: gives a property (e.g. a combo with its items) to the model. */
    public void putProperty(String key, IDataEntityProperty prop) {
        properties.put(key, prop);
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /** Adds one entry row per row of the setter, its values set on the setter's fields in order. */
    @Override
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        List<String> fields = valueSetter.getFields();
        int[] indexes = new int[valueSetter.getRows().size()];
        int i = 0;
        for (Object[] values : valueSetter.getRows()) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (int f = 0; f < fields.size() && f < values.length; f++) {
                row.set(fields.get(f), values[f]);
            }
            rows.add(row);
            indexes[i++] = rows.size() - 1;
        }
        return indexes;
    }
}
