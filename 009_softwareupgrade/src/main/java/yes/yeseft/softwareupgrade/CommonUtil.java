package yes.yeseft.softwareupgrade;

import java.io.File;

/**
 * The file and system helpers that the upgrade classes use.
 */
public class CommonUtil {

	public static File getFile(String path) {
		return new File(path);
	}

	public static String getOsName() {
		return System.getProperty("os.name");
	}
}
