package sts.drivers.common.displaymessage;

import java.util.Enumeration;

/**
 * A group of display elements together with its own clear, force, beep, pause and dependency
 * settings.
 */
public interface DisplayMessageElementContainer
{
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get all dependancies that have to be complied before this row is displayed.
     *
     * <p>NOTE: if this is null then either it has no dependancies or all dependancies have already been dealt with. When
     * this is the case, <code>isForced(  )</code> will return the same value that is to be used for
     * this row.
     *
     * @return  Oridinal rows that must be displayed before this row. Each entry must be between 0 and
     *          getNumberOfOrderedRows(  ).
     */
    int[] getDependencies(  );

    /**
     * Get the number of beeps.
     *
     * @pre  result >= 0
     */
    int getNumberOfBeeps(  );

    /**
     * Get the pause value.
     */
    long getPause(  );

    /**
     * Is this to clear just this row.
     */
    boolean isClear(  );

    /**
     * Is this to clear all.
     */
    boolean isClearAll(  );

    /**
     * Is this to be forced to the current row.
     */
    boolean isForced(  );

    /**
     * Is this empty
     */
    boolean isEmpty(  );

    /**
     * Get Enumeration of elements in container
     */
    Enumeration getElements(  );
}
