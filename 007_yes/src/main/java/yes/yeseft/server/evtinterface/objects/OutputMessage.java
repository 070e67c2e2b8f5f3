/*
 * Plain holder for the fields of one reply; nothing here checks which fields a given reply type
 * needs.
 */
package yes.yeseft.server.evtinterface.objects;

/**
 * A reply to the POS; InterfaceUtils.prepareOutputMessage writes the fields that are set.
 */
public class OutputMessage {

	private String txnReference;
	/**
	 * Integer rather than int, so null can mark the type as not set. The setter takes an int, so
	 * once set the type cannot be cleared back to null.
	 */
	private Integer transactionType;
	/**
	 * Follows the same null-means-unset rule as the transaction type.
	 */
	private Integer transactionResult;
	private String targetRef;
	private String instanceId;
	private String payAtCounterinstanceId;
	private String cacheResponse;
	private String waiterId;
	private String updateSaleReq;

	public String getTxnReference() {
		return txnReference;
	}

	public void setTxnReference(String txnReference) {
		this.txnReference = txnReference;
	}

	public Integer getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public Integer getTransactionResult() {
		return transactionResult;
	}

	public void setTransactionResult(int transactionResult) {
		this.transactionResult = transactionResult;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getPayAtCounterinstanceId() {
		return payAtCounterinstanceId;
	}

	public void setPayAtCounterinstanceId(String payAtCounterinstanceId) {
		this.payAtCounterinstanceId = payAtCounterinstanceId;
	}

	public String getCacheResponse() {
		return cacheResponse;
	}

	public void setCacheResponse(String cacheResponse) {
		this.cacheResponse = cacheResponse;
	}

	public String getWaiterId() {
		return waiterId;
	}

	public void setWaiterId(String waiterId) {
		this.waiterId = waiterId;
	}

	public String getUpdateSaleReq() {
		return updateSaleReq;
	}

	public void setUpdateSaleReq(String updateSaleReq) {
		this.updateSaleReq = updateSaleReq;
	}
}
