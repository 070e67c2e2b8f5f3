/*
 * Sends one static configuration file at a time to the connected PED, choosing an updater class by
 * the StaticConfigurationFiles value and handing it the connection and settings given to the
 * constructor. Each call builds a new updater and stores it in the matching field, replacing any
 * earlier one; nothing in this class reads those fields again.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.common.wpkenum.CountryCode;
import com.torbetix.wpk.hal.device.driver.configenum.StaticConfigurationFiles;
import com.torbetix.wpk.hal.device.driver.objects.ApplicationSettingsDriver;
import com.torbetix.wpk.physical.comm.PedConnection;

public class ConfigurationFileLoader {

    ApplicationSettingsDriver applicationSettingDriver = null;

    PedConnection pedConnection = null;

    UpdateCardApp cardApp = null;

    UpdateContlHint contlHint = null;

    UpdateGuiApp guiApp = null;

    UpdateMapp mapp = null;

    /**
     * Constructor to initialize attributes.
     * 
     * @param pedConnection
     *            the PedConnection Object of connected Device
     * @param applicationSettingDriver
     *            the {@link ApplicationSettingsDriver}
     * 
     * 
     */
    public ConfigurationFileLoader(PedConnection pedConnection, ApplicationSettingsDriver applicationSettingDriver) {
        this.applicationSettingDriver = applicationSettingDriver;
        this.pedConnection = pedConnection;
    }

    /**
     * Update the file data to PED
     * 
     * @param files
     *            the File name {@link StaticConfigurationFiles}
     * @return the true if data loaded into the device , otherwise false
     * 
     * 
     */
    public boolean updatePedFileConfiguration(StaticConfigurationFiles files) {
        // Starts as true, so enum values with no upload, and the contactless hints file outside
        // the United Kingdom, report success without contacting the device.
        boolean finalResult = true;
        switch (files) {
            case CFG_CARDAPP:
                cardApp = new UpdateCardApp(pedConnection, applicationSettingDriver);
                finalResult = cardApp.updateFileData(StaticConfigurationFiles.CFG_CARDAPP.getFileName());
                break;
            case CFG_GUIAPP:
                guiApp = new UpdateGuiApp(pedConnection, applicationSettingDriver);
                finalResult = guiApp.updateFileData(StaticConfigurationFiles.CFG_GUIAPP.getFileName());
                break;
            case CFG_MAPP:
                // UpdateMapp is the only updater built without the application settings.
                mapp = new UpdateMapp(pedConnection);
                finalResult = mapp.updateFileData(StaticConfigurationFiles.CFG_MAPP.getFileName());
                break;
            case CFG_CONTL_HINTS:
                // Calling getCountry throws if applicationSettingDriver is null, so this case
                // needs settings. Calling equals on the constant means a null country gives false
                // rather than an exception.
                if (CountryCode.UNITED_KINGDOM.equals(applicationSettingDriver.getCountry())) {
                    contlHint = new UpdateContlHint(pedConnection, applicationSettingDriver);
                    finalResult = contlHint.updateFileData(StaticConfigurationFiles.CFG_CONTL_HINTS.getFileName());
                }
                break;
            default:
                break;
        }
        return finalResult;
    }
}
