/*
 * Mutable settings bean holding two timeouts as text, a country code, and flags for pinpad sound
 * and PIN bypass. Sound defaults to true and bypass to false, and the other fields stay null until
 * set. DeviceWrapperMapper.deviceConfigMapper copies it into an ApplicationSettingsDriver.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.wpkenum.CountryCode;

public class ApplicationSettingsWrapper {

	public String getApplicationTimeOut() {
		return applicationTimeOut;
	}

	public void setApplicationTimeOut(String applicationTimeOut) {
		this.applicationTimeOut = applicationTimeOut;
	}

	public String getPinTimeOut() {
		return pinTimeOut;
	}

	public void setPinTimeOut(String pinTimeOut) {
		this.pinTimeOut = pinTimeOut;
	}

	public CountryCode getCountry() {
		return country;
	}

	public void setCountry(CountryCode country) {
		this.country = country;
	}

	public boolean isPinpadSound() {
		return pinpadSound;
	}

	public void setPinpadSound(boolean pinpadSound) {
		this.pinpadSound = pinpadSound;
	}

	public boolean isPinByPass() {
		return pinByPass;
	}

	public void setPinByPass(boolean pinByPass) {
		this.pinByPass = pinByPass;
	}
	
	/**
	 * Timeouts are kept as String with no parsing or range check here, so any text, including
	 * null, passes through.
	 */
	private String applicationTimeOut 	= null;

	private String pinTimeOut 			= null;

	private CountryCode country 				= null;

	private boolean pinpadSound 		= true;

	private boolean pinByPass 			= false;
}
