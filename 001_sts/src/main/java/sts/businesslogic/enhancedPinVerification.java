package sts.businesslogic;

/**
* Enhanced PIN Verification business logic class.
*/
public class enhancedPinVerification extends basicPinVerification
{
  /** Code version.
  * */
  private static final String version = "Enhanced PIN Verification 1.70 27/06/2008";

  /** Constructor.
  * */
  public enhancedPinVerification ()
  {
    // Flags passed to the base class select its enhanced behaviour.
    super (true, false);
  } // public enhancedPinVerification ()
} // public class enhancedPinVerification extends basicPinVerification
