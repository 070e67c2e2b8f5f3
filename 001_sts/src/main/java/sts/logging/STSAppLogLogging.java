/*
 * Forwards terminal log calls to an STSAppLog logger, translating the terminal's level numbers
 * into STSAppLog levels and joining source, transaction, level and text into one comma-separated
 * message. open and close only flip the flag that getState reports, and neither log method reads
 * that flag.
 */
package sts.logging;

import sts.businesslogic.STSTerminal;
import sts.logging.application.STSAppLog;

/**
 *	Logging to STSAppLog. 
 */
public class STSAppLogLogging implements STSLogging 
{
	private static final String VERSION = "STSAppLog Logging 03/06/2008 v1.00";
	private boolean open = false;
	/**
	 * The class object is looked up once by name and cached in the static field, so every instance
	 * starts with a logger keyed to this class.
	 */
	private STSAppLog log = STSAppLog.getLogger(stsAppLogLoggingClass == null ? (stsAppLogLoggingClass = classForName("sts.logging.STSAppLogLogging")) : stsAppLogLoggingClass);
		
	public String getVersion() 
	{
		return VERSION;
	}

	public void open() throws STSLoggingException 
	{
		open = true;
	}

	public void close() 
	{
		open = false;	
	}
	
	public boolean getState()
	{
		return open;
	}
	
	/**
	 * A null parent keeps the logger already in place, so calling this is optional.
	 */
	public void setParent(STSTerminal parent)
	{
		if (parent != null)
			log = STSAppLog.getLogger(parent.getClass());
	}
	
	public void log(Object source, int transaction, int level, String text, byte [] data)
	{
		// The logger's own enablement is checked with the mapped level, so the message string is
		// only built when it will be used.
		int stslevel = levelForLevel(level);
		if (log.isEnabled(stslevel))
			log.log(stslevel, "log", String.valueOf(new StringBuffer("").append(source).append(",").append(transaction).append(",").append(level).append(",").append(text)), data);
	}

	public void log(Object source, int transaction, int level, String text)
	{
		int stslevel = levelForLevel(level);
		if (log.isEnabled(stslevel))
			log.log(stslevel, "log", String.valueOf(new StringBuffer("").append(source).append(",").append(transaction).append(",").append(level).append(",").append(text)));
	}
	
	/**
	 *	Map a terminal logging level onto an STSAppLog level
	 */
	private int levelForLevel(int level)
	{
		// Level 0 maps to 3, 1 to 5 and 2 to 6; any other value, for example 7 or -1, falls back
		// to 5.
		switch(level)
		{
			case 0: return 3;
			case 1: return 5;
			case 2: return 6;
		}
		
		return 5;
	}

	/**
	 * A missing class becomes a NoClassDefFoundError, so a failed lookup surfaces while the
	 * instance is being created instead of being ignored.
	 */
	private static Class classForName(String s)
	{
		try { return Class.forName(s); } catch (ClassNotFoundException x) { throw new NoClassDefFoundError(x.getMessage()); }
	}

	private static Class stsAppLogLoggingClass;
}
