package sts.drivers.common.displaymessage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The fixed four-row implementation; the row-taking methods all use one-based row numbers from 1
 * to 4.
 */
public class DisplayMessageImpl implements DisplayMessage
{
    //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

    private DisplayMessageRowImpl[]     orderedRows;
    private Vector  unorderedRows;
    private int     codeTable;
    private boolean isClearAll      = false;
    private int     numberOfBeeps = 0;
    private long    pause = 0;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayMessageImpl object.
     * 
     */
    public DisplayMessageImpl(  )
    {
        // All four rows are created up front, so getRow(1..4) never returns null.
        orderedRows     = new DisplayMessageRowImpl[4];
        unorderedRows   = new Vector(  );
        // A code table of -1 means that no code table has been chosen.
        codeTable       = -1;

        for( int row = 0; row < 4; ++row )
        {
            orderedRows[row]   = new DisplayMessageRowImpl(  );
        }
    }

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get the number of rows.
     * 
     */
    public int getNumberOfOrderedRows(  )
    {
        return 4;
    }

    /**
     * Get a specific row.
     *
     * @param  row  pre 
     * @invariant 
     * @pre     0 < row <= getNumberOfOrderedRows(  )
     */
    public DisplayMessageRow getRow( int row )
    {
        DisplayMessageRow result   = null;

        // One-based row numbers: row 1 maps to index 0. Out-of-range values return null instead of
        // throwing.
        if( ( row > 0 ) && ( row < 5 ) )
        {
            return orderedRows[row - 1];
        }

        return result;
    }

    /**
     * Get an Enumeration of the unorderes rows of prompts
     * 
     */
    public Enumeration getUnorderedElementContainerEnumeration(  )
    {
        return unorderedRows.elements(  );
    }

    /**
     * Set ClearAll.
     * 
     */
    public void setClearAll( boolean isClearAll )
    {
        this.isClearAll = isClearAll;
    }

    /**
     * Get isClearAll
     * 
     */
    public boolean isClearAll(  )
    {
        return isClearAll;
    }

    /**
     * Set Code Table.
     * 
     */
    public void setCodeTable( int codeTable )
    {
        this.codeTable = codeTable;
    }

    /**
     * Get the code table.
     * 
     */
    public int getCodeTable(  )
    {
        return codeTable;
    }

    /**
     * Set the number of beeps.
     * 
     */
    public void setNumberOfBeeps( int numberOfBeeps )
    {
        this.numberOfBeeps = numberOfBeeps;
    }

    /**
     * Get the number of beeps.
     * 
     */
    public int getNumberOfBeeps(  )
    {
        return numberOfBeeps;
    }

    /**
     * Set the pause value.
     * 
     */
    public void setPause( long milliseconds )
    {
        pause = milliseconds;
    }

    /**
     * Get the pause value.
     * 
     */
    public long getPause(  )
    {
        return pause;
    }

    /**
     * Add a new unordered prompts row to the display message.
     * 
     */
    public void addUnorderedElementContainer( DisplayMessageElementContainer row )
    {
        unorderedRows.addElement( row );
    }

    /**
     * Add a new element to a row of the display message.
     *
     * @param  row      pre 
     * @param  element  pre 
     * @invariant 
     * @pre     0 < row <= getNumberOfOrderedRows(  )
     * @pre     element !=null
     */
    public void addElementToRow( int row, DisplayMessageElement element )
    {
        // Out-of-range row numbers are silently ignored by this and every setter below rather than
        // raising an error.
        if( ( row > 0 ) && ( row < 5 ) )
        {
            orderedRows[row - 1].addElement( element );
        }
    }

    /**
     * Force a row to be displayed on the current row.
     *
     * @param  row       pre 
     * @param  isForced  pre 
     * @invariant 
     * @pre     0 < row <= getNumberOfOrderedRows(  )
     */
    public void forceRow( int row, boolean isForced )
    {
        if( ( row > 0 ) && ( row < 5 ) )
        {
            orderedRows[row - 1].setForced( isForced );
        }
    }

    /**
     * Set where the startColumn is on a row.
     *
     * @param  row          pre 
     * @param  startColumn  pre 
     * @invariant 
     * @pre     0 < row <= getNumberOfOrderedRows(  )
     */
    public void setRowStartColumn( int row, int startColumn )
    {
        if( ( row > 0 ) && ( row < 5 ) )
        {
            orderedRows[row - 1].setStartColumn( startColumn );
        }
    }

    /**
     * Set a row to be cleared.
     *
     * @param  row  pre 
     * @invariant 
     * @pre     0 < row <= getNumberOfOrderedRows(  )
     */
    public void setRowClear( int row )
    {
        if( ( row > 0 ) && ( row < 5 ) )
        {
            orderedRows[row - 1].setClear( true );
        }
    }

    /**
     * Set the row to be cleared or not.
     *
     * @param  row         pre 
     * @param  isClearAll  pre 
     * @invariant 
     * @pre     0 < row <= getNumberOfOrderedRows(  )
     */
    public void setRowClearAll( int row, boolean isClearAll )
    {
        if( ( row > 0 ) && ( row < 5 ) )
        {
            orderedRows[row - 1].setClearAll( isClearAll );
        }
    }

    /**
     * Set the number of beeps for a row to make.
     *
     * @param  row            pre 
     * @param  numberOfBeeps  pre 
     * @invariant 
     * @pre     0 < row <= getNumberOfOrderedRows(  )
     * @pre     numberOfBeeps >= 0
     */
    public void setRowBeeps( int row, int numberOfBeeps )
    {
        if( ( row > 0 ) && ( row < 5 ) )
        {
            orderedRows[row - 1].setBeeps( numberOfBeeps );
        }
    }

    /**
     * Set the pause time.
     *
     * @param  row           pre 
     * @param  milliseconds  pre 
     * @invariant 
     * @pre     0 < row <= getNumberOfOrderedRows(  )
     * @pre     milliseconds >= 0
     */
    public void setRowPause( int row, int milliseconds )
    {
        // The int milliseconds are widened to long for the row's pause.
        if( ( row > 0 ) && ( row < 5 ) )
        {
            orderedRows[row - 1].setPause( milliseconds );
        }
    }
    
    /**
     * Set the rows that this depends on.
     *
     * @param  row           pre 
     * @param  dependentRows pre 
     * @invariant 
     * @pre     0 < row <= getNumberOfOrderedRows(  )
     * @pre     all dependencies are between 0 and getNumberOfOrderedRows(  )
     */
    public void setRowDependancies( int row, int[] dependentRows )
    {
        if( ( row > 0 ) && ( row < 5 ) )
        {
            // The array is stored by reference; entries are not range-checked here.
            orderedRows[row - 1].setDependencies( dependentRows );
        }
    }
}
