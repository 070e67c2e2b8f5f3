package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.common.wpkenum.TimeOut;
import com.torbetix.wpk.hal.device.driver.objects.ApplicationSettingsDriver;
import com.torbetix.wpk.physical.comm.PedConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to update timeout for card configuration.
 *
 *
 */

public class UpdateCardApp extends UpdateConfiguration {

    /**
     * Every value this class writes comes from this driver, so it must not be null when
     * updateFileData runs.
     */
    ApplicationSettingsDriver appSettingDriver = null;

    /**
     * Constructs a new instance using this parameters.
     * @param pedConnection is PedConnection.
     * @param applicationSettingDriver is ApplicationSettingsDriver.
     */
    public UpdateCardApp(PedConnection pedConnection,ApplicationSettingsDriver applicationSettingDriver) {
        super(pedConnection);
        this.appSettingDriver = applicationSettingDriver;
    }

    /**
     * This file update update app configuration data file.
     * @param fileName is String object.
     * @return True if data updated successfully.
     */
    @Override
    public boolean updateFileData(String fileName) {

        Map<String,String> map = new HashMap<>();

        // The leading newline makes the key match only at the start of a line, and a new entry
        // appended at the end begins on its own line.
        map.put("\nAPP_SEL_DISP_EXTERNAL", "1");
        // Timeouts are given in milliseconds; updateConfiguration writes them in whole seconds, so
        // 30000 becomes PIN_TIMEOUT=30.
        map.put(TimeOut.PIN_TIMEOUT.name(), appSettingDriver.getPinTimeOut());
        map.put(TimeOut.APPLICATION_SELECTION_TIMEOUT.name(), appSettingDriver.getApplicationTimeOut());

        //Update PIN Bypass Approach

        if(appSettingDriver.isPinByPass()){
            // The value is always written as "1" or "0", so the on-device flag is set whether
            // bypass is on or off.
            map.put("OFFLINE_PIN_BYPASS", "1");
        }else {
            map.put("OFFLINE_PIN_BYPASS", "0");
        }

      return  updateExistingConfiguration(map,fileName);


    }


}
