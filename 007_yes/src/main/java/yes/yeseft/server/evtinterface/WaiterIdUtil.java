package yes.yeseft.server.evtinterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Waiter IDs that instances asked to validate, and the POS's answers to them. An ID waits with an
 * empty answer until the POS, polled with type 42, answers.
 */
public class WaiterIdUtil {

	private static final String NO_RESPONSE = "";

	private static final Map<String, String> responses = new ConcurrentHashMap<String, String>();

	public static void addResponse(String waiterId, String response) {
		responses.put(waiterId, response);
	}

	/**
	 * The POS's answer, handed out once; null while there is none, and the ID is then queued for
	 * the POS.
	 */
	public static String getResponse(String waiterId) {
		// An ID with no entry is added as waiting, so the next type 42 poll asks the POS about it.
		// An answer equal to NO_RESPONSE counts as none.
		String response = responses.getOrDefault(waiterId, NO_RESPONSE);
		if (NO_RESPONSE.equals(response)) {
			responses.put(waiterId, NO_RESPONSE);
			return null;
		}
		// The answer is handed out only once; asking again for the same ID queues it anew.
		responses.remove(waiterId);
		return response;
	}

	/**
	 * The IDs still waiting for an answer, comma-separated, or null when there are none.
	 */
	public static String getAllWaiterId() {
		List<String> waiting = new ArrayList<String>();
		for (Map.Entry<String, String> entry : responses.entrySet()) {
			// IDs that already have an answer are left out until getResponse hands it out.
			if (NO_RESPONSE.equals(entry.getValue())) {
				waiting.add(entry.getKey());
			}
		}
		return waiting.isEmpty() ? null : String.join(",", waiting);
	}
}
