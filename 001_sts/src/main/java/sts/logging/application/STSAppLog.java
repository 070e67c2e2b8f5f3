/*
 * Provides a category-based application logger. Each instance filters messages by a numeric level
 * and writes formatted lines through an appender. Static methods forward configuration and logger
 * lookup to one STSAppLogService built from the system properties. A logger is either a root,
 * holding its own level and appender, or a child that resolves both through its parent at each
 * call, so changes to a parent reach its children until they set their own. The log overloads
 * check isEnabled, build a timestamp|thread[category-method] line with formatMessage and hand it
 * to a wrapper that catches runtime failures from the real appender and reports them through
 * safeLog.
 */
package sts.logging.application;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import sts.common.Versioned;
import sts.logging.pretty.Pretty;

/**
 * STS application logger.  Each logger has a category, a level and an appender.
 * A logger created with a parent takes its level and appender from the parent
 * until its own are set.  Loggers are normally obtained through the static
 * getLogger methods, which delegate to the shared STSAppLogService.
 */
public final class STSAppLog implements Versioned
{
	/**
	 * Returns the version string.
	 * 
	 * @return The version string.
	 */
	public String getVersion() 
	{
		return VERSION;
	}

	/**
	 * The version string.
	 */
	public static final String VERSION = "STS Application Logger 1.50 26/06/2009";
	
	/**
	 * Log level: most detailed output.
	 */
	public static final int TRACE = 6;

	/**
	 * Log level: debug output.
	 */
	public static final int DEBUG = 5;
	
	/**
	 * Log level: informational messages.
	 */
	public static final int INFO = 4;
	
	/**
	 * Log level: warnings.
	 */
	public static final int WARN = 3;
	
	/**
	 * Log level: errors.
	 */
	public static final int ERROR = 2;
	
	/**
	 * Log level: fatal problems only.
	 */
	public static final int FATAL = 1;
	
	/**
	 * Log level: logging turned off.
	 */
	public static final int OFF = 0;

	/**
	 * Log level: taken from the parent logger.
	 */
	public static final int AS_PARENT = -1;

	public static final String TRACE_STRING = "TRACE";
	public static final String DEBUG_STRING = "DEBUG";
	public static final String INFO_STRING = "INFO";
	public static final String WARN_STRING = "WARN";
	public static final String ERROR_STRING = "ERROR";
	public static final String FATAL_STRING = "FATAL";
	public static final String OFF_STRING = "OFF";
	public static final String NULL = "NULL";
	public static final String ROOT = "ROOT";
	
	
	/**
	 * Property key prefixes: category keys begin with sts.logging.category. and appender keys with
	 * sts.logging.appender. Both are built from LOGGING_PREFIX, so changing it moves all three.
	 */
	public static final String LOGGING_PREFIX = "sts.logging.";
	public static final String CATEGORY_PREFIX = LOGGING_PREFIX + "category.";
	public static final String APPENDER_PREFIX = LOGGING_PREFIX + "appender.";
	/**
	 * An int holding the character code of '|', 124; the string form is taken from the service
	 * instead of being defined here.
	 */
	public static final int CONFIGURATION_SEPARATOR = '|';
	public static final String CONFIGURATION_SEPARATOR_STRING = STSAppLogService.CONFIGURATION_SEPARATOR_STRING;
	
	
	//////////////////////////////////////////////////////////////////
	
	private static STSAppLogService appLogService = new STSAppLogService(System.getProperties());
	
	/**
	 * The shared service is created once, when this class is initialised, and receives
	 * System.getProperties() as they stand at that moment; every static method below forwards to
	 * that one instance.
	 */
	public static STSAppLogService getLoggingService()
	{
		return appLogService;
	}
	
	public static void setCategoryLevel(String category, int level)
	{
		appLogService.setCategoryLevel(category, level);
	}
	
	public static void setCategoryAppender(String category, AppLogAppender appender)
	{
		appLogService.setCategoryAppender(category, appender);
	}
	
	
	/**
	 * All three getLogger overloads ask the shared service; a Class or arbitrary object is passed
	 * through as is, and how it maps to a category is left to the service.
	 */
	public static STSAppLog getLogger(String category)
	{
		return appLogService.getLogger(category);
	}
	
	public static STSAppLog getLogger(Class clazz)
	{
		return appLogService.getLogger(clazz);
	}
	
	public static STSAppLog getLogger(Object object)
	{
		return appLogService.getLogger(object);
	}
	
	public static void configureFromProperties(Properties properties)
	{
		appLogService.configureFromProperties(properties);
	}
	
	public static void putAppender(String id, AppLogAppender appender)
	{
		appLogService.putAppender(id, appender);
	}

	public static void removeAppender(String id)
	{
		appLogService.removeAppender(id);
	}
	
