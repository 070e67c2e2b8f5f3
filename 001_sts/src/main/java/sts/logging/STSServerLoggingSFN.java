package sts.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jpos.EMVELINK;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSEmvelinkServer;
import sts.businesslogic.STSTerminal;
import sts.common.STSConstants;
import sts.common.STSRegistryException;

/**
 * STS server logging that logs to disc with short file names
 * Each server context has its own directory under the logging root;
 * file names start with the current date.
 * <ul>
 *  <li> Strategy pattern using STSEMVTerminal as context
 * </ul>
 * @version 1.20 27/06/2008
 */

public class STSServerLoggingSFN extends STSAbstractLogging
	implements STSConstants
{
	/**
	 * STS Server Logging Short File Names
	 */
	private static final String version = "STS Server Logging Short File Names 1.20 27/06/2008";
	private boolean state = false;
	PrintWriter pw;
	DateFormat dft = DateFormat.getTimeInstance();
	/**
	 * The yyMMdd pattern keeps names short: the date takes six characters and the index two, for
	 * example 08062701.
	 */
	DateFormat dfd = new SimpleDateFormat("yyMMdd");
	STSEMVTerminal terminal;
	int logLevel;
	boolean firstLogging;
	private String currentDate;

	public STSServerLoggingSFN() throws STSLoggingException {
	}

	/**
	 * Get the version.
	 *
	 * @return 			the version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Get the state
	 *
	 * @return  the state
	 */
	public boolean getState() {
		return state;
	}

	/**
	 * Set the parent object
	 *
	 * @param terminal  the parent object
	 */
	public void setParent(STSTerminal terminal) {
		this.terminal = (STSEMVTerminal)terminal;
	}

	/**
	 * Open logging
 	 * @throws   STSLoggingException
	 */
	public void open() throws STSLoggingException {
		if (state) {
			throw new STSLoggingException("already open");
		}
		if (terminal == null) {
			throw new STSLoggingException("parent has not been set");
		}

		// The date is recorded so that log() can close the file when the day changes.
		currentDate = dfd.format(new Date());
		try 
		{
			logLevel = terminal.registry.getLoggingLevel();
		} catch (STSRegistryException e) {
			System.out.println("Cannot open log file: " + e.toString());
			throw new STSLoggingException("Cannot open log file: " + e.toString());
		}

		// The file is opened lazily on the first entry that passes the filter, because the context
		// directory is resolved only then.
		firstLogging = true;		
		pw = null;

		state = true;
	}

	/**
	 * Close logging of the current transaction
	 */
	public void closeTransactionLog() 
	{
		closeLogFile();
	}

	/**
	 * Close logging
	 */
	public void close() 
	{
		closeLogFile();
		state = false;
	}

	/**
	 * Log an entry
	 *
	 * @param    object      source
	 * @param    id          transaction number
	 * @param    level       level of trace to log
	 * @param    text        brief description of what is being logged
	 * @param    data        block of data to be logged
	 */
	public void log(Object object, int id, int level, String text,
		byte[] data)
	{
//
// If logging is enabled and the level is sufficiently low, try to produce 
// the entry. Don't get too fussy if there is a problem.
//
		if (!state || !isEnabled(logLevel, level)) {
			return;
		}
		// A change of date closes the file so that the next entry opens a file named with the new
		// date.
		if (currentDate.compareTo(dfd.format(new Date())) != 0) {
			closeLogFile();
		}

		try {
			if (firstLogging) {
				openLogFile();
			}
		} catch (STSLoggingException e) {
			System.out.println("Unable to log: " + e.toString());
			return;
		}

		// The flag is still set if no file was opened, so the entry is dropped and the writer is
		// never used while null.
		if (firstLogging) {
			return;
		}

		pw.println(getLogMessage(logLevel, dft, object, id, level, text, data));
	}

	/**
	 * Log an entry
	 *
	 * @param    object      source, may be Null
	 * @param    id          transaction number
	 * @param    level       level of trace to log
	 * @param    text        brief description of what is being logged
	 */
	public void log(Object object, int id, int level, String text) {
//
// If logging is enabled and the level is sufficiently low, try to produce 
// the entry. Don't get too fussy if there is a problem.
//
		if (!state || !isEnabled(logLevel, level)) {
			return;
		}
		if (currentDate.compareTo(dfd.format(new Date())) != 0) {
			closeLogFile();
		}

		try {
			if (firstLogging) {
				openLogFile();
			}
		} catch (STSLoggingException e) {
			System.out.println("Unable to log: " + e.toString());
			return;
		}

		if (firstLogging) {
			return;
		}

		if (object == null) {
			if (id > 0) {
				pw.println(dft.format(new Date())
					+ ",<Unknown>," + id + "," + level + "," + text + ",");
			} else {
				pw.println(dft.format(new Date())
					+ ",<Unknown>,," + level + "," + text + ",");
			}
		} else {
			if (id > 0) {
				pw.println(dft.format(new Date())
					+ "," + object.toString() + "," + id + "," + level + "," + text + ",");
			} else {
				pw.println(dft.format(new Date())
					+ "," + object.toString() + ",," + level + "," + text + ",");
			}
		}
	}

	/**
	 * Open the log file
	 *
	 * @throws   STSLoggingException
	 */
	private void openLogFile() throws STSLoggingException 
	{
		int tempLogLevel = logLevel;
		try {

			// The flag is cleared before the file is created and is set again only when no file
			// results.
			firstLogging = false;

			// The level is zeroed while the file is created and restored afterwards, whether or
			// not a file results.
			logLevel = 0;

			// The directory is resolved on every open, so a change of context name takes effect at
			// the next file.
			File logFile = createLogFile(getLogFileDirectory());
			if (logFile !=null)
			{
				FileOutputStream fos = new FileOutputStream(logFile);
				pw = new PrintWriter(fos, true);
				pw.println(DateFormat.getDateInstance().format(new Date())
					+ ",Source,Transaction,Level,Text,Data");
			}
			else
			{
				firstLogging = true;
			}
			logLevel = tempLogLevel;
		} 
		catch (IOException e) 
		{
			System.out.println("Cannot open log file: " + e.toString());
			throw new STSLoggingException("Cannot open log file: " + e.toString());
		}
		finally
		{
			logLevel = tempLogLevel;
			if (pw == null) {
				firstLogging = true;
			}
		}
	}

	/**
	 * Create a unique log file name
	 *
	 * @param logFileDirectory
	 * @return File
	 * @throws  STSLoggingException
	 */
	private File createLogFile(String logFileDirectory)
		throws STSLoggingException 
	{

		// The date is refreshed so that the file name and the day check agree.
		currentDate = dfd.format(new Date());

		File dir = new File(logFileDirectory);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new STSLoggingException(
					"Cannot create log file directory: '"
						+ logFileDirectory
						+ "'");
			}
		}

		int ix = 1;
		String extn;
		try {
			extn = terminal.registry.getLoggingFileExtension();
		} catch (STSRegistryException e) {
			System.out.println("Cannot name log file: " + e.toString());
			throw new STSLoggingException(
				"Cannot name log file: " + e.toString());
		}
		// The index is zero-padded to two digits, from 01 to 99. A hundredth file on one day
		// throws.
		for (;;) {
			if (ix > 99) {
				throw new STSLoggingException("99 log files already exist");
			}
			File newFile;
			if (ix > 9) {
				// logFileDirectory already ends with a separator, as built by
				// getLogFileDirectory(), so the date is joined directly.
				newFile =
					new File(
						logFileDirectory
							+ currentDate
							+ ix
							+ "."
							+ extn);
			} else {
				newFile =
					new File(
						logFileDirectory
							+ currentDate
							+ "0"
							+ ix
							+ "."
							+ extn);
			}
			ix++;
			if (!newFile.exists()) {
				return newFile;
			}
		}
	}

	/**
	 * Close the log file
	 */
	private void closeLogFile() 
	{
		if (pw !=null) {
			pw.close();
		}
		pw = null;
		// The next entry that passes the filter reopens a file; closeTransactionLog() relies on
		// this to split files by transaction.
		firstLogging = true;
	}

	/**
	 * Get the log file directory for this server context
	 * 
	 * @return String
	 * @throws STSLoggingException
	 */
	private String getLogFileDirectory()
		throws STSLoggingException
	{
		try 
		{
// Get the server context name
			EMVELINK emvelink = (EMVELINK) terminal.pos;
			// The terminal's pos is cast to EMVELINK, and its pos to STSEmvelinkServer. Any other
			// wiring throws ClassCastException, which the general catch reports as a failure to
			// get the directory.
			STSEmvelinkServer emvelinkServer = (STSEmvelinkServer)emvelink.pos;
			// The name is trimmed because it becomes a path segment.
			String contextName = emvelinkServer.context.getName().trim();
			String logFileRoot = terminal.registry.getLoggingDirectory();

			File dir = new File(logFileRoot);
			// Only the root is created here; the context subdirectory is created by createLogFile.
			if (!dir.exists()) 
			{
				if (!dir.mkdirs()) 
				{
					throw new STSLoggingException("Cannot create log file root: '" 
						+ logFileRoot + "'");
				}
			}

			// The root is joined directly with the name, so the registry value must end with a
			// separator. The result always ends with one.
			return logFileRoot + contextName + File.separator;
		}
		catch (STSRegistryException e) {
			System.out.println("Cannot open log file: " + e.toString());
			throw new STSLoggingException("Cannot open log file: " + e.toString());
		} 
		catch (Exception e) 
		{
			System.out.println("Cannot open log file: cannot obtain directory from Context name: "
				+ e.toString());
			throw new STSLoggingException("Cannot open log file: cannot obtain directory from Context name: "
				+ e.toString());
		}
	}

}
