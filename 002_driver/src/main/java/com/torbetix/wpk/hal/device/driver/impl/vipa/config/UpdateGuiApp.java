package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.hal.device.driver.objects.ApplicationSettingsDriver;
import com.torbetix.wpk.physical.comm.PedConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to update keypad sound configuration.
 *
 *
 */

public class UpdateGuiApp extends UpdateConfiguration {

    ApplicationSettingsDriver appSettingDriver = null;
    /**
     * This holds the same connection as the inherited pedConnection; updates go through the
     * inherited one.
     */
    PedConnection pedConnections = null;

    /**
     * Constructs a new instance using this parameters.
     * @param pedConnection is PedConnection.
     * @param applicationSettingDriver is ApplicationSettingsDriver.
     */
    public UpdateGuiApp(PedConnection pedConnection,ApplicationSettingsDriver applicationSettingDriver) {
        super(pedConnection);
        this.appSettingDriver = applicationSettingDriver;
        this.pedConnections = pedConnection;
    }

    /**
     * This method update gui application configuration data file.
     * @param fileName is String object.
     * @return True if data updated successfully.
     */
    @Override
    public boolean updateFileData(String fileName) {

        Map<String,String> map = new HashMap<>();

        //Update sound configuration

        if(appSettingDriver.isPinpadSound()){
            // The key has no leading newline, so it matches the first place this text appears
            // anywhere in the file.
            map.put("KEYBOARD_BEEPER", "1");
        }else {
            map.put("KEYBOARD_BEEPER", "0");
        }


       return  updateExistingConfiguration(map,fileName);
    }
}