	public static AppLogAppender getAppender(String id)
	{
		return appLogService.getAppender(id);
	}
	
	
	//////////////////////////////////////////////////////////////////

	
	private int level;
	/**
	 * Category text shown between the brackets of each line; never null after construction.
	 */
	private final String category;
	/**
	 * Always one of the three wrapper classes below, never null; every formatted line goes through
	 * it.
	 */
	private SafeAppLogAppender appender;
	/**
	 * null marks a root logger; fixed at construction, so a logger cannot be re-parented.
	 */
	private final STSAppLog parent;
	/**
	 * Used only to look up loggers for reporting failures, in safeLog and in NoExceptionAppender.
	 */
	private final STSAppLogService service;
	/**
	 * One formatter shared by every logger, so all lines carry the same timestamp layout.
	 */
	private static DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM-HH:mm:ss.SSS");
	/**
	 * Set while a safeLog call on this logger is running; read and written under this logger's
	 * monitor.
	 */
	private boolean inSafeLog = false;


	/**
	 * Create a STSAppLog for the given category with the given level and appender.
	 * The level is normally one of the following:
	 * <ul>
	 * <li> STSAppLog.OFF
	 * <li> STSAppLog.FATAL
	 * <li> STSAppLog.ERROR
	 * <li> STSAppLog.WARN
	 * <li> STSAppLog.INFO
	 * <li> STSAppLog.DEBUG
	 * <li> STSAppLog.TRACE
	 * </ul>
	 * @param category	the log category.
	 * @param level		the log level.
	 * @param appender	the log appender.
	 * @param service	the service used to log errors raised by the appender.
	 */
	public STSAppLog(String category, int level, AppLogAppender appender, STSAppLogService service)
	{
		// Root logger: all three references are required. The appender is wrapped in
		// NoExceptionAppender so a RuntimeException from it is caught instead of reaching the
		// caller of log; parent stays null, which makes clearLevel and clearAppender fall back to
		// OFF and NullAppender.
		if (category == null)
		{
			throw new NullPointerException("Category must not be null");
		}
		if (appender == null)
		{
			throw new NullPointerException("Appender must not be null");
		}
		if (service == null)
		{
			throw new NullPointerException("Service must not be null");
		}
		this.level = level;
		this.category = category;
		this.appender = new NoExceptionAppender(appender);
		this.parent = null;
		this.service = service;
	}
	
	public STSAppLog(String category, STSAppLog parent, STSAppLogService service)
	{
		if (category == null)
		{
			throw new NullPointerException("Category must not be null");
		}
		if (parent == null)
		{
			throw new NullPointerException("Parent must not be null");
		}
		if (service == null)
		{
			throw new NullPointerException("Service must not be null");
		}
		// A child starts with level AS_PARENT and a ParentAppender, so both are looked up through
		// the parent on every call; later changes to the parent take effect here without
		// rebuilding this logger.
		this.parent = parent;
		this.level = AS_PARENT;
		this.category = category;
		this.appender = new ParentAppender();
		this.service = service;
	}

	public void clearLevel()
	{
		// Returns the level to its default: a root becomes OFF because it has nothing to inherit
		// from, while a child goes back to following its parent.
		if (parent == null)
		{
			level = OFF;
		}
		else
		{
			level = AS_PARENT;
		}
	}
	
	public void clearAppender()
	{
		// Same split as clearLevel: a root drops all output through NullAppender, while a child
		// forwards to its parent again.
		if (parent == null)
		{
			appender = new NullAppender();
		}
		else
		{
			appender = new ParentAppender();
		}
	}
	
	public void clearLogger()
	{
		clearLevel();
		clearAppender();
	}
	
	public void setLevel(int level)
	{
		// AS_PARENT is routed through clearLevel, so a root set this way ends at OFF. Any other
		// value, even one outside OFF..TRACE, is stored as given and compared numerically by
		// isEnabled.
		if (level == AS_PARENT)
		{
			clearLevel();
		}
		else
		{
			this.level = level;
		}
	}
	
	public void setAppender(AppLogAppender appender)
	{
		// null means use the default appender for this kind of logger; a non-null appender is
		// wrapped so its runtime failures are caught.
		if (appender == null)
		{
			clearAppender();
		}
		else
		{
			this.appender = new NoExceptionAppender(appender);
		}
	}
	
