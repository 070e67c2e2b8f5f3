package yes.yeseft.server;

import java.util.Map;

/**
 * A queued POS request as the EVT interface hands it to an instance: the POS's own key=value
 * fields, with the amount (key 3, minor units) replaced by what is still to pay.
 */
public class TransactionRequest {

	/**
	 * Key of the queued transaction's status, sent when the table is already partly paid.
	 */
	public static final int STATUS = 110;
	private static final int GCD_FLAG = 114;

	final Map<Integer, String> fields;

	TransactionRequest(Map<Integer, String> fields) {
		this.fields = fields;
	}

	public int getTxnType() {
		return RequestResponseParser.intField(fields, RequestResponseParser.TXN_TYPE);
	}

	public String getTxnReference() {
		return fields.get(1);
	}

	/**
	 * The amount to pay, in minor units.
	 */
	public int getAmount() {
		return RequestResponseParser.intField(fields, RequestResponseParser.AMOUNT);
	}

	public String getTargetReference() {
		return fields.get(TransactionResponse.TARGET_REFERENCE);
	}

	public String getInstanceID() {
		return fields.get(TransactionResponse.INSTANCE_ID);
	}

	/**
	 * The POS's flag of what may be added to the payment (key 114), "C" for cashback.
	 */
	public String getGcdValue() {
		return fields.get(GCD_FLAG);
	}

	public void setAmount(int amount) {
		fields.put(RequestResponseParser.AMOUNT, String.valueOf(amount));
	}

	public void setStatus(String status) {
		fields.put(STATUS, status);
	}
}
