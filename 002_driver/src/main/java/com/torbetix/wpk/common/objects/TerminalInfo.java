package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * The terminal the kernel drives: its ids, serial number, EMV configurations and display messages.
 */
@Getter
@Setter
public class TerminalInfo {

    private String terminalId;
    private String instanceId;
    private String serialNumber;
    private EmvConfiguration emvConfiguration;
    private CtlsConfiguration ctlsConfiguration;
    private EmvConfigurationTags emvConfigurationTags;
    /**
     * Starts as an empty MessageBundle, so lookups return their default texts until a bundle is
     * set.
     */
    private MessageBundle messageBundle = new MessageBundle();
}
