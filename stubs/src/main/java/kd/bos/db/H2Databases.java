// Stand-in of the platform's SQL layer (stubs only): one H2 in-memory database per route, its DDL scripts, the KSQL-to-H2 translation, and the control methods for the start and tests.
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class H2Databases {

    private static final Logger LOG = Logger.getLogger(H2Databases.class.getName());

    /** Words H2 reserves that the platform's dialect lets tables and aliases use as plain names. */
    private static final String NON_KEYWORDS = "VALUE,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,KEY,USER,TOP,NUMBER";

    /** Run for every route: the platform's catalog views. */
    private static final String PLATFORM_SCRIPT = "sql/platform.sql";

    private static final Map<String, Connection> CONNECTIONS = new LinkedHashMap<>();

    private static final Pattern IF_EXISTS = Pattern.compile("^\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\(", Pattern.CASE_INSENSITIVE);

    private H2Databases() {
    }

    // ------------------------------------------------------------------ control (start and tests)

    /** The open connection of a route; the database is created and its scripts run on first use. */
    public static synchronized Connection connection(String route) {
        String key = routeKey(route);
        Connection conn = CONNECTIONS.get(key);
        try {
            if (conn == null || conn.isClosed()) {
                Class.forName("org.h2.Driver");
                conn = DriverManager.getConnection("jdbc:h2:mem:" + dbName(key) + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=" + NON_KEYWORDS, "sa", "");
                conn.setAutoCommit(true);
                CONNECTIONS.put(key, conn);
                initialize(key, conn);
            }
            return conn;
        } catch (SQLException | ClassNotFoundException e) {
            throw dbError("open database of route " + key, e);
        }
    }

    /** Empties every database opened so far; the next use of a route runs its scripts again. */
    public static synchronized void reset() {
        for (Map.Entry<String, Connection> e : CONNECTIONS.entrySet()) {
            try (Statement st = e.getValue().createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException ex) {
                LOG.log(Level.WARNING, "reset of route " + e.getKey() + " failed", ex);
            }
            try {
                e.getValue().close();
            } catch (SQLException ignored) {
                // closed anyway
            }
        }
        CONNECTIONS.clear();
    }

    /** Runs a script (statements separated by ';' at line ends) on a route, through the KSQL translation. */
    public static synchronized void runScript(String route, String script) {
        Connection conn = connection(route);
        for (String statement : splitScript(script)) {
            execute(conn, statement, null);
        }
    }

    /** The routes opened so far. */
    public static synchronized List<String> routes() {
        return Collections.unmodifiableList(new ArrayList<>(CONNECTIONS.keySet()));
    }

    // ------------------------------------------------------------------ execution (used by DB and HRDBUtil)

    public static synchronized boolean execute(String route, String sql, Object[] params) {
        return execute(connection(route), sql, params);
    }

    public static synchronized <T> T query(String route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection conn = connection(route);
        String h2sql = translate(sql);
        try (PreparedStatement ps = conn.prepareStatement(h2sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw dbError(h2sql, e);
        }
    }

    public static synchronized DataSet queryDataSet(String route, String sql, Object[] params) {
        return query(route, sql, params, H2Databases::toDataSet);
    }

    public static synchronized int[] executeBatch(String route, String sql, List<Object[]> paramsList) {
        Connection conn = connection(route);
        String h2sql = translate(sql);
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement ps = conn.prepareStatement(h2sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw dbError(h2sql, e);
        }
    }

    /**
     * KSQL to H2 for what the module sends: the catalog views KSQL_USERTABLES and KSQL_INDEXES are views made by
     * sql/platform.sql; unquoted names fold to upper case in H2 as in the platform; parameters stay '?'.
     * Only trims a trailing ';'.
     */
    public static String translate(String sql) {
        String s = sql == null ? "" : sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    // ------------------------------------------------------------------ internals

    private static boolean execute(Connection conn, String sql, Object[] params) {
        String s = translate(sql);
        Matcher m = IF_EXISTS.matcher(s);
        if (m.find()) {
            // IF [NOT] EXISTS (query) statement: run the query, then the statement when the condition holds.
            boolean negated = m.group(1) != null;
            int open = m.end() - 1;
            int close = matchingParen(s, open);
            if (close < 0) {
                throw dbError(s, new SQLException("unbalanced parentheses in IF EXISTS"));
            }
            String query = s.substring(open + 1, close).trim();
            String statement = s.substring(close + 1).trim();
            boolean exists;
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(translate(query))) {
                exists = rs.next();
            } catch (SQLException e) {
                throw dbError(query, e);
            }
            if (exists == negated) {
                return true;
            }
            return execute(conn, statement, params);
        }
        try (PreparedStatement ps = conn.prepareStatement(s)) {
            bind(ps, params);
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw dbError(s, e);
        }
    }

    private static int matchingParen(String s, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)
                    && !(p instanceof java.sql.Time)) {
                p = new Timestamp(((java.util.Date) p).getTime());
            } else if (p instanceof Character) {
                p = p.toString();
            } else if (p instanceof Enum) {
                p = ((Enum<?>) p).name();
            }
            ps.setObject(i + 1, p);
        }
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        List<String> columns = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            columns.add(md.getColumnLabel(i));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[n];
            for (int i = 1; i <= n; i++) {
                values[i - 1] = plainValue(rs.getObject(i));
            }
            rows.add(values);
        }
        return new DataSet(columns, rows);
    }

    private static Object plainValue(Object v) throws SQLException {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        return v;
    }

    private static void initialize(String key, Connection conn) {
        for (String resource : new String[]{PLATFORM_SCRIPT, "sql/" + key + "-platform.sql", "sql/" + key + ".sql"}) {
            String script = readResource(resource);
            if (script == null) {
                continue;
            }
            for (String statement : splitScript(script)) {
                execute(conn, statement, null);
            }
        }
    }

    private static String readResource(String name) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = H2Databases.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw dbError("read " + name, e);
        }
    }

    /** Splits on ';' at line ends; drops '--' comment lines and empty statements. */
    static List<String> splitScript(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            String t = line.trim();
            if (t.startsWith("--")) {
                continue;
            }
            current.append(line).append('\n');
            if (t.endsWith(";")) {
                addStatement(statements, current);
            }
        }
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        String s = current.toString().trim();
        current.setLength(0);
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if (!s.isEmpty()) {
            statements.add(s);
        }
    }

    private static String routeKey(String route) {
        return route == null ? "" : route.trim().toLowerCase(Locale.ROOT);
    }

    private static String dbName(String key) {
        String n = key.replaceAll("[^a-z0-9_]", "_");
        return n.isEmpty() ? "default_route" : n;
    }

    private static KDException dbError(String what, Exception cause) {
        String msg = cause.getMessage() + " [" + what + "]";
        return new KDException(cause, new ErrorCode("bos.db.error", msg));
    }
}
