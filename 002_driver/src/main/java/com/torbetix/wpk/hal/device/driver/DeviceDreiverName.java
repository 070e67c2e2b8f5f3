package com.torbetix.wpk.hal.device.driver;

/**
 * Names of the supported device drivers; VIPA is the only entry.
 */
public enum DeviceDreiverName {

    //Name of device VIPA
    VIPA;

}
