// Stand-in of the platform's service locator: answers services registered by class; the schedule manager is the in-memory one.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.InMemoryInteService;
import kd.bos.schedule.api.InMemoryScheduleManager;
import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        reset();
    }

    /** The registered service of that type, or null when none is registered. */
    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    /** Stubs only: back to the default services (the in-memory schedule manager and internationalisation service). */
    public static void reset() {
        SERVICES.clear();
        SERVICES.put(ScheduleManager.class, new InMemoryScheduleManager());
        SERVICES.put(IInteService.class, new InMemoryInteService());
    }
}
