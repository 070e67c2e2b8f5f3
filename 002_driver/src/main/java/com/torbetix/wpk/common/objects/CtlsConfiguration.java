package com.torbetix.wpk.common.objects;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Contactless EMV configuration: kernel TLVs and AIDs by name.
 */
@Getter
@Setter
public class CtlsConfiguration {

    private Map<String, KernelTlv> kernelTlv;
    /**
     * Unlike the contact configuration, it carries no CA public keys.
     */
    private Map<String, EmvAid> emvAid;
}
