package sts.logging.application;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/** 
 * Class providing an application logging service. 
 *
 */
public class STSAppLogService 
{
	/**
	 * Larger numbers are more verbose: TRACE (6) is the most detailed and OFF (0) logs nothing.
	 * AS_PARENT (-1) is outside that range.
	 */
	public final static int TRACE=6;		// Lowest level
	public final static int DEBUG=5;
	public final static int INFO=4;
	public final static int WARN=3;
	public final static int ERROR=2;
	public final static int FATAL=1;
	public final static int OFF=0;		// Highest level
	public final static int AS_PARENT=-1;
	
	public final static String TRACE_STRING="TRACE";
	public final static String DEBUG_STRING="DEBUG";
	public final static String INFO_STRING="INFO";
	public final static String WARN_STRING="WARN";
	public final static String ERROR_STRING="ERROR";
	public final static String FATAL_STRING="FATAL";
	public final static String OFF_STRING="OFF";
	
	public final static String NULL="NULL";
	public final static String ROOT="ROOT";
	
	public final static String LOGGING_PREFIX="sts.logging.";						// Prefix for all logging properties
	public final static String CATEGORY_PREFIX="sts.logging.category.";			// Prefix for category properties
	public final static String APPENDER_PREFIX="sts.logging.appender.";			// Prefix for appender properties
	/**
	 * This one character separates level from appender name in category values, and class name
	 * from options in appender values.
	 */
	public final static int CONFIGURATION_SEPARATOR='|';
	public final static String CONFIGURATION_SEPARATOR_STRING=new String(new char[]{(char)CONFIGURATION_SEPARATOR});
	
	// Starting list of categories
	private final Hashtable categories   = new Hashtable();
	
	// List of appenders
	private final Hashtable appenders    = new Hashtable();
	
	public STSAppLogService()
	{
		// The service's own package starts at OFF, so the error messages it logs about bad
		// configuration are dropped unless configured otherwise.
		setCategoryLevel("sts.logging.application",OFF);
	}
	
	public STSAppLogService(Properties p)
	{
		this();
		configureFromProperties(p);
	}
	
	public void setCategoryLevel(String category,int level)
	{
		getLogger(category).setLevel(level);		
	}
	
	public void setCategoryAppender(String category,AppLogAppender appender)
	{
		getLogger(category).setAppender(appender);		
	}
	
	/**
	 * Return a particular logger, creating it if it does not already exist.
	 */
	public STSAppLog getLogger(String category)
	{
		// Deal with null or zero length
		if ((category==null)||(category.length()==0))
			category=NULL;
			
		// Deal with root category
		if (category.equals(ROOT))
			return ROOT_LOGGER;
			
		// Normal category
		STSAppLog logger=(STSAppLog)categories.get(category);
		
		// Create if not there yet
		if (logger==null)
		{
			// Parents are created first by recursion, so every logger's parent chain ends at
			// ROOT_LOGGER. For example, "a.b.C" creates "a.b", then "a", then stops at ROOT.
			logger=new STSAppLog(category,getLogger(getParentCategory(category)),this);
			categories.put(category,logger);
		}
		return logger;
	}

	/**
	 * Return a non-null logger for the given class. If class is null,
	 * return the null logger.
	 * @param c Class to log for (could be null)
	 */
	public STSAppLog getLogger(Class c)
	{
		return getLogger((c==null)?NULL:c.getName());
	}

	/**
	 * Return a non-null logger for the class of the given object. If object is null,
	 * return the null logger.
	 * @param o Object to log for (could be null)
	 */
	public STSAppLog getLogger(Object o)
	{
		return getLogger((o==null)?NULL:o.getClass().getName());
	}

	public void configureFromProperties(Properties p)
	{
		// Validate
		if (p==null)
			return;
			
		// First set up the appenders
		// First pass -- get a list of category and appenders
		Vector appenderNames=new Vector();
		Vector categoryNames=new Vector();
		for (Enumeration e=p.propertyNames();e.hasMoreElements();)
		{
			String prop=e.nextElement().toString();
			if (prop.startsWith(CATEGORY_PREFIX))
				categoryNames.addElement(prop.substring(CATEGORY_PREFIX.length()));
			else if (prop.startsWith(APPENDER_PREFIX))
				appenderNames.addElement(prop.substring(APPENDER_PREFIX.length()));
		}
		// Second pass -- create appenders
		for (Enumeration e=appenderNames.elements();e.hasMoreElements();)
		{
			String name=e.nextElement().toString();
			String configuration=p.getProperty(APPENDER_PREFIX+name);
			if (configuration!=null)
			{
				AppLogAppender appender=createAppender(configuration);
				if (appender!=null)
					putAppender(name,appender);
			}
		}
		
		// Look for level and appender for all categories
		for (Enumeration e=categoryNames.elements();e.hasMoreElements();)
		{
			String name=e.nextElement().toString();
			String configuration=p.getProperty(CATEGORY_PREFIX+name);
			// Null values and one-character values are skipped, so "|" or "X" on its own changes
			// nothing.
			if ((configuration!=null)&&(configuration.length()>1))
			{
				STSAppLog logger=getLogger(name);
				// "INFO|out" sets both level and appender, "|out" sets only the appender, and
				// "INFO" sets only the level. With "INFO|" the appender stays unchanged.
				int bar=configuration.indexOf(CONFIGURATION_SEPARATOR);
				if (bar==0) // Just set appender
					logger.setAppender(getAppender(configuration.substring(bar+1)));
				else if (bar>0) // Set both
				{
					logger.setLevel(stringToTraceLevel(configuration.substring(0,bar)));
					if (bar<(configuration.length()-1))
						logger.setAppender(getAppender(configuration.substring(bar+1)));
				}
				else // Just set level
					logger.setLevel(stringToTraceLevel(configuration));
			}
		}
		
	}
	
