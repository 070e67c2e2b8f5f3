/*
 * Plain data holder for one queued request; StorageHandler creates these, copies them field by
 * field, and matches them on reference, target reference or instance ID.
 */
package yes.yeseft.server.evtinterface.objects;

/**
 * One queued POS request in conf/EVTInterfaceTransaction.xml, with its status and the results the
 * instance sent for it. The amount is in minor units; time stamps use
 * EVTInterfaceConstants.TRANS_DATE_PATTERN.
 */
public class EVTInterfaceTransaction {

	/**
	 * Set to STATUS_PENDING when queued; entries in STATUS_AUTH_IN_PROGRESS survive
	 * StorageHandler's age-based purge.
	 */
	private String status;
	private String inMessage;
	private String outMessage;
	private String messageId;
	private String transReference;
	private long transAmount;
	/**
	 * Written when the entry is queued and parsed by the purge; a null or unparsable value keeps
	 * the entry through every purge.
	 */
	private String dateTimeStamp;
	private String fetchTimeStamp;
	/**
	 * The key removeTransaction uses; lookups compare it case-insensitively.
	 */
	private String targetReference;
	private String instanceId;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getInMessage() {
		return inMessage;
	}

	public void setInMessage(String inMessage) {
		this.inMessage = inMessage;
	}

	public String getOutMessage() {
		return outMessage;
	}

	public void setOutMessage(String outMessage) {
		this.outMessage = outMessage;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getTransReference() {
		return transReference;
	}

	public void setTransReference(String transReference) {
		this.transReference = transReference;
	}

	public long getTransAmount() {
		return transAmount;
	}

	public void setTransAmount(long transAmount) {
		this.transAmount = transAmount;
	}

	public String getDateTimeStamp() {
		return dateTimeStamp;
	}

	public void setDateTimeStamp(String dateTimeStamp) {
		this.dateTimeStamp = dateTimeStamp;
	}

	public String getFetchTimeStamp() {
		return fetchTimeStamp;
	}

	public void setFetchTimeStamp(String fetchTimeStamp) {
		this.fetchTimeStamp = fetchTimeStamp;
	}

	public String getTargetReference() {
		return targetReference;
	}

	public void setTargetReference(String targetReference) {
		this.targetReference = targetReference;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
}
