// Stand-in of the platform's ORM entry point: id generation.
package kd.bos.orm;

import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.id.ID;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entity, int count) {
        return ID.genLongIds(count);
    }

    public String genStringId(String entity) {
        return ID.genStringId();
    }

    public String[] genStringIds(String entity, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genStringId();
        }
        return ids;
    }

    /** The rows of a data set as plain objects, keyed by the column names in lower case. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        for (String column : dataSet.getColumnNames()) {
            type.addProperty(new DynamicProperty(column.toLowerCase(Locale.ROOT), "open", null));
        }
        type.setPlain(true);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject dyn = new DynamicObject(type);
            for (String column : dataSet.getColumnNames()) {
                dyn.set(column.toLowerCase(Locale.ROOT), row.get(column));
            }
            result.add(dyn);
        }
        return result;
    }
}
