package sts.common;

/**
 * Provides the SmartNS code version.
 */
public class STSSmartNSVersion implements Versioned
{
    /**
     * This field is public and non-final, so any class can change the reported version.
     */
    public static String version = "SmartNS 8.60 29/09/2009";

    public String getVersion()
    {
        return version;
    }
}
