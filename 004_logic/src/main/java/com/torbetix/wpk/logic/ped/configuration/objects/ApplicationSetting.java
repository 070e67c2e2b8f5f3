package com.torbetix.wpk.logic.ped.configuration.objects;

import com.torbetix.wpk.common.wpkenum.CountryCode;

import java.util.ResourceBundle;

/**
 * Class represents all settings which under Device & Api control.
 */
public class ApplicationSetting {
	/**
	 * Held as a String, not a number. deviceConfigMapper passes it to ApplicationSettingsWrapper
	 * unparsed, so no range or format is checked on this path.
	 */
	private String applicationTimeOut = null;
	
	
	private String pinTimeOut = null;
	private CountryCode country = null;
	/**
	 * Sound starts enabled and PIN bypass starts disabled, so a new instance reports sound on
	 * until setPinpadSound(false) is called.
	 */
	private boolean pinpadSound = true;
	private boolean pinByPass = false;
	
	/**
	 * The bundle is only stored and returned here. Nothing in this class reads from it.
	 */
	private ResourceBundle bundle = null;

	/**
	 * Gets applicationTimeOut.
	 *
	 * @return the application time out.
	 */
	public String getApplicationTimeOut() {
		return applicationTimeOut;
	}

	/**
	 * Sets application time out.
	 *
	 * @param applicationTimeOut the application time out in seconds.
	 */
	public void setApplicationTimeOut(String applicationTimeOut) {
		this.applicationTimeOut = applicationTimeOut;
	}

	/**
	 * Is pin pad sound enabled or not.
	 *
	 * @return the true/false.
	 */
	public boolean isPinpadSound() {
		return pinpadSound;
	}

	/**
	 * Sets pinpad Sound for enable/disable.
	 *
	 * @param pinpadSound is enabled or disabled.
	 */
	public void setPinpadSound(boolean pinpadSound) {
		this.pinpadSound = pinpadSound;
	}

	/**
	 * Gets pin timeout.
	 *
	 * @return the pin time out in seconds.
	 */
	public String getPinTimeOut() {
		return pinTimeOut;
	}

	/**
	 * Sets the pin time out.
	 *
	 * @param pinTimeOut the pin time out in seconds.
	 */
	public void setPinTimeOut(String pinTimeOut) {
		this.pinTimeOut = pinTimeOut;
	}

	/**
	 * Gets country code.
	 *
	 * @return the country code.
	 */
	public CountryCode getCountry() {
		return country;
	}

	/**
	 * Sets country code.
	 *
	 * @param country the country code.
	 */
	public void setCountry(CountryCode country) {
		this.country = country;
	}
	
	/**
	 * Gets resources bundle.
	 *
	 * @return the bundle .
	 * 
	 * 
	 */
	public ResourceBundle getBundle() {
		return bundle;
	}

	/**
	 * Sets bundle.
	 *
	 * @param bundle the resource bundle.
	 */
	public void setBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}
	/**
	 * Stored here but not copied by LogicMapper.deviceConfigMapper, so the value does not reach
	 * ApplicationSettingsWrapper on that path.
	 */
	public boolean isPinByPass() {
		return pinByPass;
	}

	public void setPinByPass(boolean pinByPass) {
		this.pinByPass = pinByPass;
	}

}
