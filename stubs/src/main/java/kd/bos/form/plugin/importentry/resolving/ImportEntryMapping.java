// Stand-in of the platform's column mapping of an imported entry: the imported column keys (e.g. "byearstaff_import").
package kd.bos.form.plugin.importentry.resolving;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntryMapping {
    private final Map<String, Object> cols = new LinkedHashMap<>();

    public Map<String, Object> getCols() {
        return cols;
    }
}
