/*
 * Carries a display message together with the language registry its prompt elements are resolved
 * against.
 */
package sts.drivers.common.displaymessage;

import sts.common.LanguageRegistry;

public interface DisplayMessageEvent
{
    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    DisplayMessage getMessage(  );

    LanguageRegistry getRegistry(  );
}