	public void putAppender(String name,AppLogAppender appender)
	{
		if ((name==null)||(appender==null))
			return;
		appenders.put(name,appender);	
	}
	
	public void removeAppender(String name)
	{
		if (name==null)
			return;
		appenders.remove(name);
	}
	
	public AppLogAppender getAppender(String name)
	{
		if (name==null)
			return null;
		return (AppLogAppender)appenders.get(name);	
	}
	
	// Builtin loggers
	private final STSAppLog ROOT_LOGGER=new STSAppLog(ROOT,OFF,STSNullAppender.getInstance(),this);	
	/**
	 * This must stay below ROOT_LOGGER. Field initializers run in textual order before the
	 * constructor body, and resolving "NULL" walks up to ROOT, so ROOT_LOGGER has to exist by
	 * then. The categories table is declared earlier and is ready too.
	 */
	private final STSAppLog NULL_LOGGER=getLogger(NULL);
	
	/**
	 * Return the category for looking up a parent category for the given category.
	 * Works on class names. Everything up to the last '.' is the parent. If there is no '.'
	 * (e.g. in the case of the null category) the parent is ROOT.
	 */
	private String getParentCategory(String category)
	{
		// Everything up to the last '.' or '$' is the parent. This allows inner classes to
		// inherit parameters from their parent. If there is no parent, return the root
		// logger.
		int i=category.lastIndexOf('.');
		int j=category.lastIndexOf('$');
		if (j>i)
			i=j;
		if ((i<0)||((i+1)>=category.length()))
			return ROOT;
		return category.substring(0,i);
	}

	/**
	 * Create an appender from the given configuration.
	 */
	private AppLogAppender createAppender(String configuration)
	{
		try
		{
			Class c;
			int bar=configuration.indexOf(CONFIGURATION_SEPARATOR);
			Constructor constructor;
			if (bar>=0)
			{
				AppLogAppender ala;
				String name=configuration.substring(0,bar);
				String options=configuration.substring(bar+1);
				c=Class.forName(name);
				if (!AppLogAppender.class.isAssignableFrom(c))
				{
					getLogger(STSAppLogService.class).log(ERROR,"createAppender","Class from configuration '"+configuration+"' is not an instance of AppLogAppender");
					return null;
				}
				constructor=c.getConstructor(new Class[]{String.class});
				ala=(AppLogAppender)constructor.newInstance(new Object[]{options});
				return ala;
			}
			else
			{
				String name=configuration;
				c=Class.forName(name);
				if (!AppLogAppender.class.isAssignableFrom(c))
				{
					getLogger(STSAppLogService.class).log(ERROR,"createAppender","Class from configuration '"+configuration+"' is not an instance of AppLogAppender");
					return null;
				}
				constructor=c.getConstructor(new Class[0]);				
				return (AppLogAppender)constructor.newInstance(new Object[0]);
			}
		}
		catch (java.lang.ClassNotFoundException ex)
		{
			getLogger(STSAppLogService.class).log(ERROR,"createAppender","No such class from configuration '"+configuration+"'",ex);
		}
		catch (java.lang.SecurityException ex)
		{
			getLogger(STSAppLogService.class).log(ERROR,"createAppender","No access to class from configuration '"+configuration+"'",ex);
		}
		catch (java.lang.NoSuchMethodException ex)
		{
			getLogger(STSAppLogService.class).log(ERROR,"createAppender","AppLogAppender cannot take configuration options '"+configuration+"'",ex);
		}
		catch (InvocationTargetException ex)
		{
			getLogger(STSAppLogService.class.getName()).log(ERROR,"createAppender","AppLogAppender constructor failed with configuration '"+configuration+"'",ex);
			if (ex.getTargetException()!=null)
				getLogger(STSAppLogService.class).log(ERROR,"createAppender","Caused by AppLogAppender: ",ex.getTargetException());
		}
		catch (java.lang.IllegalArgumentException ex)
		{
			getLogger(STSAppLogService.class).log(ERROR,"createAppender","Illegal argument passed to AppLogAppender '"+configuration+"'",ex);
		}
		catch (java.lang.IllegalAccessException ex)
		{
			getLogger(STSAppLogService.class).log(ERROR,"createAppender","No access to class from configuration '"+configuration+"'",ex);
		}
		catch (java.lang.InstantiationException ex)
		{
			getLogger(STSAppLogService.class).log(ERROR,"createAppender","Class from configuration '"+configuration+"' could not be instantiated",ex);
		}
		return null;
	}

	/**
	 * Matching ignores case. Any unrecognised name becomes OFF, so a misspelt level silences the
	 * category.
	 */
	private static int stringToTraceLevel(String string)
	{
		string=string.toUpperCase();
		if (STSAppLogService.TRACE_STRING.equals(string))
			return STSAppLogService.TRACE;
		if (STSAppLogService.DEBUG_STRING.equals(string))
			return STSAppLogService.DEBUG;
		if (STSAppLogService.INFO_STRING.equals(string))
			return STSAppLogService.INFO;
		if (STSAppLogService.WARN_STRING.equals(string))
			return STSAppLogService.WARN;
		if (STSAppLogService.ERROR_STRING.equals(string))
			return STSAppLogService.ERROR;
		if (STSAppLogService.FATAL_STRING.equals(string))
			return STSAppLogService.FATAL;
		if (STSAppLogService.OFF_STRING.equals(string))
			return STSAppLogService.OFF;		
		return STSAppLogService.OFF;
	}
}
