package com.torbetix.wpk.hal.device.driver.objects;

/**
 * Status of a binary file. Every field keeps its Java default (false, 0, null) until its setter is
 * called.
 */
public class BinaryStatus {

    private boolean filepresent;
    /**
     * Only meaningful when filepresent is true; otherwise it stays 0 unless set.
     */
    private int filesize; // length of the file
    /**
     * Held as a string, so comparison is exact text, and case differences count as a mismatch.
     */
    private String checksum; // checksum of the file
    private String securityStatus;

    /**
     * @return the filepresent
     */
    public boolean isFilepresent() {
        return filepresent;
    }

    /**
     * @param filepresent
     *            the filepresent to set
     */
    public void setFilepresent(boolean filepresent) {
        this.filepresent = filepresent;
    }

    /**
     * @return the filesize
     */
    public int getFilesize() {
        return filesize;
    }

    /**
     * @param filesize
     *            the filesize to set
     */
    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    /**
     * @return the checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * @param checksum
     *            the checksum to set
     */
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * @return the securityStatus
     */
    public String getSecurityStatus() {
        return securityStatus;
    }

    /**
     * @param securityStatus
     *            the securityStatus to set
     */
    public void setSecurityStatus(String securityStatus) {
        this.securityStatus = securityStatus;
    }

}
