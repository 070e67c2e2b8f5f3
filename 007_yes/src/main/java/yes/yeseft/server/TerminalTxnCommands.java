package yes.yeseft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data of the transaction that runs on an instance, by EMV tag ("5A" the card number, "9F39"
 * the POS entry mode, "9F02" the amount), for the steps that follow the card read.
 */
public class TerminalTxnCommands {

	/**
	 * A ConcurrentHashMap takes no null keys or values, so a tag cannot be stored as null.
	 */
	private final Map<String, String> populateDataTable = new ConcurrentHashMap<String, String>();

	public Map<String, String> getPopulateDataTable() {
		return populateDataTable;
	}
}
