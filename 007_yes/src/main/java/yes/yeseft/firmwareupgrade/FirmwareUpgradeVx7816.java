package yes.yeseft.firmwareupgrade;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The PED firmware upgrade's helpers; the logs take an exception's stack trace from here.
 */
public class FirmwareUpgradeVx7816 {

	public static String getStackTrace(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}
}
