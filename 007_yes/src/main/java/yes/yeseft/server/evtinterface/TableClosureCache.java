package yes.yeseft.server.evtinterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tables that closed since the POS last polled (type 42). Polling hands them out and forgets them;
 * a new request on a table takes it out again.
 */
public class TableClosureCache {

	public static final SimpleDateFormat sdf = new SimpleDateFormat(EVTInterfaceConstants.TRANS_DATE_PATTERN);

	private static final Map<String, CloseTable> closedTables = new ConcurrentHashMap<String, CloseTable>();

	/**
	 * True when the table was not yet in the cache.
	 */
	public static boolean closeTableStorage(String tableNumber, CloseTable closeTable) {
		// The first CloseTable for a table is kept; a second closure before the next poll is not
		// stored.
		return closedTables.putIfAbsent(tableNumber, closeTable) == null;
	}

	public static CloseTable clearTableClosureCachePolling(String tableNumber, CloseTable closeTable) {
		// This only reads, so the table is still reported by the next poll.
		return closedTables.get(tableNumber);
	}

	/**
	 * All closed tables, comma-separated, or "" when there are none.
	 */
	public static String clearTableClosureCachePollingResponse() {
		return clearTableClosureCachePollingFilterResponse(new ArrayList<String>(closedTables.keySet()));
	}

	/**
	 * The closed tables among those asked for, comma-separated, or "" when none of them is closed.
	 */
	public static String clearTableClosureCachePollingFilterResponse(List<String> tableNumbers) {
		List<String> closed = new ArrayList<String>();
		for (String tableNumber : tableNumbers) {
			// Only the caller whose remove finds the entry reports it, so each closure goes out
			// once even when polls overlap. Trimming lets " 12" match "12".
			if (closedTables.remove(tableNumber.trim()) != null) {
				closed.add(tableNumber.trim());
			}
		}
		// No matches give "", as String.join does for an empty list.
		return String.join(",", closed);
	}

	public static void removeTablefromCloseTableCache(String tableNumber) {
		closedTables.remove(tableNumber);
	}
}
