package sts.drivers.cardholder;

import sts.common.Versioned;

/**
 * Class does not do anything other than describe the version of the
 * BPad security module
 */
public class BpadLLevelDriverSecurityModuleVersion implements Versioned {

	/** Version string */
	public String getVersion() {
		// Returns a fixed string that describes the security module version.
		return "BPad Security Module 1.41 12/01/2006";
	}
}
