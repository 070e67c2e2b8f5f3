package yes.yeseft.firmwareupgrade;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Firmware upgrade of the PED; its logs write an exception with its stack trace.
 */
public class FirmwareUpgradeVx7816 {

	public static String getStackTrace(Exception exception) {
		StringWriter trace = new StringWriter();
		// The trace, with its causes, goes into the string instead of to standard error.
		exception.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}
}
