package com.torbetix.wpk.common;

/**
 * Small helpers shared by the kernel parts.
 */
public final class KernelUtility {

    private KernelUtility() {
    }

    /** Waits the given milliseconds; an interrupt ends the wait early and is kept on the thread. */
    public static void delay(long millis) {
        try {
            // A negative value throws IllegalArgumentException, which is not caught here.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
