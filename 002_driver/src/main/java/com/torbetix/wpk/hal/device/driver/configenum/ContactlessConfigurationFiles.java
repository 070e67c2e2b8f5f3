/*
 * Names the single contactless configuration file by its device file name, which getFileName
 * returns.
 */
package com.torbetix.wpk.hal.device.driver.configenum;

public enum ContactlessConfigurationFiles {
    CFG_CONTLEMV("CONTLEMV.CFG");
    private final String fileName;

    ContactlessConfigurationFiles(String fileName) {

        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