	public AppLogAppender getAppender()
	{
		// Unwraps whatever wrapper is current, giving the wrapped appender, the parent's resolved
		// appender or the shared STSNullAppender, so callers get an AppLogAppender rather than the
		// internal wrapper.
		return appender.getAppender();
	}
	
	
	/*
	 * Format: dd/MM-HH:mm:ss.SSS|<thread>[<category>-<method>] <message>
	 */
	private String formatMessage(int level, String method, String message, boolean newline)
	{
		// A trailing newline is added only when missing, so a message that already ends in one
		// does not leave a blank line in the output.
		if (newline && (message == null || (!message.endsWith("\n"))))
		{
			message += "\n";
		}
		String timestamp;
		// SimpleDateFormat keeps mutable state and is not thread-safe, and DATE_FORMAT is one
		// static instance shared by every logger, so each format call runs under its lock.
		synchronized (DATE_FORMAT)
		{
			timestamp = DATE_FORMAT.format(new Date());
		}
		// The timestamp is followed by a bar, the Thread.toString text (for the main thread
		// usually Thread[main,5,main]), then for category net and method open "[net-open] " and
		// the message, with no space between the thread text and the bracket.
		return (timestamp + "|" 
				+ Thread.currentThread().toString()  
				+ "[" + category + "-" + method + "] " + message);
	}
	

	public void log(int level, String method, String message)
	{
		// isEnabled is checked first, so a disabled level costs only the level lookup and not the
		// timestamp or string building.
		if (isEnabled(level))
		{
			appender.log(formatMessage(level, method, message, true));
		}
	}
	
	public void log(int level, String method, String message, byte[] bytes)
	{
		log(level, method, message, bytes, false);
	}
	
	public void log(int level, String method, String message, byte[] bytes, boolean forceAsciiDump)
	{
		if (isEnabled(level))
		{
			if (message == null)
			{
				message = "(null)";
			}
			String data;
			// Null and empty arrays get distinct markers so the two can be told apart. Otherwise
			// each byte becomes two hex digits and a space, so {0x01, 0xFF} gives "msg bytes 01 ff
			// " with the trailing space kept.
			if (bytes == null)
			{
				data = "(null)";
			}
			else if (bytes.length == 0)
			{
				data = "(none)";
			}
			else {
				data = fromPackedByteSpaced(bytes, forceAsciiDump);
			}
			appender.log(formatMessage(level, method, message + " bytes " + data, true));
		}
	}

	public void log(int level, String method, String message, Throwable t)
	{
		if (isEnabled(level))
		{
			if (message == null)
			{
				message = "(null)";
			}
			if (t != null)
			{
				// The stack trace is written into an in-memory buffer. flush is needed because
				// PrintWriter buffers its output, and without it baos could still be empty at
				// toString; the line then reads "EXCEPTION msg", a newline and the full trace.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(baos);
				t.printStackTrace(pw);
				pw.flush();
				appender.log(formatMessage(level, method, "EXCEPTION " + message + "\n" + baos.toString(), true));
			}
			else
			{
				// A null throwable still produces a line, marked " - (null)", instead of being
				// skipped.
				appender.log(formatMessage(level, method, "EXCEPTION " + message + " - (null)", true));
			}
		}
	}
	
	
	public void log(int level, String method, String message, Object object)
	{
		if (isEnabled(level))
		{
			// A RuntimeException from anywhere in this block, including Pretty rendering an
			// arbitrary object, is caught and reported through safeLog on this logger, so a second
			// failure while reporting is dropped instead of recursing.
			try 
			{
				if (message == null)
				{
					message = "(null)";
				}
				if (object != null)
				{
					// Byte arrays and throwables go to their own overloads to get a hex dump or a
					// stack trace instead of Pretty's rendering; those overloads repeat the
					// isEnabled check.
					if (object instanceof byte[])
					{
						log(level, method, message, (byte[])object);
					}
					else if (object instanceof Throwable)
					{
						log(level, method, message, (Throwable)object);
					}
					else
					{
						appender.log(formatMessage(level, method, message + " - " + Pretty.getDefault().string(object), true));
					}
				}
				else
				{
					appender.log(formatMessage(level, method, message + " - (null)", true));
				}
			}
			catch (RuntimeException e)
			{
				safeLog(level, method, "Exception while trying to log '" + message + "'", e);
			}
		}
	}

	public void log(int level, String method, String message, int n)
	{
		if (isEnabled(level))
		{
			if (message == null)
			{
				message = "(null)";
			}
			appender.log(formatMessage(level, method, message + " - " + n, true));
		}
	}

	public void log(int level, String method, String message, long n)
	{
		if (isEnabled(level))
		{
			if (message == null)
			{
				message = "(null)";
			}
			// The L suffix marks a long in the output, e.g. "count - 42L", where the int overload
			// prints just "42".
			appender.log(formatMessage(level, method, message + " - " + n + "L", true));
		}
	}

	public void log(int level, String method, String message, byte b)
	{
		if (isEnabled(level))
		{
			if (message == null)
			{
				message = "(null)";
			}
			// Masking with 0xff first turns the signed byte into 0..255, so (byte)-1 prints as ff
			// and not as a negative value.
			appender.log(formatMessage(level, method, message + " - " + fromPackedByte(b & 0xff), true));
		}
	}

