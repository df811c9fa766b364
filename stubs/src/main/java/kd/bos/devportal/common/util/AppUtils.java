// Stand-in of the platform's developer-portal app utilities: operation log kept in memory, app numbers.
package kd.bos.devportal.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class AppUtils {
    private static final List<String[]> LOGS = new ArrayList<>();

    public static synchronized void addLog(String entity, String operation, String description) {
        LOGS.add(new String[] {entity, operation, description});
    }

    /** The number an extension app starts from: the number of the app it extends. */
    public static String autoExtendedNumber(String number) {
        return number;
    }

    /** number + suffix, followed by a counter when an app already has that number. */
    public static String autoAppNumber(String bizCloudId, String number, String suffix) {
        String base = number + suffix;
        String candidate = base;
        for (int i = 1; !EntityStore.find("bos_devportal_bizapp", new QFilter("number", "=", candidate)).isEmpty(); i++) {
            candidate = base + i;
        }
        return candidate;
    }
}
