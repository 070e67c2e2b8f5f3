/*
 * Logs PIN entry progress and the final PIN verification outcome through the parent terminal's
 * logging object. It shows nothing to a cardholder, and pinProgress and pinComplete always return
 * 0 whatever their input. setParent must be called before open, and open before use. Both
 * operations go through terminal.logging, so calling them with no parent set fails with a
 * NullPointerException.
 */
package sts.businesslogic;

import sts.common.STSConstants;

public class noPinProgress
implements STSPinProgress, STSConstants {

  /** 
   * The version of this module.
   */
  private final static String version = "No PIN Progress 1.30 27/06/2008";

  /********************************************************************
   * Internal state
   ********************************************************************/

  /**
   * This attribute is set to true when this object has been opened
   */
  private boolean state = false;

  /********************************************************************
   * Parameters set by calling the companion object interface
   ********************************************************************/

  /** 
   * The parent, from which we get the logging object and so on
   */
  protected STSTerminal terminal;

  /********************************************************************
   * Operations
   ********************************************************************/

  public int pinProgress(
      boolean isFirstTry,
      int triesLeft) {
    // A negative tries-left count is logged as unknown rather than as a number. For example,
    // pinProgress(true, -1) logs "first try and tries left: <unknown>".
    if (triesLeft < 0) {
      terminal.logging.log(this, 0, 3,
          "pinProgress: " +
            (isFirstTry ? "first " : "next ") +
            "try and tries left: <unknown>");
    } else {
      // When exactly one try remains, the message is tagged LAST TRY. For example,
      // pinProgress(false, 1) logs "next try and tries left: 1 LAST TRY".
      terminal.logging.log(this, 0, 3,
        "pinProgress: " +
            (isFirstTry ? "first " : "next ")  +
            "try and tries left: " +
            triesLeft +
            ((triesLeft == 1) ? " LAST TRY" : ""));
    }
    return 0;
  }

  /**
   * Logs a readable description of the PIN verification result code.
   */

  public int pinComplete(int result) {
    String message = "";
    // Codes 0 to 8 map to fixed texts, and only 0 is reported as satisfactory. Any other value,
    // including a negative one, falls to the default branch, which embeds the raw code; for
    // example, 12 gives "Unknown result code (12)".
    switch(result) {
      case 0:
        message = "PIN verification satisfactory";
        break;
      case 1:
        message = "PIN verification failed - PIN try limit exceeded";
        break;
      case 2:
        message = "PIN verification failed - PIN pad failure";
        break;
      case 3:
        message = "PIN verification failed - PIN verification method not supported";
        break;
      case 4:
        message = "PIN verification failed - Time-out on PIN entry";
        break;
      case 5:
        message = "PIN verification failed - PIN counter does not decrement";
        break;
      case 6:
        message = "PIN verification failed - PIN verification bypassed";
        break;
      case 7:
        message = "PIN verification failed - Transaction cancelled";
        break;
      case 8:
        message = "PIN verification failed - Unexpected result from card";
        break;
      default:
        message = "PIN verification failed - Unknown result code (" + result + ")";
        break;
    }
    terminal.logging.log(this, 0,
        3,
        "pinComplete: " + message);
    return 0;
  }

  /********************************************************************
   * Methods common to all classes
   ********************************************************************/

  public String getVersion() {
    return version;
  }

  public void setParent(STSTerminal terminal) {
    this.terminal = terminal;
  }

  /**
   * Opening is refused without a parent because every logging call goes through terminal. Opening
   * sets only the flag, so calling it again is harmless.
   */
  public void open() throws STSBusinessLogicException {
    if (terminal == null) {
      throw new STSBusinessLogicException("parent has not been set");
    }

    state = true;
  }

  public void close() {
    state = false;
  }

  public boolean getState() {
    return state;
  }

  /********************************************************************
   * Closing of operations
   ********************************************************************/

  public boolean isFirstTry() {
    // dummy
    return true;
  }
  
  public int getTriesLeft() { 
    return 0; // dummy
  }
  
  public int getResult() {
    return 8; // reasonable dummy!
  }

  public void setPinProgress(int pinProgress) {
  }
  public void setPinComplete(int pinComplete) {
  }
}
