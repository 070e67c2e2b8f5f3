package yes.yeseft.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

/**
 * Locates the installation's home folder and opens files in it. The home folder is named by the
 * YESEFT_HOME environment variable, or by a Java system property of the same name, which wins.
 */
public class CommonUtil {

	public static final String HOME_VARIABLE = "YESEFT_HOME";

	/**
	 * The home folder as configured, or null when neither the property nor the variable is set.
	 */
	public static String getYESEFTHomeFromEnv() {
		return System.getProperty(HOME_VARIABLE, System.getenv(HOME_VARIABLE));
	}

	/**
	 * The home folder, or the working directory "." when none is configured.
	 */
	public static String getYesPayhome() {
		String home = getYESEFTHomeFromEnv();
		return home != null ? home : ".";
	}

	public static File getFile(String path) {
		return new File(path);
	}

	public static FileReader getFileReader(String path) throws FileNotFoundException {
		return new FileReader(getFile(path));
	}

	public static String getOsName() {
		return System.getProperty("os.name");
	}
}
