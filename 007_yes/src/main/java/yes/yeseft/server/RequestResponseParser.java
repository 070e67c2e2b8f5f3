package yes.yeseft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the EVT messages: lines of key=value ending with 99=0. Several result blocks
 * are joined by "--" lines and end with one 99=0.
 */
public class RequestResponseParser {

	static final int TXN_TYPE = 2;
	/**
	 * The amount in a request, the result code in a response.
	 */
	static final int AMOUNT = 3;
	private static final int END = 99;
	private static final String RESPONSE_SEPARATOR = "--";

	public TransactionRequest parseRequest(String message) throws ParseException {
		return new TransactionRequest(parseFields(message));
	}

	public TransactionResponse parseResponse(String message) throws ParseException {
		return new TransactionResponse(parseFields(message));
	}

	public TransactionResponse[] parseMultipleResponse(String message) throws ParseException {
		List<TransactionResponse> responses = new ArrayList<TransactionResponse>();
		for (String block : splitBlocks(message)) {
			// Skips empty blocks and the lone 99=0 block that a "--" line before the end leaves.
			if (!block.trim().isEmpty() && !block.trim().equals(END + "=0")) {
				responses.add(parseResponse(block));
			}
		}
		// A message with nothing but separators and the end line is an error, never an empty
		// array.
		if (responses.isEmpty()) {
			throw new ParseException("No response in message");
		}
		return responses.toArray(new TransactionResponse[0]);
	}

	/**
	 * The result blocks of a message, split at its "--" lines; the last one holds the 99=0.
	 */
	public static String[] splitBlocks(String message) {
		// (?m) makes ^ and $ match at each line, so only a line that is exactly "--" splits; "--"
		// inside a value does not.
		return message.split("(?m)^" + RESPONSE_SEPARATOR + "$");
	}

	public String prepareRequest(TransactionRequest request) {
		// format ends every field with a newline, so 99=0 gets its own line, with no newline after
		// it.
		return format(request.fields) + END + "=0";
	}

	public String prepareResponse(TransactionResponse response) {
		return prepareResponse(new TransactionResponse[] { response });
	}

	public String prepareResponse(TransactionResponse[] responses) {
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < responses.length; i++) {
			if (i > 0) {
				// The separator goes between blocks only. Two responses give: fields, "--",
				// fields, 99=0.
				message.append(RESPONSE_SEPARATOR).append('\n');
			}
			message.append(format(responses[i].fields));
		}
		return message.append(END).append("=0").toString();
	}

	private static String format(Map<Integer, String> fields) {
		StringBuilder lines = new StringBuilder();
		for (Map.Entry<Integer, String> field : fields.entrySet()) {
			lines.append(field.getKey()).append('=').append(field.getValue()).append('\n');
		}
		return lines.toString();
	}

	/**
	 * A line that does not start with a numeric key continues the value before it, as a
	 * multi-line invoice does. Reading stops at key 99.
	 */
	private static Map<Integer, String> parseFields(String message) throws ParseException {
		Map<Integer, String> fields = new LinkedHashMap<Integer, String>();
		// Splits only before a line that starts with one to three digits and "=". So
		// "5=one\ntwo\n6=x" gives 5 as "one\ntwo", newline kept, and 6 as "x".
		for (String line : message.trim().split("\\r?\\n(?=\\s*\\d{1,3}=)")) {
			String[] keyValue = line.split("=", 2);
			// Only the first line can fail here, since every later line was split off at a key.
			if (keyValue.length != 2 || !keyValue[0].trim().matches("\\d{1,3}")) {
				throw new ParseException("Not a key=value line: " + line);
			}
			int key = Integer.parseInt(keyValue[0].trim());
			// Any value under key 99 ends reading, and lines after it are ignored.
			if (key == END) {
				break;
			}
			// A repeated key keeps its last value, at the place of its first.
			fields.put(key, keyValue[1].trim());
		}
		// String.valueOf(null) is "null", so a missing type fails the digit check too.
		if (!String.valueOf(fields.get(TXN_TYPE)).matches("\\d+")) {
			throw new ParseException("No transaction type in message");
		}
		return fields;
	}

	/**
	 * An absent or non-numeric field reads as 0.
	 */
	static int intField(Map<Integer, String> fields, int key) {
		try {
			// Integer.parseInt(null) throws NumberFormatException, so an absent key gives 0. So
			// does a value beyond the int range.
			return Integer.parseInt(fields.get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
