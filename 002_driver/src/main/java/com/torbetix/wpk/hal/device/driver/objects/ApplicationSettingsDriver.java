package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.wpkenum.CountryCode;

/**
 * This represents some predefined application settings into the system.
 */
public class ApplicationSettingsDriver {

    /**
     * @return the applicationTimeOut
     */
    public String getApplicationTimeOut() {
        return applicationTimeOut;
    }

    /**
     * @param applicationTimeOut
     *            the applicationTimeOut to set
     */
    public void setApplicationTimeOut(String applicationTimeOut) {
        this.applicationTimeOut = applicationTimeOut;
    }

    /**
     * @return the pinTimeOut
     */
    public String getPinTimeOut() {
        return pinTimeOut;
    }

    /**
     * @param pinTimeOut
     *            the pinTimeOut to set
     */
    public void setPinTimeOut(String pinTimeOut) {
        this.pinTimeOut = pinTimeOut;
    }

    /**
     * @return the country
     */
    public CountryCode getCountry() {
        return country;
    }

    /**
     * @param country
     *            the country to set
     */
    public void setCountry(CountryCode country) {
        this.country = country;
    }

    /**
     * @return the pinpadSound
     */
    public boolean isPinpadSound() {
        return pinpadSound;
    }

    /**
     * @param pinpadSound
     *            the pinpadSound to set
     */
    public void setPinpadSound(boolean pinpadSound) {
        this.pinpadSound = pinpadSound;
    }

    /**
     * @return the pinByPass
     */
    public boolean isPinByPass() {
        return pinByPass;
    }

    /**
     * @param pinByPass
     *            the pinByPass to set
     */
    public void setPinByPass(boolean pinByPass) {
        this.pinByPass = pinByPass;
    }

    private String applicationTimeOut = null;
    private String pinTimeOut = null;
    private CountryCode country = null;
    /**
     * Sound defaults to on and PIN bypass to off until a setter changes them.
     */
    private boolean pinpadSound = true;
    private boolean pinByPass = false;
}
