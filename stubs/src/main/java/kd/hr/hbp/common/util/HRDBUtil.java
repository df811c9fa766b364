// Stand-in of the HR base platform's raw-SQL helper: runs the module's SQL on the route's H2 in-memory database (see kd.bos.db.H2Databases).
package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.db.H2Databases;
import kd.bos.db.ResultSetHandler;

public class HRDBUtil {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return H2Databases.queryDataSet(route.getRouteKey(), sql, params);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return H2Databases.query(route.getRouteKey(), sql, params, handler);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return H2Databases.executeBatch(route.getRouteKey(), sql, paramsList);
    }
}
