package yes.api.parameters.response;

import lombok.Getter;
import lombok.Setter;
import yes.api.parameters.APIResponseParameter;

/**
 * The terminal's software patch: a Fileset XML document.
 */
@Getter
@Setter
public class TerminalSoftwareResponse extends APIResponseParameter {

	/**
	 * XML text; parse it with Fileset.unmarshal.
	 */
	private String filesetInfo;
}
