package sts.drivers.common.displaymessage;

public interface DisplayTextListener
{
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Event occurred from a device.
     *
     * @param  displayTextEvent  pre 
     * @invariant 
     * @pre     displayTextEvent !=null
     * @post 
     */
    void eventOccured( DisplayTextEvent displayTextEvent );
    
    void eventOccured( DisplayBeepEvent displayBeepEvent );
}
