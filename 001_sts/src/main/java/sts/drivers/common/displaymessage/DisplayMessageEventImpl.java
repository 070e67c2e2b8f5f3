package sts.drivers.common.displaymessage;

import sts.common.LanguageRegistry;

/**
 * Immutable holder for a message and registry; the language field is never assigned, so it always
 * stays null.
 */
public class DisplayMessageEventImpl implements DisplayMessageEvent
{
    //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

    DisplayMessage message;
    String language;
    LanguageRegistry registry;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayMessageEventImpl object.
     *
     * @param  message   pre 
     * @param  registry  pre 
     * @invariant 
     * @pre     message !=null
     * @pre     registry != null
     */
    public DisplayMessageEventImpl( DisplayMessage message, LanguageRegistry registry )
    {
        this.message    = message;
        this.registry   = registry;
    }

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * get display message
     */
    public DisplayMessage getMessage(  )
    {
        return message;
    }

    /**
     * get registry
     */
    public LanguageRegistry getRegistry(  )
    {
        return registry;
    }
}
