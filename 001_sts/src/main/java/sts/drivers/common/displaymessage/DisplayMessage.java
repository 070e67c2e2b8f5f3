package sts.drivers.common.displaymessage;

import java.util.Enumeration;

/**
 * A display message of four ordered rows plus any number of unordered containers, with
 * message-wide clear, beep and pause settings.
 */
public interface DisplayMessage
{
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get the code table.
     */
    int getCodeTable(  );

    /**
     * Get the number of beeps.
     *
     * @pre  result >= 0
     */
    int getNumberOfBeeps(  );

    /**
     * Get the number of ordered rows.
     *
     * @pre  result >= 0
     */
    int getNumberOfOrderedRows(  );

    /**
     * Get the unordered container prompts.
     */
    Enumeration getUnorderedElementContainerEnumeration(  );

    /**
     * Get the pause value.
     */
    long getPause(  );

    /**
     * Gets the text from the specified <code>row</code>.
     *
     * @pre     0 < row <= getNumberOfOrderedRows(  )
     * @post    result != null
     * @return  result The requested row.
     */
    DisplayMessageRow getRow( int row );

    /**
     * Used to clear all rows.
     */
    boolean isClearAll(  );
}
