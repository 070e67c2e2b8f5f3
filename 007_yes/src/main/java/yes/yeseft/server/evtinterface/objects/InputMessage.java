/*
 * Holds the parsed fields of one POS request. StorageHandler.addTransaction copies its reference,
 * amount, target reference and instance ID into a new queue record, and the two is...Txn methods
 * classify the request by which ID is present.
 */
package yes.yeseft.server.evtinterface.objects;

/**
 * A POS request read from an input file. Amounts are in minor units.
 */
public class InputMessage {

	/**
	 * Stays -1 until setTxnType runs, which keeps an unset type apart from type 0.
	 */
	private int txnType = -1;
	private long txnAmount;
	/**
	 * Kept apart from txnAmount and not copied into the queue record by StorageHandler.
	 */
	private long cashAmount;
	private String txnReference;
	/**
	 * Becomes the queued record's target reference, the key used to find and remove the record by
	 * table.
	 */
	private String targetRef;
	private String instanceID;
	private String payAtCounterinstanceID;
	/**
	 * Kept as one string; splitting it into table numbers is left to the caller.
	 */
	private String filterTableNumber;
	private String transactionPurpose;
	private String waiterIdValidationResponse;
	private boolean upadateSaleTxn;
	private boolean wallet;

	public int getTxnType() {
		return txnType;
	}

	public void setTxnType(int txnType) {
		this.txnType = txnType;
	}

	public long getTxnAmount() {
		return txnAmount;
	}

	public void setTxnAmount(long txnAmount) {
		this.txnAmount = txnAmount;
	}

	public long getCashAmount() {
		return cashAmount;
	}

	public void setCashAmount(long cashAmount) {
		this.cashAmount = cashAmount;
	}

	public String getTxnReference() {
		return txnReference;
	}

	public void setTxnReference(String txnReference) {
		this.txnReference = txnReference;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	/**
	 * "INST" and the instance number, for a transaction with no table.
	 */
	public String getInstanceID() {
		return instanceID;
	}

	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
	}

	public String getPayAtCounterinstanceID() {
		return payAtCounterinstanceID;
	}

	public void setPayAtCounterinstanceID(String payAtCounterinstanceID) {
		this.payAtCounterinstanceID = payAtCounterinstanceID;
	}

	/**
	 * The tables to report on, comma-separated, without the brackets of the request.
	 */
	public String getFilterTableNumber() {
		return filterTableNumber;
	}

	public void setFilterTableNumber(String filterTableNumber) {
		this.filterTableNumber = filterTableNumber;
	}

	public String getTransactionPurpose() {
		return transactionPurpose;
	}

	public void setTransactionPurpose(String transactionPurpose) {
		this.transactionPurpose = transactionPurpose;
	}

	public String getWaiterIdValidationResponse() {
		return waiterIdValidationResponse;
	}

	public void setWaiterIdValidationResponse(String waiterIdValidationResponse) {
		this.waiterIdValidationResponse = waiterIdValidationResponse;
	}

	/**
	 * Derived only from instanceID being non-null, with no flag of its own; an empty string still
	 * counts.
	 */
	public boolean isNotableTxn() {
		return instanceID != null;
	}

	/**
	 * Likewise true for any non-null pay-at-counter ID, even an empty one.
	 */
	public boolean isPayAtCounterTxn() {
		return payAtCounterinstanceID != null;
	}

	public boolean isUpadateSaleTxn() {
		return upadateSaleTxn;
	}

	public void setUpadateSaleTxn(boolean upadateSaleTxn) {
		this.upadateSaleTxn = upadateSaleTxn;
	}

	public boolean isWallet() {
		return wallet;
	}

	public void setWallet(boolean wallet) {
		this.wallet = wallet;
	}
}
