/*
 * Carries three string-keyed maps of EMV configuration: CapKey, EmvAid and KernelTlv values. Each
 * setter stores the caller's map reference and each getter returns that same reference, so edits
 * made through either side are shared.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.CapKey;
import com.torbetix.wpk.common.objects.EmvAid;
import com.torbetix.wpk.common.objects.KernelTlv;

import java.util.Map;

public class EmvConfigurationWrapperParam{

    /**
     * All three maps start null, so readers must handle null until the matching setter runs.
     */
    private Map<String, CapKey> capKey = null;

    private Map<String, EmvAid> emvAid = null;

    private Map<String, KernelTlv> kernelTlv = null;

    public Map<String, CapKey> getCapKey() {
        return capKey;
    }

    public void setCapKey(Map<String,CapKey> capKey) {
        this.capKey = capKey;
    }

    public Map<String,EmvAid> getEmvAid() {
        return emvAid;
    }

    public void setEmvAid(Map<String,EmvAid> emvAid) {
        this.emvAid = emvAid;
    }

    public Map<String, KernelTlv> getKernelTlv() {
        return kernelTlv;
    }

    public void setKernelTlv(Map<String, KernelTlv> kernelTlv) {
        this.kernelTlv = kernelTlv;
    }
}
