package yes.yeseft.server.evtinterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message ids of the pay-at-counter requests in progress, by instance. A second request on a
 * busy instance is kept under "107" and the instance number, for its busy reply.
 */
public class PayAtCounterHandler {

	/**
	 * Values are message ids.
	 */
	private final Map<Integer, Object> payAtCounterCache = new ConcurrentHashMap<Integer, Object>();

	public Map<Integer, Object> getPayAtCounterCache() {
		return payAtCounterCache;
	}

	/**
	 * The message id a reply with this result goes to: the duplicate's for a busy reply.
	 */
	public Object getKey(int instance, String result) {
		return payAtCounterCache.get(cacheKey(instance, result));
	}

	public boolean clearCache(int instance, String result) {
		// True only when there was an entry to remove.
		return payAtCounterCache.remove(cacheKey(instance, result)) != null;
	}

	private int cacheKey(int instance, String result) {
		if (EVTInterfaceConstants.BUSY_RESPONSE.equals(result)) {
			// The duplicate key and the instance number are joined as text: "107" and instance 3
			// give 1073.
			return Integer.parseInt(EVTInterfaceConstants.EVT_PAY_AT_COUNTER_DUPLICATE_KEY + instance);
		}
		return instance;
	}
}
