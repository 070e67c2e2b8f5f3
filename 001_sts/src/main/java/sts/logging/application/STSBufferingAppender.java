package sts.logging.application;

import java.util.StringTokenizer;

import sts.common.Queue;

/** 
 * A log appender which buffers a maximum number of messages until
 * requested to write them.
 *
 */
public class STSBufferingAppender implements AppLogAppender
{	
	// Parameters of this object
	private Queue buffer=new Queue();
	/**
	 * When the count is missing or not a number, at most one message is kept.
	 */
	private int maxLength=1;
	private String outputAppender="NONE";
	
	/**
	 * Constructor.
	 */
	public STSBufferingAppender(String configuration)
	{		
		// Configure from string <max number of buffered messages>|<output appender name>
		StringTokenizer tokenizer=new StringTokenizer(configuration,STSAppLog.CONFIGURATION_SEPARATOR_STRING);
		if (tokenizer.countTokens()<2)
			STSAppLog.getLogger(STSBufferingAppender.class).safeLog(STSAppLogService.ERROR,"<constructor>","Not enough tokens to configure STSBufferingAppender");
		int count=0;
		String param;
		while (tokenizer.hasMoreTokens())
		{
			param=tokenizer.nextToken();
			switch (++count)
			{
				case 1:
					try
					{
						maxLength=Integer.parseInt(param);
					}
					catch (NumberFormatException ex)
					{
						STSAppLog.getLogger(STSBufferingAppender.class).safeLog(STSAppLogService.ERROR,"<constructor>","Not a number",ex);
					}
					break;
				case 2:
					outputAppender=param;
					break;
			}
		}
	}
	
	/**
	 * Constructor.
	 */
	public STSBufferingAppender(int maxLength,String outputAppender)
	{
		this.maxLength=maxLength;
		this.outputAppender=outputAppender;
	}
	
	/**
	 * Callback for AppLogAppender.
	 */
	public void log(String message)
	{
		// The oldest message is dropped so that the buffer keeps only the latest maxLength
		// messages.
		if (buffer.size()>=maxLength)
			buffer.shift();
		buffer.push(message);
	}
	
	/**
	 * Set ID of appender to output buffered messages to.
	 * @param id Name passed to STSAppLog.getAppender() to get output appender.
	 */
	public void setAppenderID(String id)
	{
		outputAppender=id;
	}
	
	/**
	 * Write all buffered messages to output appender.
	 */
	public void write()
	{
		// The output appender is looked up by name on every write. If it is not registered, the
		// buffered messages are discarded rather than kept.
		AppLogAppender appender=STSAppLog.getAppender(outputAppender);
		if (appender==null)
		{
			buffer.clear();
			return;
		}
		while (buffer.size()>0)
			appender.log((String)buffer.shift());
	}
	
	/**
	 * If the given AppLogAppender is an instance of STSBufferingAppender, then write
	 * all its buffered messages to its output appender.
	 */
	public static void writeIfBufferingAppender(AppLogAppender appender)
	{
		if ((appender!=null)&&(appender instanceof STSBufferingAppender))
			((STSBufferingAppender)appender).write();
	}
	
	/**
	 * If the appender for the given STSAppLog is an instance of STSBufferingAppender,
	 * then write all its buffered messages to its output appender.
	 */
	public static void writeIfBufferingAppender(STSAppLog log)
	{
		writeIfBufferingAppender(log.getAppender());
	}
	
}
