package sts.drivers.common.displaymessage;

/**
 * Anything that emits display messages and lets listeners subscribe to them.
 */
public interface DisplayMessageSource {

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Register a DisplayMessageListener.
     *
     * @param  listener  pre 
     * @invariant 
     * @pre     listener !=null
     */
    public void addDisplayMessageListener( DisplayMessageListener listener );

    /**
     * Unregister a DisplayMessageListener.
     *
     * @param  listener  pre 
     * @invariant 
     * @pre     listener !=null
     */
    public void removeDisplayMessageListener( DisplayMessageListener listener );
}
