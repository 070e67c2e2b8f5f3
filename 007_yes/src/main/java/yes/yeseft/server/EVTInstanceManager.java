package yes.yeseft.server;

import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import yes.yeseft.server.objects.EVTInstanceStatus;
import yes.yeseft.server.objects.EVTInstanceStatusList;
import yes.yeseft.util.CommonUtil;

/**
 * Keeps the status of the server's EVT instances in the home folder's conf/EVTInstanceStatus.xml,
 * which ServerMonitor reads. The file is written again on every change, starting from an empty
 * list when the server starts.
 */
public class EVTInstanceManager {

	public static final int NOT_STARTED = 0;
	public static final int ONLINE = 1;
	public static final int OFFLINE = 2;
	public static final int DOING_TRANSACTION = 3;

	/**
	 * The logger is named after the home folder path.
	 */
	private static Logger logger = Logger.getLogger(CommonUtil.getYesPayhome());

	/**
	 * One manager per home folder. Only getInstance touches the map, under the class lock.
	 */
	private static final Map<String, EVTInstanceManager> managers = new HashMap<String, EVTInstanceManager>();

	private final String fileName;
	private final EVTInstanceStatusList statusList = new EVTInstanceStatusList();

	private EVTInstanceManager(String home) {
		fileName = home + "/conf/EVTInstanceStatus.xml";
	}

	/**
	 * The one manager of the given home folder.
	 */
	public static synchronized EVTInstanceManager getInstance(String home) {
		// Under the lock, two threads asking for the same folder get the same manager.
		return managers.computeIfAbsent(home, EVTInstanceManager::new);
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets the status of an instance, adding the instance when it is new, and saves the file.
	 */
	public synchronized void setStatus(int instanceId, int status) {
		EVTInstanceStatus instanceStatus = null;
		// Stops at the first match. Ids stay unique because an instance is added only when none is
		// found.
		for (int i = 0; i < statusList.getEVTInstanceStatusCount() && instanceStatus == null; i++) {
			if (statusList.getEVTInstanceStatus(i).getInstanceId() == instanceId) {
				instanceStatus = statusList.getEVTInstanceStatus(i);
			}
		}
		if (instanceStatus == null) {
			instanceStatus = new EVTInstanceStatus();
			instanceStatus.setInstanceId(instanceId);
			statusList.addEVTInstanceStatus(instanceStatus);
		}
		instanceStatus.setStatus(status);
		// The whole list is written again each time, replacing the file. If the write fails, the
		// change stays in memory, and the next successful write brings the file up to date.
		try (FileWriter writer = new FileWriter(fileName)) {
			statusList.marshal(writer);
		} catch (Exception e) {
			logger.error("Unable to save the instance status to " + fileName, e);
		}
	}
}
