package sts.drivers.common.displaymessage;

import java.util.Enumeration;

import sts.common.HashSet;

/**
 * Tracks display message sources so that a listener can be attached to or detached from all of
 * them at once.
 */
public class DisplayMessageSourcesManager {

    //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

    HashSet sources;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayMessageSourcesManager object.
     *
     * @invariant 
     */
    public DisplayMessageSourcesManager(  ){
        sources   = new HashSet(  );
    }

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Adds a DisplayMessageSource. If the specified sources is already in the set, old and new are still
     * both in the set.
     *
     * @param  source  pre 
     * @invariant 
     * @pre     source !=null
     * @post 
     */
    public void addDisplayMessageSource( DisplayMessageSource source ){
        // Unlike the listener managers, this does not check for null before adding the source.
        synchronized( sources ){
            sources.add( source );
        }
    }

    /**
     * Removes a DisplayMessageSource. Removes all instances of this source.
     *
     * @param  source  pre 
     * @invariant 
     * @pre     source !=null
     * @post 
     */
    public void removeDisplayMessageSource( DisplayMessageSource source ){
        synchronized( sources ){
            sources.remove( source );
        }
    }

    /**
     * Register a listener on all registers sources.
     *
     * @param  listener  pre 
     * @invariant 
     * @pre     listener !=null
     * @post 
     */
    public void registerDisplayMessageListener( DisplayMessageListener listener ){
        // The listener is added only to sources registered now; sources added later do not pick it
        // up.
        synchronized( sources ){
            DisplayMessageSource source;

            for( Enumeration it   = sources.elements(  ); it.hasMoreElements(  ); ){
                source   = ( DisplayMessageSource )it.nextElement(  );
                source.addDisplayMessageListener( listener );
            }
        }
    }

    /**
     * Unregister a listener from all sources.
     *
     * @param  listener  pre 
     * @invariant 
     * @pre     listener !=null
     * @post 
     */
    public void unregisterDisplayMessageListener( DisplayMessageListener listener ){
        synchronized( sources ){
            DisplayMessageSource source;

            for( Enumeration it   = sources.elements(  ); it.hasMoreElements(  ); ){
                source   = ( DisplayMessageSource )it.nextElement(  );
                source.removeDisplayMessageListener( listener );
            }
        }
    }
}
