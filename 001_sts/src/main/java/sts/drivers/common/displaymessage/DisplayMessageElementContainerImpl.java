package sts.drivers.common.displaymessage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Shared state for rows, menus and PIN prompts; every flag starts false, and beeps and pause start
 * at zero.
 */
public abstract class DisplayMessageElementContainerImpl implements DisplayMessageElementContainer
{
    //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

    protected Vector         elements;
    private boolean          isForced    = false;
    private boolean          isClear     = false;
    private boolean          isClearAll  = false;
    private int              numberOfBeeps = 0;
    private long             pause = 0;
    // array of row numbers indicating what rows this row depends on.
    private int[]            dependOnRows = null;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayMessageElementContainerImpl object.
     */
    public DisplayMessageElementContainerImpl(  )
    {
        // The vector is created here so that isEmpty and getElements never see a null list.
        elements   = new Vector(  );
    }

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets whether or not this row will be forced to the current row.
     */
    public void setForced( boolean isForced )
    {
        this.isForced   = isForced;
    }

    /**
     * Sets wheather this will force a clear of the row before the text is displayed.
     */
    public void setClear( boolean isClear )
    {
        this.isClear = isClear;
    }

    /**
     * Sets wheather this will force a clear of all rows before the text is displayed.
     */
    public void setClearAll( boolean isClearAll )
    {
        this.isClearAll = isClearAll;
    }

    /**
     * Sets the number of beeps.
     */
    public void setBeeps( int numberOfBeeps )
    {
        this.numberOfBeeps = numberOfBeeps;
    }

    public void setPause( long milliseconds )
    {
        pause = milliseconds;
    }
    
    /**
     * The array is kept by reference rather than copied, so later changes made to it by the caller
     * show through getDependencies.
     */
    public void setDependencies( int[] dependOnRows )
    {
        this.dependOnRows = dependOnRows;
    }

    /**
     * addElement adds a element to the list of elements.
     */
    public void addElement( DisplayMessageElement element )
    {
        // Null elements are accepted; parseRow skips them, but they still count against isEmpty.
        elements.addElement( element );
    }

    /**
     * Get the is forced value.
     */
    public boolean isForced(  )
    {
        return isForced;
    }

    /**
     * Get the is clear value.
     */
    public boolean isClear(  )
    {
        return isClear;
    }

    /**
     * Get the is clear all value.
     */
    public boolean isClearAll(  )
    {
        return isClearAll;
    }

    /**
     * Get the number of beeps.
     */
    public int getNumberOfBeeps(  )
    {
        return numberOfBeeps;
    }

    /**
     * Get the pause value.
     */
    public long getPause(  )
    {
        return pause;
    }

    /**
     * Get the dependencies for this row.
     */
    public int[] getDependencies(  )
    {
        // Returns null until setDependencies is called, which the interface reads as no
        // outstanding dependencies.
        return dependOnRows;
    }
    
    /**
     * Is this empty
     */
    public boolean isEmpty(  )
    {
        return elements.isEmpty();
    }

    public Enumeration getElements(  )
    {
      return elements.elements();
    }
}
