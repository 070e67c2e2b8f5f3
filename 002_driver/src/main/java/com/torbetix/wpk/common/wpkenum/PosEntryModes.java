package com.torbetix.wpk.common.wpkenum;

/**
 * POS entry modes the kernel sets itself; chip and contactless modes come from the card's 9F39.
 */
public enum PosEntryModes {
    CONTACT_SWIPE("02"),
    POS_ENTRY_MODE_KEYED("01"),
    /**
     * Keyed entry has two codes: 01, and 51 for the CNP case.
     */
    POS_ENTRY_MODE_KEYED_CNP("51");

    private final String posEntryMode;

    PosEntryModes(String posEntryMode) {
        this.posEntryMode = posEntryMode;
    }

    public String getPosEntryMode() {
        return posEntryMode;
    }
}
