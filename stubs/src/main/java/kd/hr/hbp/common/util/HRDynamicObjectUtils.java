// Stand-in of the HR platform's data object utilities.
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {
    /** Copies every field of the target's type that the source holds (entries row by row). */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, java.util.Collections.emptySet());
    }

    /** As copy(source, target), leaving out the fields named in ignoreKeys. */
    public static void copy(DynamicObject source, DynamicObject target, java.util.Set<String> ignoreKeys) {
        if (source == null || target == null) {
            return;
        }
        for (IDataEntityProperty prop : target.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if (!source.containsProperty(name) || ignoreKeys.contains(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
                    copy(row, copy);
                    rows.add(copy);
                }
            } else if (value instanceof ILocaleString) {
                target.set(name, LocaleString.fromMap((ILocaleString) value));
            } else {
                target.set(name, value);
            }
        }
    }

    /** Puts the value of each field path (key) under its map key (value). */
    public static void assemblyDynToMap(DynamicObject dyn, Map<String, Object> dataMap, Map<String, String> fieldMap) {
        for (Map.Entry<String, String> e : fieldMap.entrySet()) {
            Object value = dyn.get(e.getKey());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            }
            dataMap.put(e.getValue(), value);
        }
    }
}
