/*
 * Produces a fixed TCDOL.CFG template, a list of EMV tags with one tag per line that is the same
 * on every call and takes no input. getConfigurationData only forwards to prepareTemplateData, and
 * no field keeps the result, so each call builds a new StringBuilder that the caller may change
 * freely.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

/**
 * It offers functionality to write TCDOL.CFG file into Ped.
 */
public class VerifoneTcDol {

    /**
     * Record separator.
     */
    private static final String RECORD_SEPRATOR = "\n";

    /**
     * This method prepare the TCDOL.CFG file
     *
     * @return StringBuilder populated the tcdol.cfg data
     */
    public StringBuilder prepareTemplateData() {
        // The file keeps the order in which the tags are appended here, and the separator goes
        // only between entries.
        StringBuilder templatedata = new StringBuilder();

        // TC DOL
        templatedata.append("8A");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("95");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9B");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9C");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F0D");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F0E");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F0F");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F10");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F26");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F27");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F33");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F34");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F35");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F36");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F37");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F1B");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("DFDF28");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("DFDF29");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("DFDF2A");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("DFA20A");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("8E");
        templatedata.append(RECORD_SEPRATOR);
        templatedata.append("9F39");
        templatedata.append(RECORD_SEPRATOR);
        // No separator follows the last tag, so the data ends without a trailing newline; a tag
        // appended after this one must first add RECORD_SEPRATOR.
        templatedata.append("DFDF20");
        return templatedata;
    }

    /**
     * This method provide the TCDOL.CFG config data.
     *
     * @return StringBuilder configuration file data
     */
    public StringBuilder getConfigurationData() {
        return prepareTemplateData();

    }

}
