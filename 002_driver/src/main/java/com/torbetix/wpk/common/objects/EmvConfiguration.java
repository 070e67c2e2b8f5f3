package com.torbetix.wpk.common.objects;

import java.util.Map;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/**
 * Contact EMV configuration: kernel TLVs, AIDs and CA public keys by name, and the terminal EMV properties.
 */
@Getter
@Setter
public class EmvConfiguration {

    private Map<String, KernelTlv> kernelTlv;
    private Map<String, EmvAid> emvAid;
    private Map<String, CapKey> capKey;
    /**
     * Terminal EMV properties as key-value pairs, beside the maps of typed entries.
     */
    private Properties terminalEmvFile;
}
