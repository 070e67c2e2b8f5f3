/*
 * Fixed, pre-built device commands, each held as a hex string together with a reply timeout, which
 * is 5000 for every constant. getCommand decodes the hex into bytes each time it is called.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;

public enum VerifoneCommands {

    ENABLE_CONTACTLESS_READER("010004C0010000C4", 5000),
    ENABLE_MAGSTRIPE_READER("010004D0605D00E8", 5000),
    DISABLE_CONTACTLESS_READER("010004C0C0000005", 5000),
    DISABLE_ICC_READER("010004D0609D0129", 5000),
    DISABLE_MAGSTRIPE_READER("010004D0605D01E9", 5000),
    DISABLE_MAGSTRIPE_READER_WITH_KEYBOARD("010004D0605D00E8", 5000),
    DISABLE_BOTH_ICC_MAG_STRIPE("010004D0600000B5", 5000),
    CLOSE_CONTACTLESS_READER("010004C0050000C7", 5000);

    private final String command;
    private final int timeout;

    VerifoneCommands(String command, int timeout) {
        this.command = command;
        this.timeout = timeout;
    }

    public byte[] getCommand() {
        return Hex.fromString(command);
    }

    public int getTimeout() {
        return this.timeout;
    }
}