	public void log(int level, String method, String message, char c)
	{
		if (isEnabled(level))
		{
			if (message == null)
			{
				message = "(null)";
			}
			// Both the numeric code and the character are shown, e.g. 'A' gives "msg - 65 (A)".
			appender.log(formatMessage(level, method, message + " - " + (int)c + " (" + c + ")", true));
		}
	}

	public void log(int level, String method, String message, boolean b)
	{
		if (isEnabled(level))
		{
			if (message == null)
			{
				message = "(null)";
			}
			appender.log(formatMessage(level, method, message + " - " + b, true));
		}
	}

	public void logStack(int level, String method, String message)
	{
		if (isEnabled(level))
		{
			if (message == null)
			{
				message = "(null)";
			}
			// The logged text is whatever a StackTrace built with the message returns from
			// toString.
			appender.log(formatMessage(level, method, new StackTrace(message).toString(), true));
		}
	}
	
	public void logEnter(int level, String method)
	{
		if (isEnabled(level))
		{
			appender.log(formatMessage(level, method, "ENTERED", true));
		}
	}

	public void logEnter(int level, String method, String param)
	{
		if (isEnabled(level))
		{
			appender.log(formatMessage(level, method, "ENTERED with " + param, true));
		}
	}

	public void logLeave(int level, String method)
	{
		if (isEnabled(level))
		{
			appender.log(formatMessage(level, method, "RETURNED", true));
		}
	}

	public byte[] logLeave(int level, String method, byte[] returnValue)
	{
		// Delegates to the byte[] log overload, which does its own isEnabled check and gives the
		// same hex dump. The array is returned unchanged, so the call can wrap a return
		// expression.
		log(level, method, "RETURNED with", returnValue);
		return returnValue;
	}

	public Object logLeave(int level, String method, Object returnValue)
	{
		if (isEnabled(level))
		{
			// Unlike log with an Object, this uses plain string concatenation: a null value prints
			// as null, and no Pretty rendering or exception catching is involved.
			appender.log(formatMessage(level, method, "RETURNED with " + returnValue, true));
		}
		return returnValue;
	}

	public boolean logLeave(int level, String method, boolean returnValue)
	{
		if (isEnabled(level))
		{
			appender.log(formatMessage(level, method, "RETURNED with " + returnValue, true));
		}
		return returnValue;
	}

	public int logLeave(int level, String method, int returnValue)
	{
		if (isEnabled(level))
		{
			appender.log(formatMessage(level, method, "RETURNED with " + returnValue, true));
		}
		return returnValue;
	}

	public long logLeave(int level, String method, long returnValue)
	{
		if (isEnabled(level))
		{
			appender.log(formatMessage(level, method, "RETURNED with " + returnValue, true));
		}
		return returnValue;
	}

	public byte logLeave(int level, String method, byte returnValue)
	{
		if (isEnabled(level))
		{
			// A byte is printed as signed decimal here, e.g. -1, not as the hex that log with a
			// byte produces.
			appender.log(formatMessage(level, method, "RETURNED with " + returnValue, true));
		}
		return returnValue;
	}

	public char logLeave(int level, String method, char returnValue)
	{
		if (isEnabled(level))
		{
			// A char is printed as the character alone, without the numeric code that log with a
			// char adds.
			appender.log(formatMessage(level, method, "RETURNED with " + returnValue, true));
		}
		return returnValue;
	}

	
	public int getLevel()
	{
		// AS_PARENT is resolved by walking up the parent chain to the first stored level. A child
		// and its parent both at AS_PARENT under a root at INFO give 4; a logger without a parent
		// falls back to OFF.
		if (level == AS_PARENT)
		{
			return (parent == null ? OFF : parent.getLevel());
		}
		else
		{
			return level;
		}
	}
	
	public boolean isEnabled()
	{
		// True for any stored or inherited level other than OFF, including values outside the
		// defined constants.
		return (getLevel() != OFF);
	}

	public boolean isEnabled(int level)
	{
		// Higher numbers mean more output: with an effective INFO (4), WARN (3) and ERROR (2) pass
		// while DEBUG (5) and TRACE (6) do not; with OFF (0), FATAL (1) and above are rejected.
		return (getLevel() >= level);
	}

	////////////////////////////////////////

	/** Logs the message unless a safe log call is already in progress on this logger. */
	public synchronized void safeLog(int level, String method, String message)
	{
		// The lock is reentrant and the flag is per logger. If logging from inside this call
		// reaches safeLog on the same logger in the same thread, the flag is already set and the
		// nested message is dropped; this ends the chain where an appender failure is reported
		// through a logger whose appender also fails.
		if (!inSafeLog)
		{
			try
			{
				inSafeLog = true;
				log(level, method, message);
			}
			finally
			{
				// Reset in finally, so an exception thrown by log does not leave this logger
				// permanently silent for safeLog.
				inSafeLog = false;
			}
		}
	}
	
