package jpos;

import java.util.HashMap;
import java.util.Map;

import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.logic.helpercmd.HelperCommands;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayHtmlResult;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMessageParam;

/**
 * The screens of an instance's PED: HTML pages and plain text lines, through the kernel's helper
 * commands.
 */
public class PinPadInterface {

	private final HelperCommands helperCommands;

	public PinPadInterface(HelperCommands helperCommands) {
		this.helperCommands = helperCommands;
	}

	/**
	 * Shows the page with the given values and waits up to timeout ms for the cardholder. The map
	 * holds "response_code" (ResponseCodes) and "button_or_result" (the button pressed, or null)
	 * and the page's returned values.
	 */
	public Map<String, Object> displayHTMLScreen(String htmlFile, Map<String, String> values, long timeout,
			boolean overrideString) {
		DisplayHtmlResult result = helperCommands.displayHtml(htmlFile, values, timeout, overrideString);
		Map<String, Object> screen = new HashMap<String, Object>();
		// Without a response map, the result holds only the two keys below.
		if (result.getResponseMap() != null) {
			screen.putAll(result.getResponseMap());
		}
		// These are put after the page's values, so they replace any page value with the same key.
		screen.put("response_code", result.getResponse());
		screen.put("button_or_result", result.getReturnedResult());
		return screen;
	}

	/**
	 * Shows the lines in the named HTML page, as values displaymsg1, displaymsg2, ...; with no
	 * page, or when the page can't be shown, as plain text.
	 */
	public void displayMessageOnHtml(String[] lines, String htmlFile) {
		if (htmlFile != null && !htmlFile.isEmpty()) {
			Map<String, String> values = new HashMap<String, String>();
			for (int i = 0; i < lines.length; i++) {
				// Numbered from 1, so {"A", "B"} gives displaymsg1 = "A" and displaymsg2 = "B".
				values.put("displaymsg" + (i + 1), lines[i]);
			}
			// Any response other than SUCCESS falls through to plain text.
			if (ResponseCodes.SUCCESS.equals(displayHTMLScreen(htmlFile, values, 0, true).get("response_code"))) {
				return;
			}
		}
		displayMessageOnTerminal(lines, true);
	}

	public void displayMessageOnTerminal(String[] lines, boolean centerLine) {
		// For example, two lines are sent as "A\nB" with a line count of 2.
		helperCommands.displayMessages(new DisplayMessageParam(String.join("\n", lines), lines.length, centerLine));
	}
}
