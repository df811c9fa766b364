/*
 * Measures elapsed wall-clock milliseconds and logs them at info level, or at error level through
 * the ForError variants. start resets both marks, check logs the time since the previous check or
 * start and then moves that mark, and end logs the time since start.
 */
package kd.hr.haos.business.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TimeLogger {
    private static final Log LOGGER = LogFactory.getLog(TimeLogger.class);
    /**
     * Both fields begin at zero, so calling check or end before a start method logs the raw
     * current time as the cost.
     */
    private long start;
    private long last;

    private TimeLogger() {
    }

    public static TimeLogger create() {
        return new TimeLogger();
    }

    public void start() {
        LOGGER.info("TimeCounter_start");
        this.start = System.currentTimeMillis();
        this.last = this.start;
    }

    public void startForError() {
        LOGGER.error("TimeCounter_start");
        this.start = System.currentTimeMillis();
        this.last = this.start;
    }

    public void check(String message) {
        long curLast = System.currentTimeMillis();
        LOGGER.info(message + getCostMessage(curLast - this.last));
        this.last = curLast;
    }

    public void checkForError(String message) {
        long curLast = System.currentTimeMillis();
        LOGGER.error(message + getCostMessage(curLast - this.last));
        this.last = curLast;
    }

    public void end() {
        LOGGER.info("TimeCounter_end" + getCostMessage(System.currentTimeMillis() - this.start));
    }

    public void endForError() {
        LOGGER.error("TimeCounter_end" + getCostMessage(System.currentTimeMillis() - this.start));
    }

    /**
     * A cost of 42 gives the suffix " cost: 42ms".
     */
    private static String getCostMessage(long cost) {
        return String.format(" cost: %sms", new Object[]{Long.valueOf(cost)});
    }
}
