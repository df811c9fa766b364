// Stand-in of the platform's log factory: hands out Log objects backed by java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    /** Fills '{}' placeholders in order; a trailing Throwable beyond the placeholders is logged as the cause. */
    static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable cause = null;
            StringBuilder sb = new StringBuilder();
            String f = String.valueOf(format);
            int argIndex = 0;
            int from = 0;
            int at;
            int n = args == null ? 0 : args.length;
            while ((at = f.indexOf("{}", from)) >= 0 && argIndex < n) {
                sb.append(f, from, at).append(deep(args[argIndex++]));
                from = at + 2;
            }
            sb.append(f.substring(from));
            if (argIndex < n && args[n - 1] instanceof Throwable) {
                cause = (Throwable) args[n - 1];
            }
            logger.logp(level, logger.getName(), null, sb.toString(), cause);
        }

        private static String deep(Object o) {
            if (o instanceof Object[]) {
                return java.util.Arrays.deepToString((Object[]) o);
            }
            return String.valueOf(o);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        @Override
        public void info(String msg) {
            logger.logp(Level.INFO, logger.getName(), null, msg);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args);
        }

        @Override
        public void error(String msg) {
            logger.logp(Level.SEVERE, logger.getName(), null, msg);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.logp(Level.SEVERE, logger.getName(), null, msg, t);
        }

        @Override
        public void error(Throwable t) {
            logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(t), t);
        }

    }
}
