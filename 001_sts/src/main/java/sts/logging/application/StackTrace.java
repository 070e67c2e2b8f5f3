package sts.logging.application;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/** 
 * Class for printing a stack trace to a String rather than to System.err.
 *
 */
public class StackTrace
{
	private StackTraceException e;
	
	public StackTrace(String message)
	{
		// The trace is captured here, so it shows where this StackTrace was constructed, not where
		// toString is called.
		e=new StackTraceException(message);
	}
	
	public String toString()
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		PrintWriter pw=new PrintWriter(baos);
		e.printStackTrace(pw);
		pw.flush();
		return baos.toString();
	}
	
	/**
	 * Exception used to just get a stack trace.
	 */
	private class StackTraceException extends Exception
	{
		private String message;
		public StackTraceException(String message)
		{
			super();
			this.message=message;
		}

		/**
		 * The message stands in for the usual class-name header, so the printed trace begins with
		 * the message.
		 */
		public String toString()
		{
			return message;
		}
	}
}
