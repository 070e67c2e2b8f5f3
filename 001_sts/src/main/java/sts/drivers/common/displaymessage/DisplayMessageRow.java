package sts.drivers.common.displaymessage;

import sts.common.LanguageRegistry;

/**
 * An ordered display row that has a start column and can render its elements to a string.
 */
public interface DisplayMessageRow extends DisplayMessageElementContainer
{
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Return the start column for this row.
     *
     * @pre  result > 0
     */
    int getStartColumn(  );

    /**
     * Assemble the text of this row.
     */
    String parseRow( LanguageRegistry registry, String currentLanguage );
}
