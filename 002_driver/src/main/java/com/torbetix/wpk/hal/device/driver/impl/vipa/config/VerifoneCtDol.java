package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.physical.comm.PedConnection;

/**
 * It offers functionality to write CTDOL.CFG file into Ped
 */
public class VerifoneCtDol {

    /**
     * Connection to the PED.
     */
    private final PedConnection pedConnection;

    /**
     * Record separator.
     */
    private static final String RECORD_SEPRATOR = "\n";

    public VerifoneCtDol(PedConnection pedConnection) {
        this.pedConnection = pedConnection;
    }

    /**
     * This method prepare the CTDOL file
     *
     * @return StringBuilder populated the ctdol.cfg data
     */
    private StringBuilder prepareTemplateData() {
        StringBuilder templateData = new StringBuilder();
        // If the file cannot be selected the template starts empty and only the two required tags
        // below end up in it.
        if (VipaCommands.selectFile("CTDOL.CFG", pedConnection)) {
            int fileSize = VipaCommands.readFileSize("CTDOL.CFG", pedConnection);
            // The file's bytes are turned to hex and back to text, so the builder holds the
            // existing CTDOL.CFG content as characters.
            templateData.append(Hex.hexToString(Hex.toString(VipaCommands.readBinary(fileSize, pedConnection))));
        }

        // Adds 9F70 only when it is not already present; the check is a plain substring match
        // anywhere in the text.
        if (!templateData.toString().contains("9F70")) {
            if (templateData.length() > 0 && !templateData.toString().endsWith(RECORD_SEPRATOR)) {
                templateData.append(RECORD_SEPRATOR);
            }
            templateData.append("9F70");
        }
        if (!templateData.toString().contains("DFDF20")) {
            // DFDF20 is written after a separator, and 9F70 above is put on its own line when
            // existing content precedes it.
            templateData.append(RECORD_SEPRATOR);
            templateData.append("DFDF20");
        }
        return templateData;
    }

    /**
     * This method provide the CTDOL.CFG config data
     *
     * @return StringBuilder configuration file data.
     */
    public StringBuilder getConfigurationData() {
        return prepareTemplateData();
    }
}
