/*
 * Builds the text of ARQCDOL.CFG as a fixed list of 25 tag names, one per line; it holds every
 * AACDOL.CFG tag, places 9F39 earlier and adds FF7F and FF7E.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

/**
 *
 * This class is to prepare the data for ARQCDOL.CFG details
 *
 *
 */

public class  VerifoneArqcDol {

    private static final String RECORD_SEPRATOR="\n";

    /**
     * Unlike the AACDOL.CFG text, every tag here, the last one DFDF20 too, is followed by a
     * newline, so the text has 25 newlines and ends with one; a new tag can be appended without
     * adding a separator before it.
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
        templateData.append("9F39").append(RECORD_SEPRATOR);

        templateData.append("DFDF28").append(RECORD_SEPRATOR);
        templateData.append("DFDF29").append(RECORD_SEPRATOR);
        templateData.append("DFDF2A").append(RECORD_SEPRATOR);
        templateData.append("FF7F").append(RECORD_SEPRATOR);
        templateData.append("FF7E").append(RECORD_SEPRATOR);

        templateData.append("DFA20A").append(RECORD_SEPRATOR);
        templateData.append("8E").append(RECORD_SEPRATOR);

        templateData.append("DFDF20").append(RECORD_SEPRATOR);

        return templateData;
    }

    /**
     * Fetch Configuration Data file TL data.
     * @return ARQCDOL.CFG file data configuration string.
     */
    public StringBuilder getConfigurationData() {
        // Each call returns a fresh builder, so changes a caller makes to it never carry into the
        // text sent on a later call.
        return prepareTemplateData();
    }
}
