// Stand-in of the platform's raw-SQL entry: runs the module's SQL on the route's H2 in-memory database (see H2Databases).
package kd.bos.db;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return H2Databases.query(route.getRouteKey(), sql, params, handler);
    }

    /** Runs one statement (KSQL 'IF [NOT] EXISTS (query) statement' included); true once it ran. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return H2Databases.execute(route.getRouteKey(), sql, params);
    }

    public static long[] genGlobalLongIds(int count) {
        return IdSequence.next(count);
    }
}
