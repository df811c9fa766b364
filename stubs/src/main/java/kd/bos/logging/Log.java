// Stand-in of the platform's logger interface: messages with '{}' placeholders, written to java.util.logging by LogFactory's logger.
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    void info(String msg);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
