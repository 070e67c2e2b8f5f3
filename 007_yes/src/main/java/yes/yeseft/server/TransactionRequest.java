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
	private static final int CASH_AMOUNT = 4;

	/**
	 * The constructor keeps the map it is given, not a copy. setAmount and setStatus change what
	 * prepareRequest writes.
	 */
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
		return amountField(RequestResponseParser.AMOUNT);
	}

	/**
	 * The cashback that the POS gives in its answer to the cashback question (type 64), in minor
	 * units.
	 */
	public int getCashAmount() {
		return amountField(CASH_AMOUNT);
	}

	/**
	 * The POS's answer to the signature question (type 66): 0 accepted.
	 */
	public int getSignatureResult() {
		// Key 3 is read as a plain integer here. An absent or non-numeric value gives 0.
		return RequestResponseParser.intField(fields, RequestResponseParser.AMOUNT);
	}

	/**
	 * A request that comes straight from the POS, as a pay-at-counter one does, has its amounts
	 * with a decimal point ("10.00"); one from the EVT queue has them in minor units.
	 */
	private int amountField(int key) {
		String value = fields.get(key);
		// "10.00" gives 1000 and "0.1" gives 10. A value without a point is taken as minor units
		// already.
		if (value != null && value.contains(".")) {
			try {
				// Rounding, not truncation: 19.99 * 100 is 1998.9999999999998 as a double and must
				// give 1999.
				return (int) Math.round(Double.parseDouble(value) * 100);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		// An absent or non-numeric value gives 0.
		return RequestResponseParser.intField(fields, key);
	}

	public String getTargetReference() {
		return fields.get(TransactionResponse.TARGET_REFERENCE);
	}

	public String getInstanceID() {
		return fields.get(TransactionResponse.INSTANCE_ID);
	}

	public String getPayAtCounterInstanceID() {
		return fields.get(TransactionResponse.PAY_AT_COUNTER_INSTANCE_ID);
	}

	/**
	 * The POS's flag of what may be added to the payment (key 114), "C" for cashback.
	 */
	public String getGcdValue() {
		return fields.get(GCD_FLAG);
	}

	public void setAmount(int amount) {
		// Written in minor units with no point, so getAmount reads it back unchanged.
		fields.put(RequestResponseParser.AMOUNT, String.valueOf(amount));
	}

	public void setStatus(String status) {
		fields.put(STATUS, status);
	}
}
