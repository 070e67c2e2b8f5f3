package yes.yeseft.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One result block that an instance sends back for a transaction: key 3 is the result code and
 * the amounts are in minor units. Keys this class does not know are kept and passed on to the POS.
 */
public class TransactionResponse {

	public static final int TOTAL_AMOUNT = 7;
	public static final int GRATUITY_AMOUNT = 10;
	public static final int DONATION_AMOUNT = 11;
	/**
	 * "1" when more payments on the same table follow, as with a split bill.
	 */
	public static final int CONTINUE_TXN = 14;
	/**
	 * "1" when the transaction was cancelled at the instance.
	 */
	public static final int CANCEL_TXN = 15;
	public static final int TARGET_REFERENCE = 97;
	public static final int INSTANCE_ID = 101;
	public static final int PAY_AT_COUNTER_INSTANCE_ID = 107;
	public static final int WAITER_ID = 116;

	/**
	 * The fields are written in the map's iteration order.
	 */
	final Map<Integer, String> fields;

	TransactionResponse(Map<Integer, String> fields) {
		this.fields = fields;
	}

	/**
	 * The answer to the request with the given result code: the request's reference and type, and
	 * the table or instance it was for.
	 */
	TransactionResponse(TransactionRequest request, int result) {
		// A LinkedHashMap, so the answer goes out as keys 1, 2 and 3, then the copied keys.
		this(new LinkedHashMap<Integer, String>());
		fields.put(1, request.getTxnReference());
		fields.put(RequestResponseParser.TXN_TYPE, String.valueOf(request.getTxnType()));
		setTxnResult(result);
		// Only keys the request has are copied, so an absent one stays absent rather than null.
		for (int key : new int[] { TARGET_REFERENCE, INSTANCE_ID, PAY_AT_COUNTER_INSTANCE_ID }) {
			if (request.fields.get(key) != null) {
				fields.put(key, request.fields.get(key));
			}
		}
	}

	/**
	 * Sets an amount (minor units) or other field of the answer.
	 */
	void setField(int key, String value) {
		fields.put(key, value);
	}

	public int getTxnType() {
		return RequestResponseParser.intField(fields, RequestResponseParser.TXN_TYPE);
	}

	public int getTxnResult() {
		// Key 3 holds the result in a response, not the amount. An absent or non-numeric value
		// gives 0.
		return RequestResponseParser.intField(fields, RequestResponseParser.AMOUNT);
	}

	public void setTxnResult(int result) {
		fields.put(RequestResponseParser.AMOUNT, String.valueOf(result));
	}

	public int getTotalAmount() {
		return RequestResponseParser.intField(fields, TOTAL_AMOUNT);
	}

	public int getGratuityAmount() {
		return RequestResponseParser.intField(fields, GRATUITY_AMOUNT);
	}

	public int getDonationAmt() {
		return RequestResponseParser.intField(fields, DONATION_AMOUNT);
	}

	public String getTargetReference() {
		return fields.get(TARGET_REFERENCE);
	}

	public String getInstanceID() {
		return fields.get(INSTANCE_ID);
	}

	public String getPayAtCounterInstanceId() {
		return fields.get(PAY_AT_COUNTER_INSTANCE_ID);
	}

	public String getWaiterId() {
		return fields.get(WAITER_ID);
	}

	public boolean getContinueTxnFlag() {
		// Only "1" is true. An absent key or any other value is false.
		return "1".equals(fields.get(CONTINUE_TXN));
	}

	public void setContinueTxnFlag(boolean flag) {
		// Writes "0" rather than removing the key, so once set, the flag is always sent.
		fields.put(CONTINUE_TXN, flag ? "1" : "0");
	}

	public boolean isCancelTxnFlag() {
		return "1".equals(fields.get(CANCEL_TXN));
	}

	public void setCancelTxnFlag(boolean flag) {
		fields.put(CANCEL_TXN, flag ? "1" : "0");
	}
}