	public synchronized void safeLog(int level, String method, String message, byte[] bytes)
	{
		if (!inSafeLog)
		{
			try
			{
				inSafeLog = true;
				log(level, method, message, bytes);
			}
			finally
			{
				inSafeLog = false;
			}
		}
	}
	
	public synchronized void safeLog(int level, String method, String message, Throwable t)
	{
		if (!inSafeLog)
		{
			try
			{
				inSafeLog = true;
				log(level, method, message, t);
			}
			catch (RuntimeException e)
			{
				// A RuntimeException from logging the throwable is reported through the service's
				// logger for this class; if that is this same logger, the flag still set here
				// stops the nested call.
				service.getLogger(STSAppLog.class).safeLog(ERROR, "log", "Exception while writing to log file", e);
			}
			finally
			{
				inSafeLog = false;
			}
		}
	}


	////////////////////////////////////////


	public String toString()
	{
		// Shows the stored level, so an inheriting child prints -1 instead of its effective level.
		return "STSAppLog[" + category + "," + level + "," + appender + "]";
	}


	private static String fromPackedByteSpaced(byte[] buffer, boolean forceAscii)
	{
		int length = buffer.length;
		// Capacity is estimated at 3 characters per byte (two hex digits and a space), or 6 with
		// the parenthesised ASCII form, so the buffer seldom has to grow.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(length * (forceAscii ? 6 : 3));
		int index = 0;
		int c = 0;
		while (index < length)
		{
			c = buffer[index] & 0xff;
			int d = c >> 4;
			// Adding '0' maps 0..9 to digits and adding 'a' - 10 maps 10..15 to a..f, giving
			// lower-case hex; 0x4F gives '4' then 'f'.
			bos.write(d + (d < 10 ? '0' : ('a' - 10)));
			d = c & 0x0f;
			bos.write(d + (d < 10 ? '0' : ('a' - 10)));
			// With forceAscii, bytes 32 to 122 (space through lower-case z) are also shown in
			// parentheses, so 0x41 becomes "41(A) "; bytes above 122, such as '{' and '~', are
			// not.
			if (forceAscii && c >= 32 && c <= 122)
			{
				bos.write('(');
				bos.write(c);
				bos.write(')');
			}
			bos.write(' ');
			index++;
		}
		// toString uses the platform default charset, but every byte written here is below 128, so
		// the text is the same in any ASCII-compatible charset.
		return bos.toString();
	}
	
	private static String fromPackedByte(int c)
	{
		// Two separate toString calls keep the leading zero, so 0x0a gives "0a" where
		// Integer.toHexString would give "a".
		return Integer.toString((c >> 4) & 0x000f, 16) + Integer.toString(c & 0x000f, 16);
	}

	//////////////////////////////////////////

	public void trace(String method, String message)
	{
		// Each level-named shortcut from here on fixes the level constant and defers to the
		// matching log, logStack, logEnter or logLeave overload, so filtering and formatting stay
		// in one place.
		log(TRACE, method, message);
	}
	
	public void debug(String method, String message)
	{
		log(DEBUG, method, message);
	}
	
	public void info(String method, String message)
	{
		log(INFO, method, message);
	}
	
	public void warn(String method, String message)
	{
		log(WARN, method, message);
	}
	
	public void error(String method, String message)
	{
		log(ERROR, method, message);
	}
	
	public void fatal(String method, String message)
	{
		log(FATAL, method, message);
	}

	public void trace(String method, String message, byte[] bytes)
	{
		log(TRACE, method, message, bytes);
	}
	
	public void debug(String method, String message, byte[] bytes)
	{
		log(DEBUG, method, message, bytes);
	}
	
	public void info(String method, String message, byte[] bytes)
	{
		log(INFO, method, message, bytes);
	}
	
	public void warn(String method, String message, byte[] bytes)
	{
		log(WARN, method, message, bytes);
	}
	
	public void error(String method, String message, byte[] bytes)
	{
		log(ERROR, method, message, bytes);
	}
	
	public void fatal(String method, String message, byte[] bytes)
	{
		log(FATAL, method, message, bytes);
	}

	public void trace(String method, String message, Throwable throwable)
	{
		log(TRACE, method, message, throwable);
	}
	
	public void debug(String method, String message, Throwable throwable)
	{
		log(DEBUG, method, message, throwable);
	}
	
	public void info(String method, String message, Throwable throwable)
	{
		log(INFO, method, message, throwable);
	}
	
	public void warn(String method, String message, Throwable throwable)
	{
		log(WARN, method, message, throwable);
	}
	
	public void error(String method, String message, Throwable throwable)
	{
		log(ERROR, method, message, throwable);
	}
	
	public void fatal(String method, String message, Throwable throwable)
	{
		log(FATAL, method, message, throwable);
	}

