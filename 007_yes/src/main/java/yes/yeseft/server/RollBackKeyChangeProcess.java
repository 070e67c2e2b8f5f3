/*
 * Restores key-change backup files from the properties/Temp folder under a home path and records
 * progress as a ProcessIndicator entry in properties/evtkm.properties. rollbackKeyChangeProcess
 * copies a larger set of files back into place for each higher level, and every copy goes through
 * copyFile. writeProcessIndicator and readProcessIndicator write and read that same key, and
 * deleteTempFolder removes a folder tree such as Temp. Levels 3 and above copy evtkm.properties
 * itself back from Temp, which replaces any indicator written to it beforehand.
 */
package yes.yeseft.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import sts.logging.STSLogging;

public class RollBackKeyChangeProcess {

	STSLogging logging = null;

	
	public RollBackKeyChangeProcess(STSLogging logging){
		this.logging = logging;
	}

	/**
	 * @param yespayHomePath
	 * @param processLevel
	 * @throws Exception 
	 */
	public void rollbackKeyChangeProcess(String yespayHomePath, int processLevel) throws Exception {
		
		// Each level copies everything the level below copies, plus more: 1 restores the
		// transaction log XML and its -tmp copy if present, 2 adds jce.BKSkeystore, 3 adds
		// evtkm.properties, 4 adds truststore, and 5 copies the same files as 4. If
		// properties/Temp is missing, nothing is copied and the call returns normally. Any other
		// level, and any exception during copying, ends in a new bare Exception that carries
		// neither the cause nor a message.
		try{
			
			logging.log(this, 0, 1, "Enter in rollbackKeyChangeProcess");

			String sourceStr = null;
			String destinationStr = null;

			if (processLevel == 1) {

				logging.log(this, 0, 1, "Enter in rollbackKeyChangeProcess::processIndicator==1");

				String tempDirPath = yespayHomePath + "/properties/Temp";

				File tempDir = new File(tempDirPath);
				if (tempDir.exists()) {
					sourceStr = yespayHomePath
							+ "/properties/Temp/YESEFTTransactionLog.xml";
					destinationStr = yespayHomePath
							+ "/conf/YESEFTTransactionLog.xml";

					copyFile(sourceStr, destinationStr);

					sourceStr = yespayHomePath
							+ "/properties/Temp/YESEFTTransactionLog-tmp.xml";
					File tempLogBackup = new File(sourceStr);
					if (tempLogBackup.exists()) {
						destinationStr = yespayHomePath
								+ "/conf/YESEFTTransactionLog-tmp.xml";

						copyFile(sourceStr, destinationStr);

					}

				}

			} else if (processLevel == 2) {

				logging.log(this, 0, 1, "Enter in rollbackKeyChangeProcess::processIndicator==2");

				String tempDirPath = yespayHomePath + "/properties/Temp";

				File tempDir = new File(tempDirPath);
				if (tempDir.exists()) {
					destinationStr = yespayHomePath
							+ "/conf/YESEFTTransactionLog.xml";
					sourceStr = yespayHomePath
							+ "/properties/Temp/YESEFTTransactionLog.xml";

					copyFile(sourceStr, destinationStr);

					sourceStr = yespayHomePath
							+ "/properties/Temp/YESEFTTransactionLog-tmp.xml";
					File tempLogBackup = new File(sourceStr);
					if (tempLogBackup.exists()) {
						destinationStr = yespayHomePath
								+ "/conf/YESEFTTransactionLog-tmp.xml";

						copyFile(sourceStr, destinationStr);
					}

					sourceStr = yespayHomePath
							+ "/properties/Temp/jce.BKSkeystore";
					destinationStr = yespayHomePath
							+ "/properties/jce.BKSkeystore";
					// Unlike the -tmp log, the keystore is copied without an existence check. A
					// missing source is only logged inside copyFile, so the rollback carries on.
					copyFile(sourceStr, destinationStr);
				}

			} else if (processLevel == 3) {

				logging.log(this, 0, 1, "Enter in rollbackKeyChangeProcess::processIndicator==3");

				String tempDirPath = yespayHomePath + "/properties/Temp";

				File tempDir = new File(tempDirPath);
				if (tempDir.exists()) {
					destinationStr = yespayHomePath
							+ "/conf/YESEFTTransactionLog.xml";
					sourceStr = yespayHomePath
							+ "/properties/Temp/YESEFTTransactionLog.xml";

					copyFile(sourceStr, destinationStr);

					sourceStr = yespayHomePath
							+ "/properties/Temp/YESEFTTransactionLog-tmp.xml";
					File tempLogBackup = new File(sourceStr);
					if (tempLogBackup.exists()) {
						destinationStr = yespayHomePath
								+ "/conf/YESEFTTransactionLog-tmp.xml";

						copyFile(sourceStr, destinationStr);

					}

					sourceStr = yespayHomePath
							+ "/properties/Temp/jce.BKSkeystore";
					destinationStr = yespayHomePath
							+ "/properties/jce.BKSkeystore";
					copyFile(sourceStr, destinationStr);

					sourceStr = yespayHomePath
							+ "/properties/Temp/evtkm.properties";
					destinationStr = yespayHomePath
							+ "/properties/evtkm.properties";
					// This overwrites the file that holds ProcessIndicator, so after level 3, 4 or
					// 5 the value read back is whatever the Temp copy contained.
					copyFile(sourceStr, destinationStr);
				}

			} else if (processLevel == 4) {

				logging.log(this, 0, 1, "Enter in rollbackKeyChangeProcess::processIndicator==4");

				String tempDirPath = yespayHomePath + "/properties/Temp";

				File tempDir = new File(tempDirPath);
				if (tempDir.exists()) {
					destinationStr = yespayHomePath
							+ "/conf/YESEFTTransactionLog.xml";
					sourceStr = yespayHomePath
							+ "/properties/Temp/YESEFTTransactionLog.xml";

					copyFile(sourceStr, destinationStr);

					sourceStr = yespayHomePath
							+ "/properties/Temp/YESEFTTransactionLog-tmp.xml";
					File tempLogBackup = new File(sourceStr);
					if (tempLogBackup.exists()) {
						destinationStr = yespayHomePath
								+ "/conf/YESEFTTransactionLog-tmp.xml";
						copyFile(sourceStr, destinationStr);

					}

					sourceStr = yespayHomePath
							+ "/properties/Temp/jce.BKSkeystore";
					destinationStr = yespayHomePath
							+ "/properties/jce.BKSkeystore";
					copyFile(sourceStr, destinationStr);

					sourceStr = yespayHomePath
							+ "/properties/Temp/evtkm.properties";
					destinationStr = yespayHomePath
							+ "/properties/evtkm.properties";
					copyFile(sourceStr, destinationStr);

					sourceStr = yespayHomePath + "/properties/Temp/truststore";
					destinationStr = yespayHomePath + "/properties/truststore";
					copyFile(sourceStr, destinationStr);

				}

			} else if (processLevel == 5) {

				logging.log(this, 0, 1, "Enter in rollbackKeyChangeProcess::processIndicator==5");

				String tempDirPath = yespayHomePath + "/properties/Temp";

				File tempDir = new File(tempDirPath);
				if (tempDir.exists()) {
					destinationStr = yespayHomePath
							+ "/conf/YESEFTTransactionLog.xml";
					sourceStr = yespayHomePath
							+ "/properties/Temp/YESEFTTransactionLog.xml";

					copyFile(sourceStr, destinationStr);

					sourceStr = yespayHomePath
							+ "/properties/Temp/YESEFTTransactionLog-tmp.xml";
					File tempLogBackup = new File(sourceStr);
					if (tempLogBackup.exists()) {
						destinationStr = yespayHomePath
								+ "/conf/YESEFTTransactionLog-tmp.xml";
						copyFile(sourceStr, destinationStr);

					}

					sourceStr = yespayHomePath
							+ "/properties/Temp/jce.BKSkeystore";
					destinationStr = yespayHomePath
							+ "/properties/jce.BKSkeystore";
					copyFile(sourceStr, destinationStr);

					sourceStr = yespayHomePath
							+ "/properties/Temp/evtkm.properties";
					destinationStr = yespayHomePath
							+ "/properties/evtkm.properties";
					copyFile(sourceStr, destinationStr);

					sourceStr = yespayHomePath + "/properties/Temp/truststore";
					destinationStr = yespayHomePath + "/properties/truststore";
					copyFile(sourceStr, destinationStr);

				}
			} else {
				throw new Exception();
			}
		}catch(Exception ex){
			throw new Exception();
		}
	}

