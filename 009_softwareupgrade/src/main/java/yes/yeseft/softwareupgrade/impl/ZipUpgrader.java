/*
 * Extracts the first zip file it is given over a home directory, backing up each file it will
 * overwrite, and then copies every extracted conf/ or properties/ file into each INSTANCE*
 * subdirectory of that home. upgrade drives the work: it prepares the backup directory, lists the
 * instance subdirectories, then for each entry it validates the name, extracts the entry and
 * updates each instance. The static URLDownloader.firmwareupgradeflag switches to firmware mode,
 * which redirects homeDir under instanceDir and is cleared after success. Results go to the
 * ProgressTracker as status codes: 1 for a normal upgrade, 2 for firmware, 3 for an empty file
 * array and 0 on IOException.
 */
package yes.yeseft.softwareupgrade.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

import yes.yeseft.softwareupgrade.CommonUtil;
import yes.yeseft.softwareupgrade.FileUtil;
import yes.yeseft.softwareupgrade.ProgressTracker;
import yes.yeseft.softwareupgrade.Upgrader;

public class ZipUpgrader implements Upgrader {

	/**
	 * Extraction root; upgrade overwrites it in firmware mode, so that value remains for later
	 * calls.
	 */
	String homeDir;
	/**
	 * Root for backups, mirroring entry paths under homeDir, or under homeDir/instance for
	 * instance copies.
	 */
	String backupDir;
	String postInstallScript;
	Logger logger = UpgradeLogger.getLogger();
	ProgressTracker progressTracker;

	/**
	 * Set through setInstanceDirPath; read only in firmware mode to build the FirmwareUpgrade
	 * target.
	 */
	String instanceDir;
	/**
	 * Key of the system property that holds the path separator, not the separator itself.
	 */
	private static final String fileseparator = "file.separator";

	

