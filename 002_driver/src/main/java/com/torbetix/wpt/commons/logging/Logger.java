package com.torbetix.wpt.commons.logging;

import java.util.function.Supplier;

/**
 * Logs a message key with lazily supplied values; the values are only computed when the level is on.
 */
public interface Logger {

    void info(String key, Supplier<?>... args);

    /**
     * A Throwable can never be taken for a value, since values must be Suppliers, so this overload
     * is chosen.
     */
    void info(String key, Throwable throwable, Supplier<?>... args);

    void debug(String key, Supplier<?>... args);

    void debug(String key, Throwable throwable, Supplier<?>... args);

    void warn(String key, Supplier<?>... args);

    void warn(String key, Throwable throwable, Supplier<?>... args);

    void error(String key, Supplier<?>... args);

    void error(String key, Throwable throwable, Supplier<?>... args);
}
