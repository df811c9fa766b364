// Stand-in of the platform's task runner (stubs only): sets a request context, loads a seed file, runs one schedule task, prints what it changed.
package kd.bos.schedule.start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.H2Databases;
import kd.bos.entity.EntityRegistry;
import kd.bos.id.ID;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.api.InMemoryScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Usage: TaskStarter &lt;task class&gt; [seed.json] [key=value ...]. The seed file holds
 * {"context": {"userId": 1, "orgId": 1, "lang": "zh_CN", "enabledLangs": ["zh_CN"]}, "entities": {"entity": [rows]},
 * "sql": {"route": ["statement", ...]}, "services": {"app/service/method": answer}}; rows give references as ids,
 * dates as "yyyy-MM-dd", entries as arrays of rows, multi-select references as id arrays; a remote method's answer is
 * typed as fastjson reads it ("@type", Set[...], 7L, new Date(ms)). A parameter value starting with '[' or '{' is JSON.
 */
public final class TaskStarter {
    private TaskStarter() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: TaskStarter <task class> [seed.json] [key=value ...]");
            System.exit(2);
        }
        Map<String, Object> params = new HashMap<>();
        String seed = null;
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                String value = args[i].substring(eq + 1);
                boolean json = value.startsWith("[") || value.startsWith("{");
                params.put(args[i].substring(0, eq), json ? JSON.parse(value) : value);
            } else {
                seed = args[i];
            }
        }
        RequestContext.set(new RequestContext(1L, 1L));
        if (seed != null) {
            String text = new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8);
            loadSeed(JSON.parseObject(text));
            registerServices(text);
        }
        openShippedRoutes();
        Map<String, List<Map<String, Object>>> entitiesBefore = EntityStore.dump();
        Map<String, Set<String>> sqlBefore = sqlSnapshot();

        AbstractTask task = (AbstractTask) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        String taskId = params.containsKey("taskId") ? String.valueOf(params.get("taskId")) : ID.genStringId();
        TaskInfo info = ScheduleServiceHelper.registerTask(taskId, "job-" + taskId, "schedule-" + taskId);
        info.setStatus("RUNNING");
        task.setTaskId(taskId);
        try {
            task.execute(RequestContext.get(), params);
            info.setStatus("COMPLETED");
        } catch (RuntimeException e) {
            info.setStatus("FAILED");
            throw e;
        } finally {
            info.setTaskEnd(true);
            System.out.println("task " + taskId + " (job " + info.getJobId() + ", schedule " + info.getScheduleId()
                    + "): " + info.getStatus());
        }

        System.out.println("== " + args[0] + " done");
        printEntityChanges(entitiesBefore, EntityStore.dump());
        printSqlChanges(sqlBefore, sqlSnapshot());
        System.out.println("disabled jobs: " + InMemoryScheduleManager.getDisabledJobs());
        System.out.println("disabled schedules: " + InMemoryScheduleManager.getDisabledSchedules());
    }

    /** Puts the seed's context, entity rows and SQL statements in place (also used by tests). */
    public static void loadSeed(JSONObject json) {
        JSONObject ctx = json.getJSONObject("context");
        if (ctx != null) {
            RequestContext rc = new RequestContext(ctx.getLongValue("userId"), ctx.getLongValue("orgId"));
            JSONArray enabledLangs = ctx.getJSONArray("enabledLangs");
            rc.setLangs(ctx.getString("lang"), enabledLangs == null ? null : enabledLangs.toJavaList(String.class));
            RequestContext.set(rc);
        }
        JSONObject sql = json.getJSONObject("sql");
        if (sql != null) {
            for (String route : sql.keySet()) {
                for (Object stmt : sql.getJSONArray(route)) {
                    H2Databases.execute(route, String.valueOf(stmt), null);
                }
            }
        }
        JSONObject entities = json.getJSONObject("entities");
        if (entities != null) {
            for (String entity : entities.keySet()) {
                for (Object row : entities.getJSONArray(entity)) {
                    DynamicObject obj = new DynamicObject(EntityRegistry.get(entity));
                    fill(obj, (JSONObject) row);
                    EntityStore.save(obj);
                }
            }
        }
    }

    /** Registers the seed's remote answers: "services": {"app/service/method": answer typed by fastjson's "@type"}. */
    private static void registerServices(String seed) {
        Map<String, Map<String, Object>> json = JSON.parseObject(seed,
                new TypeReference<Map<String, Map<String, Object>>>() { }.getType(), Feature.SupportAutoType);
        for (Map.Entry<String, Object> e : json.getOrDefault("services", new HashMap<>()).entrySet()) {
            String[] name = e.getKey().split("/");
            DispatchServiceHelper.register(name[0], name[1], name[2], args -> e.getValue());
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty prop = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) v) {
                    DynamicObject child = rows.addNew();
                    if (item instanceof JSONObject) {
                        fill(child, (JSONObject) item);
                    } else {
                        child.set("fbasedataid", item);
                    }
                }
            } else if (prop != null && "date".equals(prop.getKind()) && v instanceof String) {
                obj.set(e.getKey(), DynamicObject.toDate(v));
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }

    /** Opens every route whose DDL ships as sql/&lt;route&gt;.sql, so its tables count as there before the run. */
    private static void openShippedRoutes() throws Exception {
        java.net.URL dir = TaskStarter.class.getClassLoader().getResource("sql");
        if (dir == null || !"file".equals(dir.getProtocol())) {
            return;
        }
        java.io.File[] files = new java.io.File(dir.toURI()).listFiles((d, name) -> name.endsWith(".sql"));
        for (java.io.File file : files == null ? new java.io.File[0] : files) {
            String route = file.getName().substring(0, file.getName().length() - 4);
            if (!route.contains("platform")) {
                H2Databases.connection(route);
            }
        }
    }

    private static void printEntityChanges(Map<String, List<Map<String, Object>>> before,
                                           Map<String, List<Map<String, Object>>> after) {
        for (Map.Entry<String, List<Map<String, Object>>> e : after.entrySet()) {
            List<Map<String, Object>> old = before.getOrDefault(e.getKey(), new ArrayList<>());
            Set<String> oldRows = new LinkedHashSet<>();
            Set<Object> oldIds = new LinkedHashSet<>();
            for (Map<String, Object> row : old) {
                oldRows.add(String.valueOf(row));
                oldIds.add(row.get("id"));
            }
            Set<Object> ids = new LinkedHashSet<>();
            for (Map<String, Object> row : e.getValue()) {
                ids.add(row.get("id"));
                if (!oldRows.contains(String.valueOf(row))) {
                    String change = oldIds.contains(row.get("id")) ? " updated: " : ": ";
                    System.out.println("entity " + e.getKey() + change + row);
                }
            }
            for (Map<String, Object> row : old) {
                if (!ids.contains(row.get("id"))) {
                    System.out.println("entity " + e.getKey() + " deleted: id=" + row.get("id"));
                }
            }
        }
    }

    private static Map<String, Set<String>> sqlSnapshot() throws SQLException {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        for (String route : H2Databases.routes()) {
            Connection conn = H2Databases.connection(route);
            List<String> tables = new ArrayList<>();
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                         + " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            Set<String> indexes = new LinkedHashSet<>();
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT INDEX_NAME, TABLE_NAME FROM INFORMATION_SCHEMA.INDEXES"
                         + " WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY INDEX_NAME")) {
                while (rs.next()) {
                    indexes.add("index " + rs.getString(1) + " on " + rs.getString(2));
                }
            }
            result.put(route + ".(indexes)", indexes);
            for (String table : tables) {
                Set<String> rows = new LinkedHashSet<>();
                rows.add("(table)");
                try (Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery("SELECT * FROM \"" + table + "\"")) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            sb.append(i > 1 ? ", " : "").append(md.getColumnName(i)).append('=').append(rs.getObject(i));
                        }
                        rows.add(sb.toString());
                    }
                }
                result.put(route + "." + table, rows);
            }
        }
        return result;
    }

    private static void printSqlChanges(Map<String, Set<String>> before, Map<String, Set<String>> after) {
        for (Map.Entry<String, Set<String>> e : after.entrySet()) {
            Set<String> old = before.get(e.getKey());
            for (String row : e.getValue()) {
                if (old == null || !old.contains(row)) {
                    System.out.println("sql " + e.getKey() + ": " + ("(table)".equals(row) ? "created" : row));
                }
            }
        }
    }
}
