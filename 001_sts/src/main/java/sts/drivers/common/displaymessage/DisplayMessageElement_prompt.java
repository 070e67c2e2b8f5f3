package sts.drivers.common.displaymessage;

import sts.common.LanguageRegistry;

/**
 * An element whose text is looked up in a LanguageRegistry by key, optionally in a fixed language.
 */
public class DisplayMessageElement_prompt extends DisplayMessageElement
{
    //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

    String prompt;
    String language;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new DisplayMessageElement_prompt object.
     *
     * @param  prompt  pre 
     * @invariant 
     * @pre     prompt !=null
     */
    public DisplayMessageElement_prompt( String prompt )
    {
        this.prompt     = prompt;
        // With no language set, getText uses the caller's current language.
        this.language   = null;
    }

    /**
     * Creates a new DisplayMessageElement_prompt object.
     *
     * @param  prompt    pre 
     * @param  language  pre 
     * @invariant 
     * @pre     prompt !=null
     * @pre     language != null
     */
    public DisplayMessageElement_prompt( String prompt, String language )
    {
        this.prompt     = prompt;
        this.language   = language;
    }
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get the text value for the prompt.
     *
     * @param  registry         pre 
     * @param  currentLanguage  pre 
     * @invariant 
     * @pre     registry !=null
     * @pre     currentLanguage != null
     */
    public String getText( LanguageRegistry registry, String currentLanguage )
    {
        String result = null;

        // A null or empty key skips the lookup, so the element renders as an empty string.
        if( ( prompt != null ) && ( prompt.length(  ) > 0 ) )
        {
            // Only a two-letter language code overrides the caller's language; any other length is
            // ignored.
            if( ( language != null ) && ( language.length(  ) == 2 ) )
            {
                currentLanguage   = language;
            }

            result   = registry.getLangString( currentLanguage, prompt );
        }

        // A missing registry entry also becomes an empty string, so callers never receive null
        // from this method.
        if( result == null )
        {
            result   = "";
        }

        return result;
    }
}
