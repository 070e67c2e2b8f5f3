package config;

import org.apache.log4j.Logger;

import yes.yeseft.logging.GenericLogger;
import yes.yeseft.util.CommonUtil;

/**
 * The configuration editor's log, <home>/logs/YESEFTConfig.log. The editor reports its checks and
 * their results at ERROR level, so the log is kept at that level.
 */
public class ConfigLogger {

	private static Logger logger;

	/**
	 * Synchronized so that two first callers can't each create a logger on the same file.
	 */
	public static synchronized Logger getLogger() {
		if (logger == null) {
			String home = CommonUtil.getYESEFTHomeFromEnv();
			if (home == null) {
				home = "c:/YESEFT";
			}
			logger = new GenericLogger().getLogger(home + "/logs", "YESEFTConfig.log", 1);
		}
		return logger;
	}
}
