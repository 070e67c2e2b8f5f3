package yes.api.parameters.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import yes.api.parameters.APIRequestParameter;

/**
 * Asks the EFT dataset server for PED firmware; the request is an XML document.
 */
@Getter
@AllArgsConstructor
public class PEDSoftwareRequest extends APIRequestParameter {

	/**
	 * Set only through the constructor; there is no setter.
	 */
	private String requestData;
}
