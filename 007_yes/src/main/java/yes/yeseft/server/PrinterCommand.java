package yes.yeseft.server;

import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.logic.helpercmd.HelperCommands;
import com.torbetix.wpk.logic.helpercmd.objects.PrintReceiptParam;

/**
 * Prints text on an instance's PED printer.
 */
public class PrinterCommand {

	private final HelperCommands helperCommands;

	public PrinterCommand(HelperCommands helperCommands) {
		this.helperCommands = helperCommands;
	}

	/**
	 * True when the PED printed it.
	 */
	public boolean printData(String data) {
		// Any other result, null included, counts as not printed.
		return ResponseCodes.NO_PRINTING_ERROR.equals(helperCommands.printReceipt(new PrintReceiptParam(data)));
	}
}
