/*
 * Writes audit lines into a file under the terminal registry's logging directory, in a
 * subdirectory named by the current yyMMdd date, with numbered eight-character file names.
 * setParent must supply an STSEMVTerminal before open, which reads the logging level from the
 * registry and arms lazy opening without creating a file. Each log call filters by isEnabled,
 * closes the file when the date string has changed, opens a new file if none is open, then writes
 * one line; the data variant builds it through getLogMessage. closeTransactionLog ends the current
 * file while staying open, so the next logged line starts the next numbered file.
 */
package sts.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSTerminal;
import sts.common.STSConstants;
import sts.common.STSRegistryException;

/**
 * Implementation of audit logging.
 * Opens a new file daily. Short filename.
 * 
 */
public class STSAuditLoggingSFN extends STSAbstractLogging implements STSConstants 
{
	private static final String version = "STS Audit Logging Short File Names 1.20 27/06/2008"; ///< Version of this module

	private boolean state = false;
	PrintWriter pw;
	DateFormat dft = DateFormat.getTimeInstance();
	/**
	 * The same yyMMdd string names the directory, prefixes the file name and detects a new day in
	 * the log methods.
	 */
	DateFormat dfd = new SimpleDateFormat("yyMMdd");
	
	STSEMVTerminal terminal;
	int logLevel;
	/**
	 * True whenever no writer is open; the log methods open a file while it is true and drop the
	 * line if it stays true.
	 */
	boolean firstLogging;
	private String currentDate;
	
	public String getVersion() 
	{ 
		return version; 
	}

	public boolean getState()
	{
		return state;
	}
	
	public void setParent(STSTerminal parent)
	{
		terminal = (STSEMVTerminal) parent;
	}
	
	/**
	 * The checks run in this order so a second open or a missing parent fails before the registry
	 * is read.
	 */
	public void open() throws STSLoggingException 
	{
		if (state) 
			throw new STSLoggingException("already open");
		if (terminal == null) 
			throw new STSLoggingException("parent has not been set");
		currentDate = dfd.format(new Date());
		try
		{
			logLevel = terminal.registry.getLoggingLevel(); 
		}
		catch (STSRegistryException x)
		{
			System.out.println("Cannot open log file: " + x.toString());
			throw new STSLoggingException("Cannot open log file: " + x.toString());
		}
		firstLogging = true;
		pw=null;
		state=true;
	}

	public void closeTransactionLog()
	{
		closeLogFile();
	}

	public void close()
	{
		closeLogFile();
		state=false;
	}
	
	public void log(Object source, int tya, int level, String txt, byte[] data)
	{
		if (!state) return; 
		if (!isEnabled(logLevel, level)) return;
		// Comparing formatted dates means a rollover is noticed only on the first call after
		// midnight; closing here forces openLogFile below to create the new day's file.
		if(currentDate.compareTo(dfd.format(new Date())) != 0)	/* new day? */
			closeLogFile();
		try
		{
			if(firstLogging)
				openLogFile();
		}
		catch(STSLoggingException e)
		{
			System.out.println("Unable to log: " + e.toString());
			return;	/* Cannot log at this time */
		}
		// Still true means openLogFile returned without opening a writer, so pw is null and the
		// line is dropped.
		if(firstLogging)
			return;	/* Cannot log at this time */
		pw.println(getLogMessage(logLevel, dft, source, tya, level, txt, data));
	}
	
	public void log(Object source, int tya, int level, String txt)
	{
		if (!state) return; 
		if (!isEnabled(logLevel, level)) return;
		if(currentDate.compareTo(dfd.format(new Date())) != 0)	/* new day? */
			closeLogFile();
		try
		{
			if(firstLogging)
				openLogFile();
		}
		catch(STSLoggingException e)
		{
			System.out.println("Unable to log: " + e.toString());
			return;	/* Cannot log at this time */
		}
		if(firstLogging)
			return;	/* Cannot log at this time */

		// Can we display what it was called by?
		if (source == null)
		{
			// A transaction of 0 or less leaves its field empty, giving two adjacent commas; every
			// line ends with a trailing comma for the empty data column.
			if (tya>0)
				pw.println(String.valueOf(new StringBuffer(String.valueOf(dft.format(new Date()))).append(",<Unknown>,").append(tya).append(",").append(level).append(",").append(txt).append(",")));
			else
				pw.println(String.valueOf(new StringBuffer(String.valueOf(dft.format(new Date()))).append(",<Unknown>,,").append(level).append(",").append(txt).append(",")));
		}
		else
		{
			if (tya>0)
				pw.println(String.valueOf(new StringBuffer(String.valueOf(dft.format(new Date()))).append(",").append(source.toString()).append(",").append(tya).append(",").append(level).append(",").append(txt).append(",")));
			else
				pw.println(String.valueOf(new StringBuffer(String.valueOf(dft.format(new Date()))).append(",").append(source.toString()).append(",,").append(level).append(",").append(txt).append(",")));
		}
	}
	
