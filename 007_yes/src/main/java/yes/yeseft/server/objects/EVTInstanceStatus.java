package yes.yeseft.server.objects;

/**
 * The status of one EVT instance in the instance status file: 0 not started, 1 online, 2 offline,
 * 3 in transaction (EVTInstanceManager's constants).
 */
public class EVTInstanceStatus {

	private int instanceId;
	/**
	 * Defaults to 0, not started, until a status is set.
	 */
	private int status;

	public int getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
