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
 * STS Audit Logging that logs to disc with short file names
 * This class does not create any directory names
 * <ul>
 *  <li> Strategy pattern using STSEMVTerminal as context
 * </ul>
 * @version 1.20 27/06/2008
 */

public class STSAuditLoggingSFNNoDir extends STSAbstractLogging
	implements STSConstants
{
	/**
	 * STS Audit Logging Short File Names No Directory Creation
	 */
	private static final String version = ("STS Audit Logging " + 
		                 "Short File Names No Directory Creation 1.20 27/06/2008");
	private boolean state = false;
	PrintWriter pw;
	DateFormat dft = DateFormat.getTimeInstance();
	DateFormat dfd = new SimpleDateFormat("yyMMdd");
	STSEMVTerminal terminal;
	int logLevel;
	boolean firstLogging;
	private String currentDate;

	/**
	 * Get the version.
	 *
	 * @return the version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Get the state.
	 *
	 * @return the state
	 */
	public boolean getState() {
		return state;
	}

	/**
	 * Set the parent object
	 *
	 * @param terminal
	 */
	public void setParent(STSTerminal terminal) {
		this.terminal = (STSEMVTerminal)terminal;
	}

	/**
	 * Open logging
	 * 
	 * @throws   STSLoggingException
	 */
	public void open() throws STSLoggingException {
		if (state) {
			throw new STSLoggingException("already open");
		}
		if (terminal == null) {
			throw new STSLoggingException("parent has not been set");
		}

		// The date stamp is kept so that log() can spot a change of day and start a new file; it
		// uses the same yyMMdd pattern as the file names.
		currentDate = dfd.format(new Date());
		try {
			logLevel = terminal.registry.getLoggingLevel();
		} catch (STSRegistryException e) {
			System.out.println("Cannot open log file: " + e.toString());
			throw new STSLoggingException("Cannot open log file: " + e.toString());
		}

		// No file is opened here; the first entry that passes the level filter opens one, so a
		// terminal that logs nothing leaves no empty file.
		firstLogging = true;		
		pw = null;

		state = true;
	}

	/**
	 * Close logging of the current transaction
	 */
	public void closeTransactionLog() {
		closeLogFile();
	}

	/**
	 * Close logging
	 */
	public void close() {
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
		if (!state || !isEnabled(logLevel, level)) {
			return;
		}
		// When the date changes, the current file is closed so that the next entry opens a file
		// named with the new date.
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

		// The flag is still set if the file could not be opened, so the entry is dropped instead
		// of being written to a null writer.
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
	 */
	private void openLogFile() throws STSLoggingException {
		int tempLogLevel = logLevel;
		try {

			// The flag is cleared before the file is created, and is set again whenever no file
			// is opened, so log() knows whether pw is usable.
			firstLogging = false;

			// The level is zeroed while the file is being created and put back afterwards, even
			// if an exception is thrown.
			logLevel = 0;

			File logFile = createLogFile(terminal.registry.getLoggingDirectory());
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
		} catch (IOException e) {
			System.out.println("Cannot open log file: " + e.toString());
			throw new STSLoggingException("Cannot open log file: " + e.toString());
		} catch (STSRegistryException e) {
			System.out.println("Cannot open log file: " + e.toString());
			throw new STSLoggingException("Cannot open log file: " + e.toString());
		} finally {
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
	private File createLogFile(String logFileDirectory) throws STSLoggingException {

		// The date is read again here so that the file name and the day check in log() use the
		// same value.
		currentDate = dfd.format(new Date());

		int ix = 1;
		String extn;
		try {
			extn = terminal.registry.getLoggingFileExtension();
		} catch (STSRegistryException e) {
			System.out.println("Cannot name log file: " + e.toString());
			throw new STSLoggingException("Cannot name log file: " + e.toString());
		}
		// Names run from date+01 to date+99, for example 08062701.log then 08062702.log. The first
		// name not on disc is used, and a hundredth file on one day fails.
		for(;;) {
			if (ix > 99) {
				throw new STSLoggingException ("99 log files already exist");
			}
			File newFile;
			if (ix > 9) {
				// The directory string is joined directly, with no separator added, so the
				// registry value must end with a separator or be empty.
				newFile = new File(logFileDirectory + currentDate + ix + "." + extn);
			} else {
				newFile = new File (logFileDirectory + currentDate + "0" + ix +"." + extn);
			}

			ix ++;
			if (!newFile.exists()) {
				return newFile;
			}
		}
	}

	/**
	 * Close the log file
	 */
	private  void closeLogFile() {
		if (pw !=null) {
			pw.close();
		}
		pw = null;
		// Setting the flag makes the next entry that passes the filter open a new file. This is
		// how closeTransactionLog() gives each transaction its own file.
		firstLogging = true;
	}

}
