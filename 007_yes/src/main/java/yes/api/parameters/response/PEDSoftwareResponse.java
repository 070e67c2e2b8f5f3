package yes.api.parameters.response;

import lombok.Getter;
import lombok.Setter;
import yes.api.parameters.APIResponseParameter;

/**
 * The PED firmware: a DeviceSWFileset XML document.
 */
@Getter
@Setter
public class PEDSoftwareResponse extends APIResponseParameter {

	/**
	 * XML text; parse it with DeviceSWFileset.unmarshal.
	 */
	private String responseData;
}
