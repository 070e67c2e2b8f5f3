/*
 * Carries the server's flag saying whether a terminal software update is due.
 */
package yes.api.parameters.response;

import yes.api.parameters.APIResponseParameter;

/**
 * The terminal's dataset status.
 */
public class EFTDatasetStatusResponse extends APIResponseParameter {

	/**
	 * Defaults to false, so no update is signalled until it is set.
	 */
	private boolean doTerminalSoftwareUpdate;

	public boolean getDoTerminalSoftwareUpdate() {
		return doTerminalSoftwareUpdate;
	}

	public void setDoTerminalSoftwareUpdate(boolean doTerminalSoftwareUpdate) {
		this.doTerminalSoftwareUpdate = doTerminalSoftwareUpdate;
	}
}
