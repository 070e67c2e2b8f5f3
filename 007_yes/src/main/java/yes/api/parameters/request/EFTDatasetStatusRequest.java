package yes.api.parameters.request;

import lombok.Getter;
import lombok.Setter;
import yes.api.parameters.APIRequestParameter;

/**
 * Asks the EFT dataset server for the terminal's dataset status, among it whether a software
 * update is due.
 */
@Getter
@Setter
public class EFTDatasetStatusRequest extends APIRequestParameter {

	private String merchantId;
	private String terminalId;
	/**
	 * Text here, while TerminalSoftwareRequest holds the version as an int.
	 */
	private String softwareVersion;
}
