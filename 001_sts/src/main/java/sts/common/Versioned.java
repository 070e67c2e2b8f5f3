package sts.common;

/**
 * Interface used to provide a generic method to extract the version of an object.
 */
public interface Versioned
{
    /**
     * Returns a text that identifies the version.
     */
    String getVersion();
}
