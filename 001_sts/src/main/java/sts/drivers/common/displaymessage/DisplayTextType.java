package sts.drivers.common.displaymessage;

/**
 * A type-safe enumeration with exactly three instances, because the constructor is private;
 * compare instances by reference.
 */
class DisplayTextType{

    //~ Static variables/initializers //////////////////////////////////////////////////////////////////////////////////

    public static final DisplayTextType TEXT = new DisplayTextType("text");
    public static final DisplayTextType MENU = new DisplayTextType("menu");
    public static final DisplayTextType PIN_PROMPT = new DisplayTextType("pinPrompt");

    //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

    private String type;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayTextType object.
     *
     * @param  type  pre 
     * @invariant 
     * @pre     type != null
     */
    private DisplayTextType( String type ){
        this.type   = type;
    }
}
