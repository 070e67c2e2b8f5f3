package yes.yeseft.server.evtinterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per instance, the cashback limit an instance asked the POS about and how often the POS was asked.
 */
public class CashBackUtil {

	/**
	 * Static, so all instances in the JVM share this map, keyed by instance number.
	 */
	private static final Map<Integer, long[]> details = new ConcurrentHashMap<Integer, long[]>();

	public static void addDetail(int cashBackLimit, int instance, int retryCount) {
		// Replaces any earlier entry, so the count starts again from retryCount.
		details.put(instance, new long[] { cashBackLimit, retryCount });
	}

	/**
	 * -1 when no cashback is asked for on the instance.
	 */
	public static long getCashBackLimit(int instance) {
		long[] detail = details.get(instance);
		return detail == null ? -1L : detail[0];
	}

	public static int getRetryCount(int instance) {
		long[] detail = details.get(instance);
		// An instance without an entry has count 0.
		return detail == null ? 0 : (int) detail[1];
	}

	public static void updateRetryCount(int instance) {
		long[] detail = details.get(instance);
		if (detail != null) {
			// The stored array is changed in place. Nothing happens for an instance without an
			// entry.
			detail[1]++;
		}
	}

	public static void removDetail(int instance) {
		details.remove(instance);
	}
}
