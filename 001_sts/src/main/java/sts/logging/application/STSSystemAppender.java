package sts.logging.application;

import sts.common.Versioned;

/** 
 * Log appender to the system out stream.
 *
 */
public class STSSystemAppender implements AppLogAppender, Versioned
{
	public static final String VERSION="STS Application Logger System Appender 1.00 28/04/2006";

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
		// Each message is flushed straight away, and a null message prints as "(null)". No line
		// separator is added.
		System.out.print((message==null)?"(null)":message);
		System.out.flush();
	}
	
	public String toString()
	{
		return "STSSystemAppender";
	}

}
