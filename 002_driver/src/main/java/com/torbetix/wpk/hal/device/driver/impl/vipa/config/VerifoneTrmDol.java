package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

/**
 * Verifone specific Data Object List (DOL) template for the TRM.
 */
public class VerifoneTrmDol {

    private static final String RECORD_SEPARATOR = "\n";

    /**
     * Builds a newline-separated list of tag identifiers, one per line, in the fixed order below;
     * the order is kept exactly as appended and a fresh builder is returned on every call.
     */
    private StringBuilder prepareTemplateData() {
        StringBuilder templatedata = new StringBuilder();
        templatedata.append("50").append(RECORD_SEPARATOR); // Application Label
        templatedata.append("57").append(RECORD_SEPARATOR); // Track 2 Equivalent Data
        templatedata.append("5A").append(RECORD_SEPARATOR); // Application PAN
        templatedata.append("5F24").append(RECORD_SEPARATOR); // Application Expiration Date
        templatedata.append("5F25").append(RECORD_SEPARATOR); // Application Effective Date
        templatedata.append("5F28").append(RECORD_SEPARATOR); // Issuer Country Code
        templatedata.append("5F30").append(RECORD_SEPARATOR); // Service Code
        templatedata.append("5F34").append(RECORD_SEPARATOR); // Application PAN Sequence Number
        templatedata.append("9F06").append(RECORD_SEPARATOR); // Application Identifier
        templatedata.append("9F07").append(RECORD_SEPARATOR); // Application Usage Control
        templatedata.append("9F08").append(RECORD_SEPARATOR); // Application Version Number
        templatedata.append("9F09").append(RECORD_SEPARATOR); // Application Version Number (9F09)
        templatedata.append("9F11").append(RECORD_SEPARATOR); // Issuer Code Table Index
        templatedata.append("9F12").append(RECORD_SEPARATOR); // Application Preferred Name
        templatedata.append("C1").append(RECORD_SEPARATOR);
        templatedata.append("95").append(RECORD_SEPARATOR); // Terminal Verification Results
        templatedata.append("82").append(RECORD_SEPARATOR); // Application Interchange Profile
        templatedata.append("9F53").append(RECORD_SEPARATOR);
        templatedata.append("4F").append(RECORD_SEPARATOR);
        templatedata.append("84").append(RECORD_SEPARATOR);
        templatedata.append("FF7F").append(RECORD_SEPARATOR);
        templatedata.append("FF7E").append(RECORD_SEPARATOR);
        templatedata.append("9F39").append(RECORD_SEPARATOR);
        // Without the trailing separator on the final tag, the text has exactly one fewer
        // separator than tags, so splitting on "\n" yields 24 entries and no empty last one.
        templatedata.append("DFDF20"); // last entry has no trailing separator

        return templatedata;
    }

    /**
     * Each call returns a newly built StringBuilder, so a caller may modify its copy without
     * affecting later calls.
     */
    public StringBuilder getConfigurationData() {
        return prepareTemplateData();
    }
}
