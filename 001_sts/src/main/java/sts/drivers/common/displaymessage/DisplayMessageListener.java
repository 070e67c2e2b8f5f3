package sts.drivers.common.displaymessage;

/**
 * Receives every display message published through DisplayMessageListenersManager.
 */
public interface DisplayMessageListener
{
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Event occurred from a device.
     *
     * @param  displayMessageEvent  pre 
     * @invariant 
     * @pre     displayMessageEvent !=null
     * @post 
     */
    void eventOccured( DisplayMessageEvent displayMessageEvent );
}
