/*
 * Carries contactless configuration as two string-keyed maps, kernel TLV entries and EMV AIDs,
 * each starting as an empty HashMap. Getters return the live maps, so callers can add entries
 * directly. Setters replace the reference outright, which lets a null be stored and later
 * returned.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.EmvAid;
import com.torbetix.wpk.common.objects.KernelTlv;

import java.util.HashMap;
import java.util.Map;

public class CtlsConfigurationWrapperParam
{
	private Map<String, KernelTlv> kernelTlv = new HashMap<String, KernelTlv>();
	
	private Map<String, EmvAid> emvAid = new HashMap<String, EmvAid>();

	public Map<String, KernelTlv> getKernelTlv() {
		return kernelTlv;
	}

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
