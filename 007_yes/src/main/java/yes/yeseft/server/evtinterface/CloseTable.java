package yes.yeseft.server.evtinterface;

/**
 * A table seen closed by an instance, kept until the POS has polled for it.
 */
public class CloseTable {

	/**
	 * Both fields are null until set.
	 */
	private String tableStatus;
	private String timeStamp;

	public String getTableStatus() {
		return tableStatus;
	}

	public void setTableStatus(String tableStatus) {
		this.tableStatus = tableStatus;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
}
