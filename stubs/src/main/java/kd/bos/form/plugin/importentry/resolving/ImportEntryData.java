// Stand-in of the platform's imported entry row: the row's cell values as JSON (rowNum and the *_import cells).
package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSONObject;

public class ImportEntryData {
    private JSONObject data;

    public ImportEntryData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    private ImportEntryMapping entryEntityMapping = new ImportEntryMapping();

    public ImportEntryMapping getEntryEntityMapping() {
        return entryEntityMapping;
    }
}
