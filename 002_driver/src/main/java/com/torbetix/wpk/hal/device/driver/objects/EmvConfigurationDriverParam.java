package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.CapKey;
import com.torbetix.wpk.common.objects.EmvAid;
import com.torbetix.wpk.common.objects.KernelTlv;

import java.util.Map;

/**
 * Unlike the contactless holder, these maps start null, so each getter can return null until its
 * setter runs; callers must check before iterating.
 */
public class EmvConfigurationDriverParam {
    private Map<String, CapKey> capKey = null;

    private Map<String, EmvAid> emvAid = null;

    private Map<String, KernelTlv> kernelTlv = null;

    /**
     * @return the capKey
     */
    public Map<String, CapKey> getCapKey() {
        return capKey;
    }

    /**
     * @param capKey
     *            the capKey to set
     */
    public void setCapKey(Map<String, CapKey> capKey) {
        this.capKey = capKey;
    }

    /**
     * @return the emvAid
     */
    public Map<String, EmvAid> getEmvAid() {
        return emvAid;
    }

    /**
     * @param emvAid
     *            the emvAid to set
     */
    public void setEmvAid(Map<String, EmvAid> emvAid) {
        this.emvAid = emvAid;
    }

    /**
     * @return the kernelTlv
     */
    public Map<String, KernelTlv> getKernelTlv() {
        return kernelTlv;
    }

    /**
     * @param kernelTlv
     *            the kernelTlv to set
     */
    public void setKernelTlv(Map<String, KernelTlv> kernelTlv) {
        this.kernelTlv = kernelTlv;
    }
}