	@Override
	public boolean upgrade(File[] infiles) {

		boolean status = false;
		// A null array skips both branches, so status stays false and the tracker is never
		// touched. Only element 0 is extracted, whatever the array's length.
		if (infiles != null && infiles.length > 0 && infiles[0] != null) {
			// infiles.length > 0 not equal to 1.
			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(infiles[0]))) {

				logger.error("Name of file :: " + infiles[0].getName());
				File backup;
				if (URLDownloader.firmwareupgradeflag == true) {
					logger.error("File for firmware::::: " + infiles[0].getPath());
					backup = CommonUtil.getFile(instanceDir + System.getProperty(fileseparator) + "FirmwareUpgrade");
					setFilePermission(backup);
					homeDir = instanceDir + System.getProperty(fileseparator) + "FirmwareUpgrade";
					backup.mkdirs();
					setFilePermission(backup);
				} else {
					// In normal mode the backup root is created and passed to
					// FileUtil.emptyDirectory before any entry is backed up into it.
					backup = new File(backupDir);
					setFilePermission(backup);
					backup.mkdirs();
					FileUtil.emptyDirectory(backup);
				}
				setFilePermission(infiles[0]);
				setProgress(15);

				logger.error("path:: " + infiles[0].getPath());
				File InstanceDir = CommonUtil.getFile(homeDir);
				String[] listInstance = InstanceDir.list();

				// Only home subentries whose names start with INSTANCE receive conf/ and
				// properties/ copies. For example, INSTANCE1 is kept and logs is not.
				ArrayList<String> listOfInstance = new ArrayList<>();
				for (int i = 0; i < listInstance.length; i++) {
					if (listInstance[i].startsWith("INSTANCE")) {
						listOfInstance.add(listInstance[i]);
					}
				}

				logger.error("listOfInstance : " + listOfInstance);
				logger.error("listOfInstance size : " + listOfInstance.size());

				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {
					// The name check runs before either write, so a rejected entry raises
					// IOException and ends the loop with status 0.
					checkEntryName(ze);
					// processZipEntry must run before the instance loop. It consumes this entry's
					// bytes from zis and writes the home-level file that processZipEntryInstance
					// then copies.
					processZipEntry(ze, zis);
					for (int j = 0; j < listOfInstance.size(); j++) {
						processZipEntryInstance(ze, listOfInstance.get(j));
					}
				}

				if (URLDownloader.firmwareupgradeflag == false) {
					progressTracker.setUpgradeStatus(1);
					progressTracker.setSoftwarePatchName(infiles[0].getName());
					if (postInstallScript != null && !"".equals(postInstallScript)) {
						progressTracker.setPostInstallScript(postInstallScript);
					}
				} else {
					progressTracker.setUpgradeStatus(2);
					// The flag is reset only on this success path. After an IOException it stays
					// set for the next call.
					URLDownloader.firmwareupgradeflag = false;
				}
				status = true;
			} catch (IOException ioException) {
				progressTracker.setUpgradeStatus(0);
				logger.error("Exception while upgrading" + ioException.getMessage());

			}
		} else if (infiles != null && infiles.length == 0) {
			// no patch file given: report the upgrade as successful
			setProgress(25);
			// An empty array writes no files. It reports status 3 and returns true.
			progressTracker.setUpgradeStatus(3);
			status = true;
		}
		logger.error("inside Upgrade and extracting zip file and return the status :: " + status);

		return status;
	}

	@Override
	public void setInstanceDirPath(String instanceId) {

		this.instanceDir = instanceId;
	}

	private void setFilePermission(File path) {

		String nameOS = CommonUtil.getOsName();

		// Permissions are changed only when the OS name is known and does not contain "Win".
		// Otherwise the method does nothing.
		if (nameOS == null || nameOS.length() <= 0) {
		} else if (nameOS.contains("Win")) {
		} else {
			logger.error("Inside setFilePermission ....");
			try {
				// add owner's read/write/execute permissions
				path.setReadable(true);
				path.setWritable(true);
				path.setExecutable(true);
			} catch (Exception ex) {
				logger.error("setFilePermission Exception : " + getStackTrace(ex));
			}
		}

	}

	private void processZipEntryInstance(ZipEntry ze, String instanceDir) throws IOException {
		logger.error("Inside processZipEntryInstance, EntryName : " + ze.getName());
		logger.error("Path of instanceDir : " + instanceDir);

		// Only these two prefixes are copied per instance. For example, lib/a.jar is extracted
		// into homeDir alone.
		if (ze.getName().startsWith("conf/") || ze.getName().startsWith("properties/")) {

			if (ze.isDirectory()) {
				File dir = CommonUtil.getFile(
						homeDir + System.getProperty(fileseparator) + instanceDir + System.getProperty(fileseparator) + ze.getName());
				if (dir.exists()) {
					File backupdir = CommonUtil.getFile(
							backupDir + System.getProperty(fileseparator) + instanceDir + System.getProperty(fileseparator) + ze.getName());
					backupdir.mkdirs(); // create backup directory
				}
			} else {

				File file = CommonUtil.getFile(homeDir + System.getProperty(fileseparator)+ instanceDir + System.getProperty(fileseparator) + ze.getName());
				File Defaultfile = CommonUtil.getFile(homeDir + System.getProperty(fileseparator)+ ze.getName());
				// Example: entry conf/app.xml with instance INSTANCE1. An existing
				// homeDir/INSTANCE1/conf/app.xml is saved to backupDir/INSTANCE1/conf/app.xml. A
				// missing one is created empty so the copy has a target.
				if (!file.exists()) {
					file.createNewFile(); // if file not exists, create a new one
				} else {

					logger.error("Backup Path : " + file.getPath());
					File backupfile = CommonUtil.getFile(
							backupDir + System.getProperty(fileseparator) + instanceDir + System.getProperty(fileseparator) + ze.getName());
					FileUtil.copyFile(file, backupfile);
				}
				// The instance copy is overwritten from the home-level file of the same name.
				// processZipEntry has already written that file for this entry, so the order of
				// the two calls matters.
				FileUtil.copyFile(Defaultfile, file);
				
			}
		}

	}

	// Entry names must stay relative to the directory they are extracted into.
	private void checkEntryName(ZipEntry ze) throws IOException {
		Path entryPath;
		try {
			// normalize folds inner dot-dot segments first. So a/../b becomes b and is accepted,
			// while a/../../b becomes ../b and is rejected below.
			entryPath = Paths.get(ze.getName()).normalize();
		} catch (InvalidPathException e) {
			throw new IOException("Invalid zip entry name: " + ze.getName(), e);
		}
		// Rejects absolute names such as /etc/x, rooted names and any name whose normalized first
		// element is "..".
		if (entryPath.isAbsolute() || entryPath.getRoot() != null || entryPath.startsWith("..")) {
			throw new IOException("Zip entry outside target directory: " + ze.getName());
		}
	}

	// Pass throwable object to this method and it will return the string form of
	// stacktrace to log.
	private String getStackTrace(final Throwable aThrowable) {
		try {
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			aThrowable.printStackTrace(printWriter);
			return result.toString();

		} catch (Exception e) {
			// Returns an empty string if printing the trace fails, so logging never throws from
			// here.
			return "";
		}
	}

	private void processZipEntry(ZipEntry ze, ZipInputStream zis) throws IOException {
		logger.error("Inside processZipEntrym, Entry Name :" + ze.getName());

		if (ze.isDirectory()) {
			String nameOS = CommonUtil.getOsName();
			File dir = CommonUtil.getFile(homeDir + System.getProperty(fileseparator) + ze.getName());
			setFilePermission(dir);
			// For a directory entry already present in homeDir, only the matching backup directory
			// is made. An absent one is created in homeDir instead.
			if (dir.exists()) {
				logger.error("Backup Dir::1::::" + backupDir + "/" + ze.getName());
				File backupdir = CommonUtil.getFile(backupDir + System.getProperty(fileseparator) + ze.getName());
				setFilePermission(backupdir);

				if (nameOS == null || nameOS.length() <= 0) {
				} else if (nameOS.contains("Win")) {
				} else {
					File backupRootDir = new File(backupDir);
					setFilePermission(backupRootDir);
				}
				backupdir.mkdirs();
			} else {
				dir.mkdirs(); // create if directory is not present in destination path.
			}

		} else {
			// if is file copy
			File file = CommonUtil.getFile(homeDir + System.getProperty(fileseparator)+ ze.getName());
			setFilePermission(file);
			// The current file is copied to the backup before it is overwritten, so the previous
			// contents stay recoverable from backupDir.
			if (file.exists()) {
				File backupfile = CommonUtil.getFile(backupDir + System.getProperty(fileseparator) + ze.getName());
				logger.error("Backup Dir::2::::" + backupfile.getPath());
				backupfile.getPath();
				setFilePermission(backupfile);
				FileUtil.copyFile(file, backupfile);
			} else {
				file.createNewFile(); // if file not found create it to copy.
			}

			// zis is positioned on this entry, so the copy reads only this entry's data. It must
			// finish before the caller's next getNextEntry.
			FileUtil.copyFile(zis, file); // copy file from request/zip.
		}
	}

	public String getHomeDir() {
		return homeDir;
	}

	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
	}

	public String getBackupDir() {
		return backupDir;
	}

	public void setBackupDir(String backupDir) {
		this.backupDir = backupDir;
	}

	public ProgressTracker getProgressTracker() {
		return progressTracker;
	}

	public void setProgressTracker(ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}

	/**
	 * Tolerates a null tracker, unlike the direct tracker calls in upgrade.
	 */
	private void setProgress(int status) {
		if (progressTracker != null) {
			progressTracker.setStatus(status);
		}
	}

	public String getPostInstallScript() {
		return postInstallScript;
	}

	public void setPostInstallScript(String postInstallScript) {
		this.postInstallScript = postInstallScript;
	}

}
