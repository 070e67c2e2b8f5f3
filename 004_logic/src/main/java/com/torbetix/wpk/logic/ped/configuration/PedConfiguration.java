package com.torbetix.wpk.logic.ped.configuration;

import com.torbetix.wpk.logic.ped.configuration.objects.DeviceConfiguration;
import com.torbetix.wpk.logic.ped.configuration.objects.DeviceConfigurationResult;

import java.io.File;

/**
 * WPK Logic API - Device Configuration Interface
 *
 * PED Configuration interface contains all API related to PED configuration
 */
public interface PedConfiguration {

    /**
     * Configure a device PED based on configuration supplied.
     * @param configuration Input device configuration
     * @return result of the device configuration
     */
    DeviceConfigurationResult configureDevice(DeviceConfiguration configuration);

    /**
     * To perform device firmware upgrade
     * @param numberOfRetries Number of retry
     * @param firmwareMetaFile Firmware meta file reference
     * @return true if firmware upgrades is successful else false
     */
    boolean upgradeFirmware(int numberOfRetries, File firmwareMetaFile);
}
