/*
 * Names a group of configuration files by device file name; each of these names also appears in
 * StaticConfigurationFiles.
 */
package com.torbetix.wpk.hal.device.driver.configenum;

public enum DynamicConfigurationFiles {
    CFG_ICCKEYS("ICCKEYS.KEY"),
    CFG_ICCDATA("ICCDATA.DAT"),
    CFG_CONTLEMV("CONTLEMV.CFG");

    private final String configFiles;

    public String getFileName() {
        return configFiles;
    }

    DynamicConfigurationFiles(String configFiles) {
        this.configFiles = configFiles;
    }
}
