// Stand-in of the platform's import log of one entry: row messages and counts kept in memory.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private int total;
    private int failed;

    public ImportLogger log(Integer rowNum, String message) {
        messages.computeIfAbsent(rowNum, key -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
    public int getFailed() { return failed; }
    public Map<Integer, List<String>> getMessages() { return messages; }
}