	/**
	 * @param sourceStr
	 * @param destinationStr
	 */
	public void copyFile(String sourceStr, String destinationStr) {
		// The input stream opens before the output stream. A missing or unreadable source
		// therefore fails before the destination is opened and truncated, and the destination is
		// left untouched.
		try {
			try (FileInputStream in = new FileInputStream(sourceStr); FileOutputStream out = new FileOutputStream(destinationStr)) {	
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of file. A 10000-byte file takes nine full 1024-byte
				// reads and a final one of 784, and only len bytes of the last buffer are written.
				while ((len = in.read(buf))> 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (IOException io) {
			logging.log(this, 0, 1, "Exception occrued in Copyfile " + io.getMessage());
			// A failure with a missing source is only logged, so optional backups can be passed
			// without checking them first. When the source exists, for example but the destination
			// folder is missing, the error is rethrown unchecked.
			if (new File(sourceStr).exists()) {
				throw new UncheckedIOException(io);
			}
		}

	}

	/**
	 * @param yespayHome
	 * @param i
	 * @throws IOException
	 */
	public void writeProcessIndicator(String yespayHome, int i)
			throws IOException {

		// The file must already exist, because a missing file fails at load with an IOException
		// that is thrown without being logged. Other keys survive, since the whole file is loaded
		// and then stored back with only ProcessIndicator changed.
		String EVTkeyChange = yespayHome + "/properties/evtkm.properties";
		Properties prop = new Properties();

		// Loading finishes and this stream closes before the output stream opens, because opening
		// a FileOutputStream truncates the file and would erase the entries still being read.
		try (FileInputStream fis = new FileInputStream(EVTkeyChange)) {
			prop.load(fis);
		}

		try {
			// A failure during store is logged and rethrown, and can leave the file truncated or
			// partly written.
			try (FileOutputStream fout = new FileOutputStream(EVTkeyChange);) {
				prop.setProperty("ProcessIndicator", new String("" + i));
				prop.store(fout, null);
				
			}
		} catch (Exception ex) {
			logging.log(this, 0, 1, "Exception in writeProcessIndicator ::" + ex);
			throw ex;
		}

	}

	/**
	 * @param path
	 */
	public void deleteTempFolder(String path) {
		// Deletes depth-first: File.delete fails on a non-empty directory, so all children are
		// removed before the folder itself. A plain file or a missing path skips the loop, and
		// delete's result is ignored, so failures make no sound.
		File tempDir = new File(path);
		if (tempDir.isDirectory()) {
			File[] aFiles = tempDir.listFiles();
			for (File oFileCur : aFiles) {
				deleteTempFolder(oFileCur.getAbsolutePath());
			}
		}
		tempDir.delete();

	}

	/**
	 * @param yespayHome
	 * @return int
	 */
	public int readProcessIndicator(String yespayHome) {

		// Returns 0 when the file cannot be opened or read, 99 when the key is absent, and
		// otherwise the parsed number. Text that is not an integer, such as "abc", makes parseInt
		// throw NumberFormatException. That exception is not caught here and reaches the caller
		// after finally closes the stream.
		int value = 0;
		FileInputStream fis = null;
		String EVTkeyChange = yespayHome + "/properties/evtkm.properties";
		Properties prop = new Properties();
		try {
			fis = new FileInputStream(EVTkeyChange);
			prop.load(fis);
			String strvalue = prop.getProperty("ProcessIndicator", "99");
			int pstIndaicator = convertStringtoInt(strvalue);
			value = pstIndaicator;
		} catch (IOException io) {
			// unreadable properties file: fall back to 0
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {

			}
		}
		return value;
	}

	/**
	 * @param string
	 * @return
	 */
	private synchronized static int convertStringtoInt(String string) {
		int pIndicatorInt = 0;
		pIndicatorInt = Integer.parseInt(string);
		return pIndicatorInt;
	}

}
