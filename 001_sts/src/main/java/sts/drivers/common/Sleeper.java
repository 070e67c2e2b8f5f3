/*
 * Declares a blocking pause of a given number of milliseconds behind an interface.
 */
package sts.drivers.common;

public interface Sleeper {
	public void sleep(int milliseconds);
}
