package yes.yeseft.softwareupgrade;

import java.io.File;

/**
 * Fetches the software patch files; null when the download failed.
 */
public interface Downloader {

	/**
	 * Callers must check for null before using the result.
	 */
	File[] download();

	ProgressTracker getProgressTracker();

	void setProgressTracker(ProgressTracker progressTracker);

	void setMerchantID(String mid);

	void setTerminalID(String tid);

	void setVersionNo(String version);

	void setInstanceDir(String instanceDir);
}