	private void openLogFile() throws STSLoggingException
	{
		int tempLogLevel = logLevel;
		try
		{
			// Cleared only once the file is open, so a failed attempt is retried on the next call.
			// The level is zeroed while the file is created and restored afterwards, also when an
			// exception is thrown.
			logLevel = 0;
			File f = createLogFile(terminal.registry.getLoggingDirectory());
			if(f != null)
			{
				FileOutputStream fos = new FileOutputStream(f);
				pw=new PrintWriter(fos, true);
				// The header row names the six columns that the log lines fill, led by today's
				// date in the default locale format.
				pw.println(String.valueOf(DateFormat.getDateInstance().format(new Date())).concat(",Source,Transaction,Level,Text,Data"));
				firstLogging = false;
			}
			else
				firstLogging = true;	/* Unable to open file.. will try again */
			// This restore also runs in the finally block, so the level is reset on every exit
			// from the method.
			logLevel = tempLogLevel;
		}
		catch(IOException x)
		{
			System.out.println("Cannot open log file: " + x.toString());			
			throw new STSLoggingException("Cannot open log file: " + x.toString());
		}
		catch (STSRegistryException x)
		{
			System.out.println("Cannot open log file: " + x.toString());
			throw new STSLoggingException("Cannot open log file: " + x.toString());
		}
		finally
		{
			logLevel = tempLogLevel;
		}
	}
	
	/**
	 * Also refreshes currentDate, so the new-day test compares against the date of the file
	 * actually opened.
	 */
	private File createLogFile(String loggingDirectory) throws STSLoggingException
	{
		currentDate = dfd.format(new Date());

		// Put into a directory named "yyMMdd", ensure it is available
		File file, dir = new File(String.valueOf(new StringBuffer(String.valueOf(loggingDirectory)).append(File.separator).append(currentDate)));
		
		if (!dir.exists() && !dir.mkdirs())
			throw new STSLoggingException(String.valueOf(new StringBuffer("Cannot create log file directory: '").append(loggingDirectory).append(File.separator).append(currentDate).append("'")));

		// Find the first available file
		int ix = 1;
		String extn;
		try
		{
			extn = terminal.registry.getLoggingFileExtension();
		}
		catch (STSRegistryException x)
		{
			System.out.println("Cannot name log file: " + x.toString());
			throw new STSLoggingException("Cannot name log file: " + x.toString());
		}
		do
		{
			// Numbers 1 to 99 are tried, checked before each name is built; if all 99 files exist
			// an exception is thrown instead of overwriting one.
			if (ix>99) throw new STSLoggingException("99 log files already exist");
			// Numbers below 10 get a leading zero so every name is the date plus two digits, for
			// example ix 7 gives yyMMdd07 and ix 12 gives yyMMdd12, followed by the registry
			// extension.
			if (ix>9) file = new File(dir, String.valueOf(new StringBuffer(String.valueOf(currentDate)).append(ix++).append(".").append(extn)));
			else file = new File(dir, String.valueOf(new StringBuffer(String.valueOf(currentDate)).append("0").append(ix++).append(".").append(extn)));
		} while (file.exists());

		// We have a log file that does not exist
		return file;
	}
	/**
	 * Resetting firstLogging makes the next log call open a fresh file, as used by the day
	 * rollover and closeTransactionLog.
	 */
	private void closeLogFile()
	{
		if (pw!=null)
			pw.close();
		pw=null;
		firstLogging = true;
	}
}
