// Stand-in for the host platform's log factory; hands the records on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志工厂：每个类一个日志，写入 JDK 日志。
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new JdkLog(Logger.getLogger(cls.getName()));
    }

    /**
     * 把 {} 依次替换为参数；多出的参数不输出。
     */
    static String fill(String format, Object[] args, int count) {
        if (format == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        while (used < count && (at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at).append(args[used++]);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }

    private static final class JdkLog implements Log {

        private final Logger logger;

        JdkLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            int count = args == null ? 0 : args.length;
            Throwable thrown = null;
            if (count > 0 && args[count - 1] instanceof Throwable) {
                int holders = 0;
                for (int at = format == null ? -1 : format.indexOf("{}"); at >= 0; at = format.indexOf("{}", at + 2)) {
                    holders++;
                }
                if (holders < count) {
                    thrown = (Throwable) args[count - 1];
                    count--;
                }
            }
            logger.log(level, fill(format, args, count), thrown);
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void warn(String msg) {
            logger.warning(msg);
        }

        @Override
        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args);
        }

        @Override
        public void error(String msg) {
            logger.severe(msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }
    }
}
