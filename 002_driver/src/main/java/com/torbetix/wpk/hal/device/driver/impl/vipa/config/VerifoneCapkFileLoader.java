package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.hal.device.driver.objects.EmvConfigurationDriverParam;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Optional;
import java.util.Set;

/**
 * This class offers functionality to write the CAPK file into Ped
 */
public class VerifoneCapkFileLoader {


    /**
     * static entry for LOGGER
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VerifoneCapkFileLoader.class);

    /**
     * object for EmvConfigurationDriverParam
     */
    EmvConfigurationDriverParam emvConfiguration = null;

    /**
     * object for PedConnection
     */
    PedConnection pedConnection = null;

    /**
     * Constructor initializing of class fields.
     *
     * @param emvConfig the emv configuration.
     * @param pedConn the ped connection.
     */
    public VerifoneCapkFileLoader(EmvConfigurationDriverParam emvConfig, PedConnection pedConn) {
        this.emvConfiguration = emvConfig;
        this.pedConnection = pedConn;
    }

    /**
     * This method inject the CAPK file into PED
     *
     * @return boolean true if file injection ,false otherwise
     */
    public boolean injectCapkFileintoPed() {
        // Stays false when the CAPK data has no entries, so an empty file set reports failure
        // rather than success.
        boolean resultFlag = false;
        VerifoneCapk verifoneCapk = new VerifoneCapk(emvConfiguration);
        HashMap<String, String> capkFileandData = verifoneCapk.prepareCapkData();
        Set<String> filenames = capkFileandData.keySet();
        // Files are sent in HashMap key order, which is not fixed; any order the PED relies on is
        // not enforced here.
        for (String filename : filenames) {
            String fileData = capkFileandData.get(filename);
            LOGGER.info("FILE_DATA", () -> filename, () -> fileData);
            Optional<String> fileDataOptional=Optional.ofNullable(fileData);
            // A null file body skips the load but leaves resultFlag at the previous file's
            // outcome, so the loop carries on or stops based on that earlier result.
            if(fileDataOptional.isPresent())
             resultFlag = VipaCommands.loadFile(filename, fileData.getBytes(), false, pedConnection);
            // The first failed load stops the loop and returns false; files already sent stay on
            // the PED.
            if (!resultFlag) {
                LOGGER.error("UPDATE_FILE_FAILED", () -> filename);
                return resultFlag;
            }
        }
        return resultFlag;
    }
}
