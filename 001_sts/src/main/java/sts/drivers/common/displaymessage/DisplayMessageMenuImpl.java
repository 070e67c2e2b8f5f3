/*
 * Menu container whose elements, clear flags, beeps, pause and dependencies all come from the
 * shared container base.
 */
package sts.drivers.common.displaymessage;

public class DisplayMessageMenuImpl extends DisplayMessageElementContainerImpl implements DisplayMessageMenu
{
    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayMessageMenuImpl object.
     * 
     */
    public DisplayMessageMenuImpl(  )
    { }
}
