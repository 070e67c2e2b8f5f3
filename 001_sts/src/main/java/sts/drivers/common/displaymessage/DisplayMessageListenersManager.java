package sts.drivers.common.displaymessage;

import java.util.Enumeration;

import sts.common.HashSet;
import sts.common.LanguageRegistry;

/**
 * Fans each display message out to the registered listeners, holding the set's lock while doing
 * so.
 */
public class DisplayMessageListenersManager implements DisplayMessageSource {

    //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

    HashSet listeners;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayMessageListenersManager object.
     *
     * @invariant 
     */
    public DisplayMessageListenersManager(  ) {
        listeners   = new HashSet(  );
    }

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Adds a DisplayMessageListener. If the specified listener is already in the set, old and new are still
     * both in the set.
     *
     * @param  listener  pre 
     * @invariant 
     * @pre     listener !=null
     * @throws  NullPointerException  pre 
     * @post 
     */
    public void addDisplayMessageListener( DisplayMessageListener listener ) {
        // Null is rejected up front so that dispatch never has to check for a null entry.
        if( listener == null ) {
            throw new NullPointerException( "Cannot add a null listener to LanguageDisplayListenerManager. " );
        }

        synchronized( listeners ) {
            listeners.add( listener );
        }
    }

    /**
     * Removes a DisplayMessageListener. Removes all instances of this listener.
     *
     * @param  listener  pre 
     * @invariant 
     * @pre     listener !=null
     * @throws  NullPointerException  pre 
     * @post 
     */
    public void removeDisplayMessageListener( DisplayMessageListener listener ) {
        if( listener == null ) {
            throw new NullPointerException( "Cannot remove a null listener to LanguageDisplayListenerManager. " );
        }

        synchronized( listeners ) {
            listeners.remove( listener );
        }
    }

    /**
     * Notify all listeners of this event.
     *
     * @param  message   the new display message that is to be displayed
     * @param  registry  the LanguageRegistry to use for this language display
     */
    public void displayMessage( DisplayMessage message, LanguageRegistry registry ) {
        // One shared event object goes to every listener.
        DisplayMessageEvent event   = new DisplayMessageEventImpl( message, registry );
        DisplayMessageListener listener;

        // Listeners run while the set is locked, so a listener that adds or removes listeners from
        // another thread blocks until dispatch finishes; a slow listener delays all the others.
        synchronized( listeners ) {
            for( Enumeration it   = listeners.elements(  ); it.hasMoreElements(  ); ) {
                listener   = ( DisplayMessageListener )it.nextElement(  );
                listener.eventOccured( event );
            }
        }
    }
}
