package sts.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSTerminal;
import sts.common.STSConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSRegistryException;

/**
 * STS logging that logs to disc, one file per transaction.
 * <ul>
 * <li> If a new day starts, it will close the current file and start a new one.
 * </ul>
 * @version 1.50 27/06/2008
 */

public class STSMultiThreadLogging extends STSAbstractLogging
	implements STSConstants
{
	/**
	 * STS Multi-thread Logging
	 */
	private static final String version = "STS Multi-thread Logging JavaPOS 1.50 27/06/2008";
	private boolean state = false;
	PrintWriter pw;
	DateFormat dft = DateFormat.getTimeInstance();
	/**
	 * The default date format follows the locale, and its output is used as a directory name.
	 * Locales whose date text contains a separator character would give nested directories.
	 */
	DateFormat dfd = DateFormat.getDateInstance();
	STSEMVTerminal terminal;
	int logLevel;
	boolean firstLogging;
	private String currentDate;

	public STSMultiThreadLogging() throws STSLoggingException {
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

		// The date stamp lets log() detect a change of day, close the file, and start a new one in
		// that day's directory.
		currentDate = dfd.format(new Date());
		try {
			logLevel = terminal.registry.getLoggingLevel();
		} catch (STSRegistryException e) {
			System.out.println("Cannot open log file: " + e.toString());
			throw new STSLoggingException("Cannot open log file: " + e.toString());
		}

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
//
// If logging is enabled and the level is sufficiently low, try to produce 
// the entry. Don't get too fussy if there is a problem.
//
		if (!state || !isEnabled(logLevel, level)) {
			return;
		}
		// A change of day closes the file; the next entry then opens a file in the new date
		// directory.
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

		// The flag is still set when no file could be made, for example when there is no
		// transaction reference, so the entry is silently dropped.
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
	private void openLogFile() throws STSLoggingException {
		int tempLogLevel = logLevel;
		try {

			// The flag is cleared first and is restored whenever no file is opened; in
			// that case the next entry tries again.
			firstLogging = false;

			// The level is zero while the file is being created and is restored afterwards, also
			// when an exception is thrown.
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
			logLevel = tempLogLevel;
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
	 * @return File, or null if there is no transaction reference
	 * @throws  STSLoggingException
	 */
	private File createLogFile(String logFileDirectory) throws STSLoggingException {

		currentDate = dfd.format(new Date());

//
// Log files go in one directory per date, named TxRef_n.extn
//
		File dir = new File(logFileDirectory + File.separator + currentDate);
		// The day's directory is created on demand, and failing to create it aborts the open.
		if (!dir.exists()) 
		{
			if (!dir.mkdirs()) 
			{
				throw new STSLoggingException("Cannot create log file directory: '" 
					+ logFileDirectory + File.separator + currentDate + "'");
			}
		}
// Get Transaction Reference Number from terminal object
		String transactionReference;
		try
		{
			// The file is named after the DF08 tag value in the terminal data. A
			// NullPointerException, from missing data or a missing tag, means no file, and the
			// caller retries on the next entry.
			transactionReference =
				new String(
					STSEMVRegistry.getBerTlv(
						terminal.getTerminalData(),
						"DF08").getValue());
		}
		catch (NullPointerException e)
		{
			return null;
		}

		int ix = 1;

		String extn;
		try {
			extn = terminal.registry.getLoggingFileExtension();
		} catch (STSRegistryException e) {
			System.out.println("Cannot name log file: " + e.toString());
			throw new STSLoggingException("Cannot name log file: " + e.toString());
		}

		// Names are TxRef_1, TxRef_2 and so on, with the first free index used. There is no upper
		// limit, unlike the short-name classes.
		for(;;)
		{
			File newFile = new File(dir, transactionReference + "_" + ix + "." + extn);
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
		// Setting the flag makes the next entry that passes the filter open a file for the next
		// transaction.
		firstLogging = true;
	}

}
