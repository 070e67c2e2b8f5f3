package yes.yeseft.server.verifyP2PE;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yes.yeseft.server.EVTInstanceManager;
import yes.yeseft.util.CommonUtil;

/**
 * The running state of each payment instance, by instance id, and the reasons an instance is
 * closed. Each change is written for ServerMonitor: idle is online, running a sale is in
 * transaction, started (PED not ready) and closed are offline.
 */
public class CheckInstanceStatus {

	public static final String INSTANCE_IDLE = "Idle";
	public static final String INSTANCE_RUNNING = "Running";
	public static final String Instance_Close = "Close";
	public static final String Instance_Started = "Started";
	public static final String TERMINAL_NOT_INITIALIZED_AUTOMATICALLY = "Terminal not initialized automatically";
	public static final String UNABLE_TO_LOAD_EFTDatasets_AUTOMATICALLY = "Unable to load EFT datasets automatically";
	public static final String Serial_NumberChange = "PED serial number changed";

	/**
	 * Keyed by instance id. An instance never set has no entry here.
	 */
	public static Map<Integer, String> instanceStatus = new ConcurrentHashMap<Integer, String>();

	/**
	 * The state of an instance that has none yet is Instance_Close.
	 */
	public static String getinstanceStatus(int instanceId) {
		String status = instanceStatus.get(instanceId);
		// An instance with no entry reads as closed here, yet CheckPinpadstatusAtSwapping does not
		// count it.
		return status != null ? status : Instance_Close;
	}

	public static void setinstanceStatus(int instanceId, String status) {
		instanceStatus.put(instanceId, status);
		// Running maps to DOING_TRANSACTION and Idle to ONLINE. Every other value, the reasons
		// included, maps to OFFLINE.
		EVTInstanceManager.getInstance(CommonUtil.getYesPayhome()).setStatus(instanceId,
				INSTANCE_RUNNING.equals(status) ? EVTInstanceManager.DOING_TRANSACTION
						: INSTANCE_IDLE.equals(status) ? EVTInstanceManager.ONLINE : EVTInstanceManager.OFFLINE);
	}

	/**
	 * True when each of the server's count running instances is closed, as after their PEDs were
	 * swapped; a server that closed its instances itself has none left to count.
	 */
	public static boolean CheckPinpadstatusAtSwapping(int count) {
		// A count of 0 or less is always false. Otherwise it counts entries equal to
		// Instance_Close: with count 2 and three closed, the result is true.
		return count > 0 && instanceStatus.values().stream().filter(Instance_Close::equals).count() >= count;
	}

	/**
	 * True when no stored offline transaction of the count instances waits to be uploaded; the
	 * instances here store none.
	 */
	public static boolean handlingOfflineStoredTransaction(int count) {
		return true;
	}
}
