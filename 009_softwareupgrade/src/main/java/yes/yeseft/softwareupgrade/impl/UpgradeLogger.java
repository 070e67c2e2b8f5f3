/*
 * Holds one static log4j logger under the upgrade package's name, and getLogger hands that same
 * object to every caller.
 */
package yes.yeseft.softwareupgrade.impl;

import org.apache.log4j.Logger;

/**
 * The upgrade's one log4j logger.
 */
public class UpgradeLogger {

	private static final Logger logger = Logger.getLogger("yes.yeseft.softwareupgrade");

	public static Logger getLogger() {
		return logger;
	}
}
