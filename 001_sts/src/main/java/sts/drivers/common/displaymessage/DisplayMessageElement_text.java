package sts.drivers.common.displaymessage;

/**
 * An element holding literal text that is appended to the row as given, with no lookup.
 */
public class DisplayMessageElement_text extends DisplayMessageElement
{
    //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

    String text = null;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayMessageElement_text object.
     *
     * @param  text  pre 
     * @invariant 
     * @pre     text !=null
     */
    public DisplayMessageElement_text( String text )
    {
        this.text = text;
    }
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get the text value.
     */
    public String getText(  )
    {
        // The text is returned as stored, so a null passed to the constructor comes back as null
        // and is concatenated by parseRow as "null".
        return text;
    }
}
