/*
 * Reports the drivers package version string through the Versioned interface.
 */
package sts.drivers.cardholder;

import sts.common.Versioned;

public class STSDriversVersion implements Versioned {
    public static String version = "Drivers 7.10 29/09/2009";

    public STSDriversVersion() {
    }

    public String getVersion() {
        return version;
    }
}
