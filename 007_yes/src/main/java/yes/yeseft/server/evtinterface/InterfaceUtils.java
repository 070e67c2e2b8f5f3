package yes.yeseft.server.evtinterface;

import yes.yeseft.server.evtinterface.objects.InputMessage;
import yes.yeseft.server.evtinterface.objects.OutputMessage;

/**
 * Reads the POS's requests and writes the replies, as key=value lines ending with 99=0. The POS
 * sends amounts in major units ("12.50"); they are kept in minor units.
 */
public class InterfaceUtils {

	private static final String FILTER_TABLES = "76";
	private static final String UPDATE_SALE = "113";
	private static final String WAITER_ID = "116";

	/**
	 * Returns 0 when the request is read, -1 when its type or an amount is not a number. With
	 * ignoreCashbackAmount, a cashback amount that is not a number is left at 0.
	 */
	public int parseInput(String input, InputMessage message, boolean ignoreCashbackAmount) {
		try {
			// Same line rule as RequestResponseParser: a line not starting with digits and "="
			// continues the value before it.
			for (String line : input.split("\\r?\\n(?=\\s*\\d{1,3}=)")) {
				String[] keyValue = line.split("=", 2);
				if (keyValue.length != 2) {
					continue;
				}
				String value = keyValue[1].trim();
				switch (keyValue[0].trim()) {
				case "1":
					message.setTxnReference(value);
					break;
				case "2":
					message.setTxnType(Integer.parseInt(value));
					break;
				case "3":
					// "12.50" gives 1250. A value that is not a number throws, and the method
					// returns -1.
					message.setTxnAmount(toMinorUnits(value));
					break;
				case "4":
					try {
						message.setCashAmount(toMinorUnits(value));
					} catch (NumberFormatException e) {
						// The cash amount is then left unset, and reading goes on.
						if (!ignoreCashbackAmount) {
							throw e;
						}
					}
					break;
				case "19":
					// Key 19 sets the wallet flag whatever its value is.
					message.setWallet(true);
					break;
				case FILTER_TABLES:
					// Drops the first and last character: "(12)" gives "12". A value shorter than
					// two characters throws and gives -1.
					message.setFilterTableNumber(value.substring(1, value.length() - 1));
					break;
				case "97":
					message.setTargetRef(value);
					break;
				case "101":
					message.setInstanceID(value);
					break;
				case "103":
					message.setTransactionPurpose(value);
					break;
				case "107":
					message.setPayAtCounterinstanceID(value);
					break;
				case UPDATE_SALE:
					// Only "U" marks an update of the sale.
					message.setUpadateSaleTxn("U".equals(value));
					break;
				case WAITER_ID:
					message.setWaiterIdValidationResponse(value);
					break;
				}
			}
		} catch (RuntimeException e) {
			return -1;
		}
		return message.getTxnType() < 0 ? -1 : 0;
	}

	private static long toMinorUnits(String amount) {
		// Rounding keeps "19.99" at 1999, not 1998.
		return Math.round(Double.parseDouble(amount) * 100);
	}

	public String prepareOutputMessage(OutputMessage output) {
		StringBuilder message = new StringBuilder();
		append(message, "1", output.getTxnReference());
		append(message, "2", output.getTransactionType());
		append(message, "3", output.getTransactionResult());
		append(message, FILTER_TABLES, output.getCacheResponse());
		append(message, "97", output.getTargetRef());
		append(message, "101", output.getInstanceId());
		append(message, "107", output.getPayAtCounterinstanceId());
		append(message, UPDATE_SALE, output.getUpdateSaleReq());
		append(message, WAITER_ID, output.getWaiterId());
		return message.append(EVTInterfaceConstants.ERROR_MESSAGE).append('\n').toString();
	}

	private static void append(StringBuilder message, String key, Object value) {
		// A null field is left out, never written as "null".
		if (value != null) {
			message.append(key).append('=').append(value).append('\n');
		}
	}

	/**
	 * The reply to an instance's table queries (901, 902), carrying their data in key 76.
	 */
	public String prepareEVTOutputMessage(String data) {
		return "2=" + EVTInterfaceConstants.EVT_RESPONSE_FOR_ALL_TRANS + "\n" + FILTER_TABLES + "=" + data + "\n"
				+ EVTInterfaceConstants.ERROR_MESSAGE;
	}
}
