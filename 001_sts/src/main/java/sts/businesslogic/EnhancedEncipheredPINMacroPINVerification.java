/*
 * Passes the fixed flags true, true to basicPinVerification and adds nothing else.
 */
package sts.businesslogic;

public class EnhancedEncipheredPINMacroPINVerification extends basicPinVerification
{
    public EnhancedEncipheredPINMacroPINVerification()
    {
        super(true, true);
    }
}
