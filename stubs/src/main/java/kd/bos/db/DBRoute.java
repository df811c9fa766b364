// Stand-in of the platform's database route: names the database (one H2 in-memory database per route name).
package kd.bos.db;

import java.util.Locale;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey == null ? "" : routeKey.trim().toLowerCase(Locale.ROOT);
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && ((DBRoute) o).routeKey.equals(routeKey);
    }

    @Override
    public int hashCode() {
        return routeKey.hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