	public void trace(String method, String message, Object object)
	{
		log(TRACE, method, message, object);
	}
	
	public void debug(String method, String message, Object object)
	{
		log(DEBUG, method, message, object);
	}
	
	public void info(String method, String message, Object object)
	{
		log(INFO, method, message, object);
	}
	
	public void warn(String method, String message, Object object)
	{
		log(WARN, method, message, object);
	}
	
	public void error(String method, String message, Object object)
	{
		log(ERROR, method, message, object);
	}
	
	public void fatal(String method, String message, Object object)
	{
		log(FATAL, method, message, object);
	}

	public void trace(String method, String message, int n)
	{
		log(TRACE, method, message, n);
	}
	
	public void debug(String method, String message, int n)
	{
		log(DEBUG, method, message, n);
	}
	
	public void info(String method, String message, int n)
	{
		log(INFO, method, message, n);
	}
	
	public void warn(String method, String message, int n)
	{
		log(WARN, method, message, n);
	}
	
	public void error(String method, String message, int n)
	{
		log(ERROR, method, message, n);
	}
	
	public void fatal(String method, String message, int n)
	{
		log(FATAL, method, message, n);
	}

	public void trace(String method, String message, long n)
	{
		log(TRACE, method, message, n);
	}
	
	public void debug(String method, String message, long n)
	{
		log(DEBUG, method, message, n);
	}
	
	public void info(String method, String message, long n)
	{
		log(INFO, method, message, n);
	}
	
	public void warn(String method, String message, long n)
	{
		log(WARN, method, message, n);
	}
	
	public void error(String method, String message, long n)
	{
		log(ERROR, method, message, n);
	}
	
	public void fatal(String method, String message, long n)
	{
		log(FATAL, method, message, n);
	}

	public void trace(String method, String message, byte b)
	{
		log(TRACE, method, message, b);
	}
	
	public void debug(String method, String message, byte b)
	{
		log(DEBUG, method, message, b);
	}
	
	public void info(String method, String message, byte b)
	{
		log(INFO, method, message, b);
	}
	
	public void warn(String method, String message, byte b)
	{
		log(WARN, method, message, b);
	}
	
	public void error(String method, String message, byte b)
	{
		log(ERROR, method, message, b);
	}
	
	public void fatal(String method, String message, byte b)
	{
		log(FATAL, method, message, b);
	}

	public void trace(String method, String message, char c)
	{
		log(TRACE, method, message, c);
	}
	
	public void debug(String method, String message, char c)
	{
		log(DEBUG, method, message, c);
	}
	
	public void info(String method, String message, char c)
	{
		log(INFO, method, message, c);
	}
	
	public void warn(String method, String message, char c)
	{
		log(WARN, method, message, c);
	}
	
	public void error(String method, String message, char c)
	{
		log(ERROR, method, message, c);
	}
	
	public void fatal(String method, String message, char c)
	{
		log(FATAL, method, message, c);
	}

	public void trace(String method, String message, boolean b)
	{
		log(TRACE, method, message, b);
	}
	
	public void debug(String method, String message, boolean b)
	{
		log(DEBUG, method, message, b);
	}
	
	public void info(String method, String message, boolean b)
	{
		log(INFO, method, message, b);
	}
	
	public void warn(String method, String message, boolean b)
	{
		log(WARN, method, message, b);
	}
	
	public void error(String method, String message, boolean b)
	{
		log(ERROR, method, message, b);
	}
	
	public void fatal(String method, String message, boolean b)
	{
		log(FATAL, method, message, b);
	}

	public void traceStack(String method, String message)
	{
		logStack(TRACE, method, message);
	}
	
	public void debugStack(String method, String message)
	{
		logStack(DEBUG, method, message);
	}
	
	public void infoStack(String method, String message)
	{
		logStack(INFO, method, message);
	}
	
	public void warnStack(String method, String message)
	{
		logStack(WARN, method, message);
	}
	
	public void errorStack(String method, String message)
	{
		logStack(ERROR, method, message);
	}
	
	public void fatalStack(String method, String message)
	{
		logStack(FATAL, method, message);
	}

	public void traceEnter(String method)
	{
		logEnter(TRACE, method);
	}
	
	public void debugEnter(String method)
	{
		logEnter(DEBUG, method);
	}
	
	public void infoEnter(String method)
	{
		logEnter(INFO, method);
	}
	
	public void warnEnter(String method)
	{
		logEnter(WARN, method);
	}
	
	public void errorEnter(String method)
	{
		logEnter(ERROR, method);
	}
	
	public void fatalEnter(String method)
	{
		logEnter(FATAL, method);
	}

	public void traceEnter(String method, String param)
	{
		// param is concatenated as is, so a null param shows as "ENTERED with null".
		logEnter(TRACE, method, param);
	}
	
