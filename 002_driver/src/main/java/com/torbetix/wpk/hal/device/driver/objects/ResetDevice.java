/*
 * Holds four device detail strings (serial number, firmware version, a PTID and the device type)
 * and one SRED flag. All are plain mutable fields with a getter and a setter each, and every
 * string stays null until it is set.
 */
package com.torbetix.wpk.hal.device.driver.objects;

public class ResetDevice {
    private String serialNumber;
    private String firmwareVersion;
    private String verifonePtid;
    /**
     * Defaults to false. The accessors drop the is prefix, so bean tools see the property as
     * sredEnable, not isSredEnable.
     */
    private boolean isSredEnable;
    private String deviceType;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isSredEnable() {
        return isSredEnable;
    }

    public void setSredEnable(boolean isSredEnable) {
        this.isSredEnable = isSredEnable;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getVerifonePtid() {
        return verifonePtid;
    }

    public void setVerifonePtid(String verifonePtid) {
        this.verifonePtid = verifonePtid;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

}
