package yes.yeseft.softwareupgrade;

import java.io.File;

import yes.yeseft.Version;
import yes.yeseft.softwareupgrade.impl.CopyDownloader;
import yes.yeseft.softwareupgrade.impl.URLDownloader;
import yes.yeseft.softwareupgrade.impl.ZipUpgrader;

/**
 * Fetches a software patch and applies it to the home folder and its INSTANCE_* folders, keeping
 * the replaced files under home/backup.
 *
 * <pre>
 * UpgradeUtilStartup &lt;home&gt; &lt;patch.zip&gt;                  the patch from a folder
 * UpgradeUtilStartup &lt;home&gt; &lt;merchantId&gt; &lt;terminalId&gt;   the patch from the EFT dataset server
 * </pre>
 */
public class UpgradeUtilStartup {

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("usage: UpgradeUtilStartup <home> <patch.zip> | <home> <merchantId> <terminalId>");
			return;
		}
		ProgressTracker tracker = upgrade(args);
		System.out.println("Upgrade status: " + tracker.getUpgradeStatus() + ", progress: " + tracker.getStatus()
				+ ", patch: " + tracker.getSoftwarePatchName());
	}

	/**
	 * Runs the download, then the upgrade; the tracker's upgrade status stays 0 (failed) unless
	 * they set another.
	 */
	static ProgressTracker upgrade(String[] args) {
		String home = args[0];
		File downloadDir = new File(home, "download");
		downloadDir.mkdirs();
		// Both the downloader and the upgrader always get INSTANCE_01 as the instance folder.
		String instanceDir = home + File.separator + "INSTANCE_01";
		Downloader downloader;
		File[] inDownloadDir = null;
		// Exactly two arguments means a local patch file; otherwise args[1] and args[2] are the
		// merchant and terminal ids.
		if (args.length == 2) {
			File patch = new File(args[1]).getAbsoluteFile();
			// a patch already in the download folder is used as it is: copied onto itself it is emptied
			if (downloadDir.getAbsoluteFile().toPath().normalize().equals(patch.toPath().normalize().getParent())) {
				inDownloadDir = new File[] { patch };
			}
			CopyDownloader copy = new CopyDownloader();
			copy.setFromDir(patch.getParent());
			copy.setFileName(patch.getName());
			copy.setToDir(downloadDir.getPath());
			downloader = copy;
		} else {
			URLDownloader url = new URLDownloader();
			url.setDownloadDir(downloadDir.getPath());
			url.setMerchantID(args[1]);
			url.setTerminalID(args[2]);
			url.setVersionNo(Version.getVersion());
			url.setInstanceDir(instanceDir);
			downloader = url;
		}
		ZipUpgrader upgrader = new ZipUpgrader();
		upgrader.setHomeDir(home);
		upgrader.setBackupDir(home + File.separator + "backup");
		upgrader.setInstanceDirPath(instanceDir);
		ProgressTracker tracker = new ProgressTracker();
		downloader.setProgressTracker(tracker);
		upgrader.setProgressTracker(tracker);
		// A null or empty result from download() is passed to the upgrader as it is.
		upgrader.upgrade(inDownloadDir != null ? inDownloadDir : downloader.download());
		return tracker;
	}
}
