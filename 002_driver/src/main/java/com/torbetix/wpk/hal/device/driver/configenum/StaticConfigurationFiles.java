/*
 * Names configuration files by their device file names, read through getFileName. The list
 * includes every file in DynamicConfigurationFiles and ContactlessConfigurationFiles, so the same
 * file can be reached through more than one enum.
 */
package com.torbetix.wpk.hal.device.driver.configenum;

public enum StaticConfigurationFiles {
    CFG_ARQCDOL("ARQCDOL.CFG"),
    CFG_TRMDOL("TRMDOL.CFG"),
    CFG_TCDOL("TCDOL.CFG"),
    CFG_AACDOL("AACDOL.CFG"),
    CFG_ICCKEYS("ICCKEYS.KEY"),
    CFG_ICCDATA("ICCDATA.DAT"),
    CFG_CARDAPP("CARDAPP.CFG"),
    CFG_GUIAPP("GUIAPP.CFG"),
    CFG_CRQCDOL("CRQCDOL.CFG"),
    CFG_CTCDOL("CTCDOL.CFG"),
    CFG_CONTLEMV("CONTLEMV.CFG"),
    CFG_MAPP("MAPP.CFG"),
    CFG_CONTL_HINTS("CONTL_HINTS.CFG");

    private final String configFiles;

    public String getFileName() {
        return configFiles;
    }

    StaticConfigurationFiles(String configFiles) {
        this.configFiles = configFiles;
    }
}
