package sts.drivers.common.displaymessage;

/**
 * Low-level text, menu or PIN prompt output for a display, together with clear flags and a code
 * table.
 */
public interface DisplayTextEvent
{
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the text to be displayed.
     *
     * @return  Returns the text that is to be displayed.
     */
    String[] getText(  );
    
    /**
     * Gets the column of where to start displaying the text.
     *
     * @return  Returns the column to start displaying text
     */
    int getColumn(  );

    /**
     * Gets the row of where to start displaying the text.
     *
     * @return  Returns the row to start displaying text
     */
    int getRow(  );

    /**
     * Gets the type of this text.
     *
     * @return Returns the display type to view this as.
     */
    DisplayTextType getType(  );
    
    boolean clearRow(  );
    
    boolean clearAll(  );
    
    int getCodeTable(  );
}
