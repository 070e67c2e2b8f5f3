package com.torbetix.wpt.commons.logging;

import org.apache.log4j.MDC;

/**
 * Values (terminal id, instance id, correlation id) that go with every log line of the current thread,
 * kept in log4j's MDC so that a layout can print them with %X{name}.
 */
public final class WpLoggerContext {

    private WpLoggerContext() {
    }

    public static void setParam(String name, String value) {
        // MDC is per thread: remove the value on the same thread, or later lines there keep it.
        MDC.put(name, value);
    }

    public static void removeParam(String name) {
        MDC.remove(name);
    }
}
