package sts.drivers.common.displaymessage;

import sts.common.LanguageRegistry;

/**
 * A row that starts at column 1 by default and concatenates its elements in insertion order.
 */
public class DisplayMessageRowImpl extends DisplayMessageElementContainerImpl implements DisplayMessageRow
{
    //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

    protected int startColumn;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayMessageRowImpl object.
     * 
     */
    public DisplayMessageRowImpl(  )
    {
        startColumn                       = 1;
    }

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets which column this row is to start on. 1-based.
     *
     * @param  column  pre 
     * @invariant 
     * @pre     result > 0
     */
    public void setStartColumn( int column )
    {
        // The column is not validated here; values below 1 are stored as given.
        startColumn   = column;
    }

    /**
     * assemble the text
     *
     * @param  registry         pre 
     * @param  currentLanguage  pre 
     * @invariant 
     * @pre     registry !=null
     * @pre     currentLanguage != null
     */
    public String parseRow( LanguageRegistry registry, String currentLanguage )
    {
        String                      result          = "";
        DisplayMessageElement          element         = null;
        DisplayMessageElement_text     textElement     = null;
        DisplayMessageElement_prompt   promptElement   = null;
        String                      langStr         = null;

        // Elements are joined in insertion order with no separator; for example, text "A" followed
        // by a prompt that resolves to "B" gives "AB".
        for( int i = 0; i < elements.size(  ); ++i )
        {
            element   = ( DisplayMessageElement )elements.elementAt( i );

            if( element != null )
            {
                // Exact class comparison: subclasses of the text or prompt element, and any other
                // element type, are skipped and add nothing to the row.
                if( element.getClass(  ) == DisplayMessageElement_text.class )
                {
                    textElement   = ( DisplayMessageElement_text )element;
                    result        = result + textElement.getText(  );
                }
                else
                {
                    if( element.getClass(  ) == DisplayMessageElement_prompt.class )
                    {
                        promptElement   = ( DisplayMessageElement_prompt )element;

                        // a two-letter language on the prompt overrides the current language
                        langStr         = promptElement.language;

                        // The override is applied to currentLanguage for the rest of the loop, so
                        // later prompts without their own language also use it.
                        if( ( langStr != null ) && ( langStr.length(  ) == 2 ) )
                        {
                            currentLanguage   = langStr;
                        }

                        result   = result + promptElement.getText( registry, currentLanguage );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Return the start column for this row.
     * 
     */
    public int getStartColumn(  )
    {
        return startColumn;
    }
}
