package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for the old JSSE provider class, which Java 17 no longer has. Its SSL is the JDK's own
 * provider under the same name, already installed, so adding this one changes nothing.
 */
public final class Provider extends java.security.Provider {

	public Provider() {
		// Registers no services, unlike the old JSSE class, which offered SSL itself.
		super("SunJSSE", "17", "stand-in for the old JSSE provider; the JDK's SunJSSE does the work");
	}
}
