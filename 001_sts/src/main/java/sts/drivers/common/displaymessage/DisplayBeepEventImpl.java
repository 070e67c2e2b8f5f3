package sts.drivers.common.displaymessage;

/**
 * Holds the beep count that DisplayTextListenersManager.beep passes to every listener.
 */
public class DisplayBeepEventImpl implements DisplayBeepEvent{
  //~ Instance variables /////////////////////////////////////////////////////////////////////////////////////////////

  int beeps;

  //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Creates a new DisplayBeepEventImpl object.
   *
   * @param  numberOfTimesToBeep  number of times that the beeper needs to be activated
   * @pre  numberOfTimesToBeep >= 0
   */
  public DisplayBeepEventImpl( int numberOfTimesToBeep ) {
    // The value is stored as given, so a negative count is only kept out by the caller's
    // precondition.
    beeps = numberOfTimesToBeep;
  }

  //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Gets the number of times that the beeper needs to be activated.
   *
   * @pre     beeps  >= 0
   * @return  number of times that the beeper needs to be activated. Note: the return is protected by the precondition
   *          and cannot be negative.
   */
  public int getNumberOfBeeps(  ) {
    return beeps;
  }
}
