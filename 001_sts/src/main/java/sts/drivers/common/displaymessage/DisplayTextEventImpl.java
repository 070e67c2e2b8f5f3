package sts.drivers.common.displaymessage;

/**
 * A text event; constructors that take no position use -1 for both column and row, and every
 * constructor sets the code table to -1.
 */
public class DisplayTextEventImpl implements DisplayTextEvent
{
    //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

    DisplayTextType type;
    int column;
    int row;
    String[] text;
    boolean clearRow;
    boolean clearAll;
    int codeTable;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayTextEventImpl object.
     *
     * @param  text  pre 
     * @invariant 
     * @pre     text != null
     */
    public DisplayTextEventImpl( String text ){
        this.codeTable   = -1;
        type             = DisplayTextType.TEXT;
        column           = -1;
        row              = -1;
        // A single string is wrapped as a one-line array, so getText always returns an array.
        this.text        = new String[]{ text };
        this.clearRow    = false;
        this.clearAll    = false;
    }

    /**
     * Creates a new DisplayTextEventImpl object.
     *
     * @param  column  pre 
     * @param  row     pre 
     * @param  text    pre 
     * @invariant 
     * @pre     column >= 0
     * @pre     row >=0
     * @pre     text != null
     */
    public DisplayTextEventImpl( int column, int row, String text ){
        this.codeTable   = -1;
        type             = DisplayTextType.TEXT;
        this.column      = column;
        this.row         = row;
        this.text        = new String[]{ text };
        this.clearRow    = false;
        this.clearAll    = false;
    }

    /**
     * Creates a new DisplayTextEventImpl object.
     *
     * @param  column    pre 
     * @param  row       pre 
     * @param  text      pre 
     * @param  clearRow  pre 
     * @param  clearAll  pre 
     * @invariant 
     * @pre     column >= 0
     * @pre     row >=0
     * @pre     text != null
     */
    public DisplayTextEventImpl( int column, int row, String text, boolean clearRow, boolean clearAll ){
        this.codeTable   = -1;
        type             = DisplayTextType.TEXT;
        this.column      = column;
        this.row         = row;
        this.text        = new String[]{ text };
        this.clearRow    = clearRow;
        this.clearAll    = clearAll;
    }

    /**
     * Creates a new DisplayTextEventImpl object.
     *
     * @param  type  pre 
     * @param  text  pre 
     * @invariant 
     * @pre     type != null
     * @pre     text != null
     */
    public DisplayTextEventImpl( DisplayTextType type, String[] text ){
        this.codeTable   = -1;
        this.type        = type;
        column           = -1;
        row              = -1;
        // The array is kept by reference, not copied.
        this.text        = text;
        this.clearRow    = false;
        this.clearAll    = false;
    }

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set the code table to use for this display.
     * 
     */
    public void setCodeTable( int codeTable ){
        this.codeTable   = codeTable;
    }

    /**
     * Get the string that this event is to display.
     * 
     */
    public String[] getText(  ){
        return text;
    }

    /**
     * Get the column of where this is to start.
     * 
     */
    public int getColumn(  ){
        return column;
    }

    /**
     * Get the row that this string is to start on.
     * 
     */
    public int getRow(  ){
        return row;
    }

    /**
     * Get whether to clear the row or not.
     * 
     */
    public boolean clearRow(  ){
        return clearRow;
    }

    /**
     * Get whether it's to be cleared or not.
     * 
     */
    public boolean clearAll(  ){
        return clearAll;
    }

    /**
     * Get the code table for this display.
     * 
     */
    public int getCodeTable(  ){
        return codeTable;
    }

    /**
     * Gets the type of this text.
     * 
     */
    public DisplayTextType getType(  ){
        return type;
    }
}