	public void debugEnter(String method, String param)
	{
		logEnter(DEBUG, method, param);
	}
	
	public void infoEnter(String method, String param)
	{
		logEnter(INFO, method, param);
	}
	
	public void warnEnter(String method, String param)
	{
		logEnter(WARN, method, param);
	}
	
	public void errorEnter(String method, String param)
	{
		logEnter(ERROR, method, param);
	}
	
	public void fatalEnter(String method, String param)
	{
		logEnter(FATAL, method, param);
	}

	public void traceLeave(String method)
	{
		logLeave(TRACE, method);
	}
	
	public void debugLeave(String method)
	{
		logLeave(DEBUG, method);
	}
	
	public void infoLeave(String method)
	{
		logLeave(INFO, method);
	}
	
	public void warnLeave(String method)
	{
		logLeave(WARN, method);
	}
	
	public void errorLeave(String method)
	{
		logLeave(ERROR, method);
	}
	
	public void fatalLeave(String method)
	{
		logLeave(FATAL, method);
	}

	public void traceLeave(String method, byte[] returnValue)
	{
		// These shortcuts return nothing, so the array that logLeave hands back is dropped.
		logLeave(TRACE, method, returnValue);
	}
	
	public void debugLeave(String method, byte[] returnValue)
	{
		logLeave(DEBUG, method, returnValue);
	}
	
	public void infoLeave(String method, byte[] returnValue)
	{
		logLeave(INFO, method, returnValue);
	}
	
	public void warnLeave(String method, byte[] returnValue)
	{
		logLeave(WARN, method, returnValue);
	}
	
	public void errorLeave(String method, byte[] returnValue)
	{
		logLeave(ERROR, method, returnValue);
	}
	
	public void fatalLeave(String method, byte[] returnValue)
	{
		logLeave(FATAL, method, returnValue);
	}

	public void traceLeave(String method, Throwable returnValue)
	{
		// A Throwable resolves to the Object overload of logLeave, so only its toString text is
		// logged and no stack trace.
		logLeave(TRACE, method, returnValue);
	}
	
	public void debugLeave(String method, Throwable returnValue)
	{
		logLeave(DEBUG, method, returnValue);
	}
	
	public void infoLeave(String method, Throwable returnValue)
	{
		logLeave(INFO, method, returnValue);
	}
	
	public void warnLeave(String method, Throwable returnValue)
	{
		logLeave(WARN, method, returnValue);
	}
	
	public void errorLeave(String method, Throwable returnValue)
	{
		logLeave(ERROR, method, returnValue);
	}
	
	public void fatalLeave(String method, Throwable returnValue)
	{
		logLeave(FATAL, method, returnValue);
	}

	public void traceLeave(String method, Object returnValue)
	{
		logLeave(TRACE, method, returnValue);
	}
	
	public void debugLeave(String method, Object returnValue)
	{
		logLeave(DEBUG, method, returnValue);
	}
	
	public void infoLeave(String method, Object returnValue)
	{
		logLeave(INFO, method, returnValue);
	}
	
	public void warnLeave(String method, Object returnValue)
	{
		logLeave(WARN, method, returnValue);
	}
	
	public void errorLeave(String method, Object returnValue)
	{
		logLeave(ERROR, method, returnValue);
	}
	
	public void fatalLeave(String method, Object returnValue)
	{
		logLeave(FATAL, method, returnValue);
	}

	public void traceLeave(String method, int returnValue)
	{
		logLeave(TRACE, method, returnValue);
	}
	
	public void debugLeave(String method, int returnValue)
	{
		logLeave(DEBUG, method, returnValue);
	}
	
	public void infoLeave(String method, int returnValue)
	{
		logLeave(INFO, method, returnValue);
	}
	
	public void warnLeave(String method, int returnValue)
	{
		logLeave(WARN, method, returnValue);
	}
	
	public void errorLeave(String method, int returnValue)
	{
		logLeave(ERROR, method, returnValue);
	}
	
	public void fatalLeave(String method, int returnValue)
	{
		logLeave(FATAL, method, returnValue);
	}

	public void traceLeave(String method, long returnValue)
	{
		logLeave(TRACE, method, returnValue);
	}
	
	public void debugLeave(String method, long returnValue)
	{
		logLeave(DEBUG, method, returnValue);
	}
	
	public void infoLeave(String method, long returnValue)
	{
		logLeave(INFO, method, returnValue);
	}
	
	public void warnLeave(String method, long returnValue)
	{
		logLeave(WARN, method, returnValue);
	}
	
	public void errorLeave(String method, long returnValue)
	{
		logLeave(ERROR, method, returnValue);
	}
	
	public void fatalLeave(String method, long returnValue)
	{
		logLeave(FATAL, method, returnValue);
	}

