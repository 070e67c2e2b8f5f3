/*
 * Builds the text of AACDOL.CFG as a fixed list of 23 tag names, one per line, in the order
 * written; the same text comes back on every call.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

/**
 *
 * This class is to prepare the data for AACDOL.CFG details
 *
 *
 */

public class  VerifoneAacDol {

    private static final String RECORD_SEPRATOR="\n";

    /**
     * Each tag is followed by the newline separator except the last one, DFDF20, so the text has
     * 22 newlines and no trailing one; adding a tag after it needs a separator appended first.
     */
    private StringBuilder prepareTemplateData() {
        StringBuilder templateData=new StringBuilder();
        templateData.append("8A").append(RECORD_SEPRATOR);
        templateData.append("95").append(RECORD_SEPRATOR);

        templateData.append("9B").append(RECORD_SEPRATOR);
        templateData.append("9C").append(RECORD_SEPRATOR);

        templateData.append("9F0D").append(RECORD_SEPRATOR);
        templateData.append("9F0E").append(RECORD_SEPRATOR);
        templateData.append("9F0F").append(RECORD_SEPRATOR);


        templateData.append("9F10").append(RECORD_SEPRATOR);
        templateData.append("9F26").append(RECORD_SEPRATOR);
        templateData.append("9F27").append(RECORD_SEPRATOR);
        templateData.append("9F33").append(RECORD_SEPRATOR);
        templateData.append("9F34").append(RECORD_SEPRATOR);

        templateData.append("9F35").append(RECORD_SEPRATOR);
        templateData.append("9F36").append(RECORD_SEPRATOR);
        templateData.append("9F37").append(RECORD_SEPRATOR);
        templateData.append("9F1B").append(RECORD_SEPRATOR);
        templateData.append("DFDF28").append(RECORD_SEPRATOR);

        templateData.append("DFDF29").append(RECORD_SEPRATOR);
        templateData.append("DFDF2A").append(RECORD_SEPRATOR);
        templateData.append("DFA20A").append(RECORD_SEPRATOR);
        templateData.append("8E").append(RECORD_SEPRATOR);
        templateData.append("9F39").append(RECORD_SEPRATOR);

        templateData.append("DFDF20");

        return templateData;
    }

    /**
     * Fetch Configuration Data file TL data.
     * @return AACDOL.CFG file data configuration string.
     */
    public StringBuilder getConfigurationData() {
        // A new builder is made on each call, so a caller that changes the returned text does not
        // change what later calls return.
        return prepareTemplateData();
    }
}
