package sts.logging;

import sts.businesslogic.STSTerminal;

/** 
 * Standard interface to logging
 * @version 1.30 11/10/2001
 */

public interface STSLogging {

	/**
	 * Each implementation reports its own version through getVersion(); this constant names the
	 * interface only.
	 */
	public static final String version = "STS Logging 1.30 11/10/2001";

	/**
	 * Log an entry
	 * @param    object      source, may be Null
	 * @param    id          transaction number
	 * @param    level       level of trace to log
	 * @param    text        brief description of what is being logged
	 * @param    data        block of data to be logged
	 */
 	public abstract void log(Object object, int id, int level, String text, byte[] data);
	
	/**
	 * Log an entry
	 * @param    object      source, may be Null
	 * @param    id          transaction number
	 * @param    level       level of trace to log
	 * @param    text        brief description of what is being logged
	 */
 	public abstract void log(Object object, int id, int level, String text);
	
	/**
	 * Get the version.
	 *
	 * @return 			the version.
	 */
	public abstract String getVersion();

	/**
	 * Get the state
	 *
	 * @return  the state
	 */
	public abstract boolean getState();

	/**
	 * Set the parent object
	 *
	 * @param terminal  parent of this object
	 */
	public abstract void setParent(STSTerminal terminal);

	/**
	 * Open logging
	 * 
	 * @throws   STSLoggingException
	 */
	public abstract void open() throws STSLoggingException;

	/**
	 * Close logging
	 */
	public abstract void close();

}
