package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.common.wpkenum.CountryCode;
import com.torbetix.wpk.hal.device.driver.objects.ApplicationSettingsDriver;
import com.torbetix.wpk.physical.comm.PedConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to update contactless hint messages.
 *
 *
 */

public class UpdateContlHint extends UpdateConfiguration {

    /**
     * The key is looked up in the file as plain text, so "51" also matches wherever that text
     * appears first, not only as a key.
     */
    private static final String REFUND_COMPLETED = "51";

    ApplicationSettingsDriver appSettingDriver = null;

    /**
     * Constructs a new instance using this parameters.
     * @param pedConnection is PedConnection.
     * @param appSettingDriver is ApplicationSettingsDriver.
     */
    public UpdateContlHint(PedConnection pedConnection,ApplicationSettingsDriver appSettingDriver) {
        super(pedConnection);
        this.appSettingDriver = appSettingDriver;
    }

    /**
     * This method update contlhint configuration data file.
     * @param fileName is String object.
     * @return True if data updated successfully.
     */
    @Override
    public boolean updateFileData(String fileName) {

        Map<String,String> map = new HashMap<>();

        //***For Message Change******
        if(CountryCode.UNITED_KINGDOM.equals(appSettingDriver.getCountry())){
           // The doubled backslash leaves one backslash in the value that is written. No other
           // country puts anything in the map, so the file is only selected and read.
           map.put(REFUND_COMPLETED,"\\cPlease Wait ... ");
        }

        return  updateExistingConfiguration(map,fileName);

    }
}
