/*
 * Mutable holder for device details: firmware version, serial number, a device type string, a ptid
 * string and a boolean flag. Each is read and written through a plain getter and setter that does
 * no checking.
 */
package com.torbetix.wpk.logic.helpercmd.objects;

public class DeviceInfo {
    /**
     * The first four fields are package-private, so other classes in this package can set them
     * directly without the setters; only deviceType is private.
     */
    String firmwareVersion;
    String serialNumber;
    String verifonePtid;
    boolean isSredEnable;
    private String deviceType;

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setSerialNumber(String serialNumber){
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber(){
        return serialNumber;
    }

    public boolean isSredEnable() {
        return isSredEnable;
    }

    public void setSredEnable(boolean sredEnable) {
        isSredEnable = sredEnable;
    }

    public String getVerifonePtid() {
        return verifonePtid;
    }

    public void setVerifonePtid(String verifonePtid) {
        this.verifonePtid = verifonePtid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
