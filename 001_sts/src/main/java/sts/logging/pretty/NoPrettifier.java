package sts.logging.pretty;

/**
 * No Prettifier.
 * Use the toString() method on the object.
 *
 */
public class NoPrettifier implements Prettifier
{
    // Public ---------------------------------------------------------------------------------------------------------

    public void prettify(Pretty pretty, StringBuffer buffer, Object object)
    {
        // The caller passes a non-null object here; Pretty.append writes "(null)" itself before
        // any prettifier is chosen.
        buffer.append(object.toString());
    }
}