	public void traceLeave(String method, byte returnValue)
	{
		logLeave(TRACE, method, returnValue);
	}
	
	public void debugLeave(String method, byte returnValue)
	{
		logLeave(DEBUG, method, returnValue);
	}
	
	public void infoLeave(String method, byte returnValue)
	{
		logLeave(INFO, method, returnValue);
	}
	
	public void warnLeave(String method, byte returnValue)
	{
		logLeave(WARN, method, returnValue);
	}
	
	public void errorLeave(String method, byte returnValue)
	{
		logLeave(ERROR, method, returnValue);
	}
	
	public void fatalLeave(String method, byte returnValue)
	{
		logLeave(FATAL, method, returnValue);
	}

	public void traceLeave(String method, char returnValue)
	{
		logLeave(TRACE, method, returnValue);
	}
	
	public void debugLeave(String method, char returnValue)
	{
		logLeave(DEBUG, method, returnValue);
	}
	
	public void infoLeave(String method, char returnValue)
	{
		logLeave(INFO, method, returnValue);
	}
	
	public void warnLeave(String method, char returnValue)
	{
		logLeave(WARN, method, returnValue);
	}
	
	public void errorLeave(String method, char returnValue)
	{
		logLeave(ERROR, method, returnValue);
	}
	
	public void fatalLeave(String method, char returnValue)
	{
		logLeave(FATAL, method, returnValue);
	}

	public void traceLeave(String method, boolean returnValue)
	{
		logLeave(TRACE, method, returnValue);
	}
	
	public void debugLeave(String method, boolean returnValue)
	{
		logLeave(DEBUG, method, returnValue);
	}
	
	public void infoLeave(String method, boolean returnValue)
	{
		logLeave(INFO, method, returnValue);
	}
	
	public void warnLeave(String method, boolean returnValue)
	{
		logLeave(WARN, method, returnValue);
	}
	
	public void errorLeave(String method, boolean returnValue)
	{
		logLeave(ERROR, method, returnValue);
	}
	
	public void fatalLeave(String method, boolean returnValue)
	{
		logLeave(FATAL, method, returnValue);
	}
	
	
	//////////////////////////////////////////
	
	
	private interface SafeAppLogAppender
	{
		/**
		 * log receives a fully formatted line; none of the implementations below lets a
		 * RuntimeException from a real appender out. getAppender exposes the real appender behind
		 * the wrapper.
		 */
		void log(String message);
		
		AppLogAppender getAppender();
	}

	
	//////////////////////////////////////////

	/** Appender that ignores all logging; used by a logger without a parent once its appender is cleared. */
	private class NullAppender implements SafeAppLogAppender
	{
		/**
		 * Messages are discarded, but the caller has already run isEnabled and formatMessage, so a
		 * root with a cleared appender and a live level still formats every line it drops.
		 */
		public void log(String message)
		{
		}

		public AppLogAppender getAppender()
		{
			// Returns the shared null appender, so getAppender never yields null even after the
			// appender is cleared.
			return STSNullAppender.getInstance();
		}
	}
	
	//////////////////////////////////////////
	
	
	/** Wraps an appender so that a runtime exception thrown while logging is caught and logged
	 * instead of being propagated to the caller. 
	 */
	private class NoExceptionAppender implements SafeAppLogAppender
	{
		private final AppLogAppender wrappedAppender;
		
		public NoExceptionAppender(AppLogAppender appender)
		{
			this.wrappedAppender = appender;
		}
		
		public void log(String message)
		{
			try
			{
				wrappedAppender.log(message);
			}
			catch (RuntimeException e)
			{
				// The failure is reported through the service's logger for this class with
				// safeLog, whose per-logger flag stops recursion if that logger's appender throws
				// as well; Errors are not caught here.
				service.getLogger(NoExceptionAppender.class).safeLog(ERROR, "log", "Exception while writing to log file", e);
			}
		}
		
		public AppLogAppender getAppender()
		{
			return wrappedAppender;
		}
		
		public String toString()
		{
			return "(" + wrappedAppender + ")";
		}
	}
	
	
	//////////////////////////////////////////
	

	/** Forwards messages to the parent's appender; does nothing if there is no parent. */
	private class ParentAppender implements SafeAppLogAppender
	{
		public void log(String message)
		{
			// The parent's level is not checked again: filtering was done by this logger's
			// isEnabled, and the line goes straight to the parent's current wrapper, which may
			// forward further up.
			if (parent != null)
			{
				parent.appender.log(message);
			}
		}
		
		public AppLogAppender getAppender()
		{
			// Walks up the chain the same way as log, reading the parent's appender field at call
			// time.
			if (parent == null)
			{
				return STSNullAppender.getInstance();
			}
			else
			{
				return parent.appender.getAppender();
			}
		}
		
		public String toString()
		{
			return "ParentAppender";
		}
	}
}
