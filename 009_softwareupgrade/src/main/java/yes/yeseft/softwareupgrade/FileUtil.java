package yes.yeseft.softwareupgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies for the upgrade: the target's folders are made as needed.
 */
public class FileUtil {

	public static void copyFile(File from, File to) throws IOException {
		// The stream opened here is also closed here, unlike in the stream variant.
		try (InputStream is = new FileInputStream(from)) {
			copyFile(is, to);
		}
	}

	/**
	 * Copies the stream to its end (for a zip stream: the current entry) and leaves it open.
	 */
	public static void copyFile(InputStream is, File to) throws IOException {
		File parent = to.getParentFile();
		if (parent != null) {
			// A failure of mkdirs is not checked; the FileOutputStream then throws.
			parent.mkdirs();
		}
		try (OutputStream os = new FileOutputStream(to)) {
			byte[] buff = new byte[8192];
			int i;
			// read returns -1 only at the end of the stream, so a zip entry is copied in full.
			while ((i = is.read(buff)) != -1) {
				os.write(buff, 0, i);
			}
		}
	}

	/**
	 * Deletes everything inside the folder and keeps the folder.
	 */
	public static void emptyDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// The folder is emptied first because File.delete fails on a folder that still has
				// content. Failed deletes go unreported.
				emptyDirectory(file);
			}
			file.delete();
		}
	}
}
