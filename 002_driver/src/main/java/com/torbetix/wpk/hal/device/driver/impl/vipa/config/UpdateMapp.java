package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.common.wpkenum.TimeOut;
import com.torbetix.wpk.hal.device.driver.objects.ApplicationSettingConstants;
import com.torbetix.wpk.physical.comm.PedConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to update numeric ,auto initialise, alpha and report luhn.
 *
 *
 */

public class UpdateMapp extends UpdateConfiguration {

    /**
     * Constructs a new instance using this parameters.
     * @param pedConnection is PedConnection.
     */
    public UpdateMapp(PedConnection pedConnection) {
        super(pedConnection);
    }

    /**
     * This file update app configuration data file.
     * @param fileName is String object.
     * @return True if data updated successfully.
     */
    @Override
    public boolean updateFileData(String fileName) {

        Map<String,String> map = new HashMap<>();

        //Update Timeout for Numeric Entry
        map.put("\n"+TimeOut.TIMEOUT_NUMERIC_ENTRY.name(), TimeOut.TIMEOUT_NUMERIC_ENTRY.getValue());

        //Update AutoInitiateContactless
        map.put("\n"+ApplicationSettingConstants.AUTO_INITIALISE_CONTACTLESS.name(), ApplicationSettingConstants.AUTO_INITIALISE_CONTACTLESS.getValue());

        //Update Timeout for Alpha Numeric Entry
        map.put("\n"+TimeOut.TIMEOUT_ALPHANUMERIC_ENTRY.name(), TimeOut.TIMEOUT_ALPHANUMERIC_ENTRY.getValue());

        //Update Card Insertion Cancel Contactless
        map.put("\n"+ApplicationSettingConstants.CARD_INSERTION_CANCELS_CONTACTLESS.name(),ApplicationSettingConstants.CARD_INSERTION_CANCELS_CONTACTLESS.getValue());

        //Update Report Luhn
        map.put("\n"+ApplicationSettingConstants.REPORT_LUHN.name(),ApplicationSettingConstants.REPORT_LUHN.getValue());

        return  updateExistingConfiguration(map,fileName);

    }


}
