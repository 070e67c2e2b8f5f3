package sts.businesslogic;

public class basicPinVerificationNoPinTryCnt extends basicPinVerification
{
  /** Code version.
  * */
  private static final String version = "Basic PIN Verification No Pin Try Counter 1.40 27/06/2008";
  /**
   * -1 reports the PIN try count as unavailable to the base verification.
   */
  @Override
  protected int getPinTriesLeft()
  {
    return -1;
  } // protected int getPinTriesLeft()
} // public class basicPinVerificationNoPinTryCnt extends basicPinVerification
