package sts.logging.application;

import sts.common.Versioned;

/** 
 * Log appender which does nothing.
 *
 */
public class STSNullAppender implements AppLogAppender, Versioned
{
	/**
	 * A single shared instance is used, because the appender holds no state.
	 */
	private static final STSNullAppender INSTANCE=new STSNullAppender();
	
	public static STSNullAppender getInstance()
	{
		return INSTANCE;
	}
	
	public static final String VERSION="STS Application Logger Null Appender 1.10 26/06/2009";

	/* (non-Javadoc)
	 * @see sts.common.Versioned#getVersion()
	 */
	public String getVersion()
	{
		return VERSION;
	}

	/**
	 * Callback for AppLogAppender to log messages in any way that the appender sees fit.
	 */
	public void log(String message)
	{
		// Do nothing...
	}
	
	public String toString()
	{
		return "STSNullAppender";
	}

}
