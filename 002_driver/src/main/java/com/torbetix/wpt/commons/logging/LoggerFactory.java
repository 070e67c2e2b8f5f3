/*
 * Wraps a log4j 1.2 logger per class so each call checks the level before pulling values from its
 * suppliers. All eight public methods funnel into one private log method that builds the text and
 * passes any throwable along.
 */
package com.torbetix.wpt.commons.logging;

import java.util.function.Supplier;

import org.apache.log4j.Level;

/**
 * Hands out {@link Logger}s that write through log4j 1.2: the message key, then the supplied values.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    /**
     * Returns a new wrapper on each call; the underlying logger comes from log4j's own lookup by
     * class.
     */
    public static Logger getLogger(Class<?> clazz) {
        return new Log4jLogger(org.apache.log4j.Logger.getLogger(clazz));
    }

    private static final class Log4jLogger implements Logger {

        private final org.apache.log4j.Logger log;

        Log4jLogger(org.apache.log4j.Logger log) {
            this.log = log;
        }

        private void log(Level level, String key, Throwable throwable, Supplier<?>... args) {
            // Returning before the loop leaves the suppliers uncalled when the level is off, so
            // costly values cost nothing.
            if (!log.isEnabledFor(level)) {
                return;
            }
            StringBuilder message = new StringBuilder(key);
            String separator = ": ";
            // A null varargs array counts as empty and a null supplier prints as null; key "start"
            // with values 1 and 2 gives "start: 1, 2".
            for (Supplier<?> arg : args == null ? new Supplier<?>[0] : args) {
                message.append(separator).append(arg == null ? null : arg.get());
                separator = ", ";
            }
            // With a null throwable log4j writes the message alone.
            log.log(level, message.toString(), throwable);
        }

        public void info(String key, Supplier<?>... args) {
            log(Level.INFO, key, null, args);
        }

        public void info(String key, Throwable throwable, Supplier<?>... args) {
            log(Level.INFO, key, throwable, args);
        }

        public void debug(String key, Supplier<?>... args) {
            log(Level.DEBUG, key, null, args);
        }

        public void debug(String key, Throwable throwable, Supplier<?>... args) {
            log(Level.DEBUG, key, throwable, args);
        }

        public void warn(String key, Supplier<?>... args) {
            log(Level.WARN, key, null, args);
        }

        public void warn(String key, Throwable throwable, Supplier<?>... args) {
            log(Level.WARN, key, throwable, args);
        }

        public void error(String key, Supplier<?>... args) {
            log(Level.ERROR, key, null, args);
        }

        public void error(String key, Throwable throwable, Supplier<?>... args) {
            log(Level.ERROR, key, throwable, args);
        }
    }
}
