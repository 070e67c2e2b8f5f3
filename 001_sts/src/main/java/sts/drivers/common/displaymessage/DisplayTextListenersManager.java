/*
 * Broadcasts display requests to a set of registered DisplayTextListener objects. Each
 * displayText, displayMenu or displayPinPrompt call builds one DisplayTextEventImpl, stamps it
 * with the caller's code table and hands it to notifyListeners. beep, clearRow and clearAll build
 * their own events and run the same loop inline. Every delivery, add and remove locks the listener
 * set, so listeners are called one after another on the caller's thread, and registration waits
 * until a broadcast finishes. A listener that throws stops delivery to the listeners not yet
 * reached.
 */
package sts.drivers.common.displaymessage;

import java.util.Enumeration;

import sts.common.HashSet;

public class DisplayTextListenersManager
{
    //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

    HashSet listeners;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayTextListenersManager object.
     * 
     */
    public DisplayTextListenersManager(  )
    {
        // The set object is also the monitor that every method locks, so it must not be replaced
        // after construction.
        listeners = new HashSet(  );
        
    }

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Adds a DisplayTextListener.  If the specified listener is already in the
     * set, old and new are still both in the set.
     * 
     */
    public void addListener( DisplayTextListener listener )
    {
        // Null is rejected before the lock is taken, so a bad call never blocks on a running
        // broadcast.
        if( listener == null )
        {
            throw new java.lang.NullPointerException( "Cannot add a null listener to TextDisplayListenerManager. " );
        }
        else
        {
            synchronized( listeners )
            {
                listeners.add( listener );
            }
        }
    }

    /**
     * Removes a DisplayTextListener.  Removes all instances of this listener.
     * 
     */
    public void removeListener( DisplayTextListener listener )
    {
        if( listener == null )
        {
            throw new java.lang.NullPointerException(
                "Cannot remove a null listener to TextDisplayListenerManager. " );
        }
        else
        {
            synchronized( listeners )
            {
                listeners.remove( listener );
            }
        }
    }

    /**
     * Notify all listeners of this event.
     * 
     */
    public void displayText( int column, int row, String text, int codeTable )
    {
        // This constructor leaves the type TEXT and both clear flags false. No constructor takes a
        // code table, so it is set afterwards; without this step it would stay -1.
        DisplayTextEventImpl displayTextEvent = new DisplayTextEventImpl( column, row, text );
        displayTextEvent.setCodeTable( codeTable );
        notifyListeners( displayTextEvent );
    }

  /**
   * Notify all listeners of this event.
   * @param text a String message
   * @param codeTable = -1 for default, index into definition table otherwise.
   */
  public void displayText( String text, int codeTable )
    {
        // Without a column and row the event carries -1 for both.
        DisplayTextEventImpl displayTextEvent = new DisplayTextEventImpl( text );
        displayTextEvent.setCodeTable( codeTable );
        notifyListeners( displayTextEvent );
    }

    /**
     * Notify all listeners of this event.
     * 
     */
    public void displayMenu( String[] menu, int codeTable )
    {
        // The menu array is stored in the event as given, so changing it after the call changes
        // what listeners later read from getText.
        DisplayTextEventImpl displayTextEvent = new DisplayTextEventImpl( DisplayTextType.MENU, menu );
        displayTextEvent.setCodeTable( codeTable );
        notifyListeners( displayTextEvent );
    }

    /**
     * Notify all listeners of this event.
     * 
     */
    public void displayPinPrompt( String[] pinPrompt, int codeTable )
    {
        // Same as displayMenu, but the event is tagged PIN_PROMPT so listeners can tell the two
        // apart by getType.
        DisplayTextEventImpl displayTextEvent = new DisplayTextEventImpl( DisplayTextType.PIN_PROMPT, pinPrompt );
        displayTextEvent.setCodeTable( codeTable );
        notifyListeners( displayTextEvent );
    }

    /**
     * Notify registered listeners of a DisplayTextEvent.
     * 
     */
    private void notifyListeners( DisplayTextEvent displayTextEvent )
    {
        DisplayTextListener listener;
        // The lock is held for the whole loop, so a slow listener delays every other broadcast and
        // every add or remove.
        synchronized( listeners )
        {
            for( Enumeration it = listeners.elements(  ); it.hasMoreElements(  );  )
            {
                listener = ( DisplayTextListener )it.nextElement(  ); 
                listener.eventOccured( displayTextEvent );
            }
        }
    }

    /**
     * Notify all listeners of this DisplayBeepEvent.
     * 
     */
    public void beep( int numberOfBeeps )
    {
        // Beeps go to the second eventOccured overload, so they cannot pass through
        // notifyListeners, which only takes text events.
        DisplayBeepEvent displayBeepEvent = new DisplayBeepEventImpl( numberOfBeeps );
        
        DisplayTextListener listener;
        synchronized( listeners )
        {
            for( Enumeration it = listeners.elements(  ); it.hasMoreElements(  );  )
            {
                listener = ( DisplayTextListener )it.nextElement(  );
                listener.eventOccured( displayBeepEvent );
            }
        }
    }

    /**
     * Notify all listeners of this clearRow event.
     * 
     */
    public void clearRow(int rowNumber )
    {
        // A row clear is a TEXT event with empty text and clearRow true. For example, clearRow(3)
        // sends column 1, row 3, text "" and code table -1.
        DisplayTextEvent displayTextEvent = new DisplayTextEventImpl( 1, rowNumber, "", true, false );
        DisplayTextListener listener;
        synchronized( listeners )
        {
            for( Enumeration it = listeners.elements(  ); it.hasMoreElements(  );  )
            {
                listener = ( DisplayTextListener )it.nextElement(  ); 
                listener.eventOccured( displayTextEvent );
            }
        }
    }


    public void clearAll(  )
    {
        // Clear-all uses column 1, row 1, empty text, clearRow false and clearAll true, with the
        // code table left at -1.
        DisplayTextEvent displayTextEvent = new DisplayTextEventImpl( 1, 1, "", false, true );
        DisplayTextListener listener;

        synchronized( listeners )
        {
            for( Enumeration it = listeners.elements(  ); it.hasMoreElements(  );  )
            {
                listener = ( DisplayTextListener )it.nextElement(  ); 
                listener.eventOccured( displayTextEvent );
            }
        }
    }
    
}
