/*
 * Checks UpgradeUtilStartup.upgrade on a temporary home against zip patches built on the spot. The
 * home holds conf/app.xml at the top and in INSTANCE_01 and INSTANCE_02, each with its own text.
 * upgrade takes the home and the patch path and returns a ProgressTracker; the assertions expect
 * an upgrade status of 1 on success and 0 on failure. The last test drives DkDownloader against
 * DatasetServer, which it loads by class name, with a fileset listing the patch URL, size and
 * SHA-512 sign.
 */
package yes.yeseft.softwareupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import yes.api.parameters.request.EFTDatasetStatusRequest;
import yes.api.parameters.request.TerminalSoftwareRequest;
import yes.api.parameters.response.EFTDatasetStatusResponse;
import yes.api.parameters.response.TerminalSoftwareResponse;
import yes.yeseft.softwareupgrade.impl.DkDownloader;

public class UpgradeUtilStartupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home() throws IOException {
		// The three texts differ, so each backup can be matched to the file it came from.
		File home = tmp.newFolder("home");
		write(new File(home, "conf/app.xml"), "old");
		write(new File(home, "INSTANCE_01/conf/app.xml"), "one");
		write(new File(home, "INSTANCE_02/conf/app.xml"), "two");
		return home;
	}

	private File zip(String... namesAndTexts) throws IOException {
		// Each call makes a patches folder, and TemporaryFolder refuses a name that already
		// exists, so a test builds at most one zip.
		File zip = new File(tmp.newFolder("patches"), "patch.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// Arguments are name and text pairs; names ending in / become directory entries with
			// empty content.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void patchFromFolderLandsInHomeAndBacksUpReplacedFiles() throws Exception {
		File home = home();
		// The conf entry should reach the home and both instances, while lib/extra.jar goes only
		// to the home.
		File zip = zip("conf/", "", "conf/app.xml", "new", "lib/", "", "lib/extra.jar", "jar");

		ProgressTracker tracker = UpgradeUtilStartup.upgrade(new String[] { home.getPath(), zip.getPath() });

		assertEquals(1, tracker.getUpgradeStatus());
		assertEquals("patch.zip", tracker.getSoftwarePatchName());
		assertEquals("new", read(new File(home, "conf/app.xml")));
		assertEquals("new", read(new File(home, "INSTANCE_01/conf/app.xml")));
		assertEquals("new", read(new File(home, "INSTANCE_02/conf/app.xml")));
		assertEquals("jar", read(new File(home, "lib/extra.jar")));
		assertFalse(new File(home, "INSTANCE_01/lib/extra.jar").exists());
		// Each replaced file is saved under backup, at its path relative to home.
		assertEquals("old", read(new File(home, "backup/conf/app.xml")));
		assertEquals("one", read(new File(home, "backup/INSTANCE_01/conf/app.xml")));
		assertEquals("two", read(new File(home, "backup/INSTANCE_02/conf/app.xml")));
	}

	@Test
	public void patchAlreadyInTheDownloadFolderIsAppliedAndKept() throws Exception {
		File home = home();
		File zip = new File(home, "download/patch.zip");
		zip.getParentFile().mkdirs();
		Files.move(zip("conf/app.xml", "new").toPath(), zip.toPath());
		long size = zip.length();

		ProgressTracker tracker = UpgradeUtilStartup.upgrade(new String[] { home.getPath(), zip.getPath() });

		assertEquals(1, tracker.getUpgradeStatus());
		assertEquals("new", read(new File(home, "conf/app.xml")));
		// An unchanged size shows that the patch file was left in place, not removed or rewritten.
		assertEquals(size, zip.length());
	}

	@Test
	public void missingPatchOrEntryOutsideHomeEndsFailed() throws Exception {
		File home = home();
		ProgressTracker tracker = UpgradeUtilStartup
				.upgrade(new String[] { home.getPath(), new File(tmp.getRoot(), "missing.zip").getPath() });
		// A patch path that does not exist fails the upgrade and leaves conf/app.xml as it was.
		assertEquals(0, tracker.getUpgradeStatus());
		assertEquals("old", read(new File(home, "conf/app.xml")));

		// This entry name climbs out of home into the temporary root, where nothing may be
		// written.
		File zip = zip("../outside.txt", "x");
		tracker = UpgradeUtilStartup.upgrade(new String[] { home.getPath(), zip.getPath() });
		assertEquals(0, tracker.getUpgradeStatus());
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
	}

	@Test
	public void serverPatchIsKeptOnlyWhenItMatchesItsListedSignature() throws Exception {
		File patch = zip("conf/app.xml", "new");
		DkDownloader downloader = new DkDownloader();
		downloader.setDownloadDir(tmp.newFolder("download").getPath());
		// The same stub class serves both as the dataset client and as the property reader.
		downloader.setClientClass(DatasetServer.class.getName());
		downloader.setPropertyReaderClass(DatasetServer.class.getName());

		// The sign is the SHA-512 of the patch bytes, so the download is kept and one file comes
		// back.
		DatasetServer.fileset = fileset(patch, sha512(Files.readAllBytes(patch.toPath())));
		assertEquals(1, downloader.download().length);
		// A sign taken from other bytes makes download return null.
		DatasetServer.fileset = fileset(patch, sha512("other".getBytes(StandardCharsets.UTF_8)));
		assertNull(downloader.download());
	}

	private static String sha512(byte[] data) throws Exception {
		// Lowercase hex of the 64-byte digest, 128 characters long.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(data));
	}

	private static String fileset(File patch, String sign) {
		// One file entry with the patch's name, file URI, actual length and the given sign.
		return "<fileset version=\"1\"><file name=\"" + patch.getName() + "\" url=\"" + patch.toURI() + "\" size=\""
				+ patch.length() + "\" sign=\"" + sign + "\"/></fileset>";
	}

	/** The EFT dataset server and property reader that DkDownloader calls by name. */
	public static class DatasetServer {
		/**
		 * The field is static, so the listing the test sets is seen by any instance DkDownloader
		 * makes from the class name.
		 */
		static String fileset;

		public static String getValue(String key) {
			// Every property key is returned as its own value.
			return key;
		}

		public EFTDatasetStatusResponse getEFTDatasetStatus(EFTDatasetStatusRequest request) {
			EFTDatasetStatusResponse response = new EFTDatasetStatusResponse();
			// Always asks for a terminal software update.
			response.setDoTerminalSoftwareUpdate(true);
			return response;
		}

		public TerminalSoftwareResponse getTerminalSoftware(TerminalSoftwareRequest request) {
			TerminalSoftwareResponse response = new TerminalSoftwareResponse();
			// Hands back whatever listing the test set last.
			response.setFilesetInfo(fileset);
			return response;
		}
	}
}
