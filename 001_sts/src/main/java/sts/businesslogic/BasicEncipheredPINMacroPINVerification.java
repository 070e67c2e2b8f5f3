/*
 * Passes the fixed flags false, true to basicPinVerification and adds nothing else.
 */
package sts.businesslogic;

public class BasicEncipheredPINMacroPINVerification extends basicPinVerification
{
    public BasicEncipheredPINMacroPINVerification()
    {
        super(false, true);
    }
}
