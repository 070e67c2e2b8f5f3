package yes.api.parameters.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import yes.api.parameters.APIRequestParameter;

/**
 * Asks the EFT dataset server for the software patch of a terminal at the given version.
 */
@Getter
@AllArgsConstructor
public class TerminalSoftwareRequest extends APIRequestParameter {

	private String merchantId;
	private String terminalId;
	/**
	 * An int here, unlike the text version of the status request.
	 */
	private int softwareVersion;
}
