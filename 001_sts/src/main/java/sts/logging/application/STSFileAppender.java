package sts.logging.application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import sts.common.Versioned;

/** 
 * File appender that uses a file specified by name.
 *
 */
public class STSFileAppender implements AppLogAppender, Versioned 
{
	public static final String VERSION="STS Application Logger File Appender 1.00 05/05/2006";
	public static final String DEFAULT_SUFFIX=".log";
	private String fileName;
	private String suffix;
	private boolean keepFiles;
	private boolean append;
	
	private PrintWriter printWriter=null;
	
	public String getVersion()
	{
		return VERSION;
	}
	
	/**
	 * Constructor.
	 */
	public STSFileAppender(String configuration)
	{
		// Default values
		fileName=null;
		suffix=DEFAULT_SUFFIX;
		keepFiles=false;
		append=false;

		// Parse configuration string
		StringTokenizer tokenizer=new StringTokenizer(configuration,STSAppLog.CONFIGURATION_SEPARATOR_STRING);
		
		// Extract parameters
		int counter=0;
		String parameter;
		while (tokenizer.hasMoreTokens())
		{
			counter++;
			parameter=tokenizer.nextToken();
			// Everything from the last '.' becomes the suffix, so "logs/app.log" gives "logs/app"
			// and ".log". A leading dot (index 0) stays part of the file name and keeps the
			// default suffix.
			if (counter==1)
			{
				// Extract extension
				int index=parameter.lastIndexOf('.');
				if (index>0)
				{
					fileName=parameter.substring(0,index);
					suffix=parameter.substring(index);
				}
				else
					fileName=parameter;
			}
			else if (counter==2)
			{
				// Options match by prefix: "keep…" numbers each new file and appends, "over…"
				// truncates one file, and "append…" extends one file. Any other value leaves
				// overwrite.
				if (parameter.startsWith("keep"))
				{
					keepFiles=true;
					append=true;
				}
				else if (parameter.startsWith("over"))
				{
					keepFiles=false;
					append=false;
				}
				else if (parameter.startsWith("append"))
				{
					keepFiles=false;
					append=true;
				}
			}
		}
	}
	
	public STSFileAppender(String fileName, String suffix, boolean keepFiles, boolean append)
	{
		// Configuration parameters
		this.fileName=fileName;
		this.suffix=suffix;
		this.keepFiles=keepFiles;
		this.append=append;
	}

	/**
	 * Get the output file. Finds a unique file name for new files.
	 */
	private File getFile()
	{
		// Validate configuration
		if ((fileName==null)||(suffix==null))
			return null;
		
		if (!keepFiles)
			return new File(fileName+suffix);
	
		// If we get to here, we'll need to generate a unique file name
		String infix;
		// Numbered names run from app.001.log to app.999.log, and the first name not yet on disk
		// is used.
		for (int i=1;i<=999;i++)
		{
			if (i<10)
				infix=".00"+Integer.toString(i);
			else if (i<100)
				infix=".0"+Integer.toString(i);
			else
				infix="."+Integer.toString(i);
			File file=new File(fileName+infix+suffix);
			if (!file.exists())
				return file;
		}

		// All numbered file names are taken: fall back to the plain file name
		STSAppLog.getLogger(STSFileAppender.class).safeLog(STSAppLogService.ERROR,"getFile","Exceeded 999 log files: logging to '"+fileName+suffix+"'");
		return new File(fileName+suffix);
	}

	private PrintWriter getPrintWriter()
	{
		// The file is opened once, on the first message, and reused after that. This means a
		// kept-files appender picks its numbered name only once.
		if (printWriter!=null)
			return printWriter;
			
		// Get the file
		File file=getFile();
		if (file==null)
			return null;

		// If the directory where we would write our logs doesn't exist, create it...
		String dirString=file.getParent();
		// A bare relative name has no parent, so the absolute path is used to find the directory
		// to create.
		if (dirString==null)
			dirString=new File(file.getAbsolutePath()).getParent();
		if (dirString!=null)
		{
			File dir=new File(dirString);
			if (!dir.exists())
				dir.mkdirs();
		}

		// Now open the file and return the output stream
		try 
		{
			// Open failures are logged, and the same message is lost. Opening is tried again on
			// the next log call.
			printWriter=new PrintWriter(new FileOutputStream(file.getAbsolutePath(),append));
		} 
		catch (IOException ex) 
		{
			STSAppLog.getLogger(STSFileAppender.class).safeLog(STSAppLogService.WARN,"getOutputStream","File not found",ex);
			return null;
		}
		return printWriter;		
	}

	/**
	 * Callback for AppLogAppender to log messages in any way that the appender sees fit.
	 */
	public void log(String message)
	{
		PrintWriter out=getPrintWriter();
		if (out==null)
			return;
		out.print((message==null)?"(null)":message);
		out.flush();	
	}
	
	public String toString()
	{
		return new StringBuffer("STSFileAppender[")
					.append(fileName).append(",")
					.append(suffix).append(",")
					.append(keepFiles?"keep":"!keep").append(",")
					.append(append?"append":"overwrite").append("]").toString();
	}
	
	public void close()
	{
		PrintWriter out=getPrintWriter();
		if (out!=null)
			out.close();
		fileName=null;
		suffix=null;		
	}

}
