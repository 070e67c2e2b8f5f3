package sts.logging.pretty;

/**
 * Interface to be implemented by a class that contains logic on how to create a "pretty" string representation of
 * objects of a specific class.
 *
 */
public interface Prettifier
{
    // Public --------------------------------------------------------------------------------------------------------

    void prettify(Pretty pretty, StringBuffer buffer, Object object);
}
