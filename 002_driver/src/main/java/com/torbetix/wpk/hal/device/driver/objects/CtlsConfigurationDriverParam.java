/*
 * Holds two string-keyed maps, one of KernelTlv and one of EmvAid, which start empty and can be
 * replaced through the setters.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.EmvAid;
import com.torbetix.wpk.common.objects.KernelTlv;

import java.util.HashMap;
import java.util.Map;

public class CtlsConfigurationDriverParam {

    private Map<String, KernelTlv> kernelTlv = new HashMap<>();

    private Map<String, EmvAid> emvAid = new HashMap<>();

    public Map<String, KernelTlv> getKernelTlv() {
        return kernelTlv;
    }

    /**
     * Stores the caller's map by reference, so later changes by the caller show through the
     * getter, and a null argument replaces the empty default.
     */
    public void setKernelTlv(Map<String, KernelTlv> kernelTlv) {
        this.kernelTlv = kernelTlv;
    }

    public Map<String, EmvAid> getEmvAid() {
        return emvAid;
    }

    public void setEmvAid(Map<String, EmvAid> emvAid) {
        this.emvAid = emvAid;
    }

}
