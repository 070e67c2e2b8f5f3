package sts.businesslogic;

public class enhancedPinVerificationNoPinTryCnt extends basicPinVerificationNoPinTryCnt
{
  /** Code version.
  * */
  private static final String version = "Enhanced PIN Verification 1.20 15/06/2009";

  protected byte[] executePINCheck (boolean firstPasswordAttempt, int tries, byte[] initialFormattedPin, int pinMode)
  {
    byte[] ret;
    displayBeforeEnhancedPinCheck (firstPasswordAttempt, tries);

    // Cancel control is set to 3 for the keypad check and reset to 0 afterwards, so a later check
    // never sees a stale state.
    setPinCancelControl (3);

    ret = terminal.cardHolderKeyPad.checkPIN (initialFormattedPin, pinMode);
    // Map the cancel control state and the keypad status onto the PIN results
    int cancelcontrol = getPinCancelControl();
    // State 1 maps to a cancelled transaction whatever the keypad returned.
    if(cancelcontrol == 1)
    {
      ret = STSPinVerification.PIN_TRANSACTION_CANCELLED;
    }
    else if((ret[0]==(byte)0x8E)&&(ret[1]==(byte)0x0B) && cancelcontrol!=2)
    {
      ret = STSPinVerification.PIN_TIME_OUT;
    } // else if((ret[0]==(byte)0x8E)&&(ret[1]==(byte)0x0B) && cancelcontrol!=2)
    setPinCancelControl (0);
    return ret;
  } // protected byte[] executePINCheck (...)

} // public class enhancedPinVerificationNoPinTryCnt extends basicPinVerificationNoPinTryCnt
