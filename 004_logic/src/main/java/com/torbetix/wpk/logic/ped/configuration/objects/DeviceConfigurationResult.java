package com.torbetix.wpk.logic.ped.configuration.objects;

/**
 * @brief This class holds the outcome of configureDevice
 */
public class DeviceConfigurationResult {

	/**
	 * Defaults to false, so a result that is never set reads as not configured.
	 */
	private boolean result;

	/**
	 * @brief This method is used to get the result
	 * @return true when the device was configured
	 */
	public boolean isResult() {
		return result;
	}

	/**
	 * @brief This method is used to set the result
	 * @param result
	 */
	public void setResult(boolean result) {
		this.result = result;
	}
}
