// Stand-in of the platform's before-import-entry event: per entry name, the loggers and data of the import.
package kd.bos.entity.datamodel.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeforeImportEntryEventArgs {
    private final Map<String, List<Object>> entryDataMap = new HashMap<>();

    public Map<String, List<Object>> getEntryDataMap() {
        return entryDataMap;
    }
}
