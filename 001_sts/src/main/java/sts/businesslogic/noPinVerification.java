package sts.businesslogic;

import sts.common.STSConstants;

/**
 * This class provides a minimal implementation of the PIN verification component.
 *
 * It passes the PIN data straight to the card holder key pad's PIN check
 * and returns its result.
 */

public class noPinVerification
implements STSPinVerification, STSConstants {

  /** 
   * The version of this module.
   */
  private final static String version = "No PIN Verification 1.30 03/12/2007";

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
   * The parent, from which we get the card holder key pad and so on
   */
  protected STSTerminal terminal = null;

  /** 
   * This attribute is read/write under synchronized thread safe getter/setter
   * guard.
   */
  private int pinCancelControl = 0;

  /********************************************************************
   * Operations
   ********************************************************************/

  public byte[] verifyPIN(byte[] pinData, int pinType) {
    // When not opened, logs and returns the cancelled result without touching the key pad;
    // terminal must still be set or the logging call throws.
    if (state == false) {
      terminal.logging.log(this,
          0,
          0,
          "Control not opened");
      return PIN_TRANSACTION_CANCELLED;
    } else {
      // Always passes first try and -1, so the tries left count is reported as unknown.
      return executePINCheck(true, -1, pinData, pinType);
    }
  }

  /********************************************************************
   * Methods common to all classes
   ********************************************************************/

  public String getVersion() {
    return version;
  }

  /**
   * Synchronized so a cancel code written from another thread is seen by readers; this class never
   * reads it itself.
   */
  public synchronized void setPinCancelControl(int code) {
    pinCancelControl = code;
  }

  public synchronized int getPinCancelControl() { 
    return pinCancelControl;
  }

  public void setParent(STSTerminal terminal) {
    this.terminal = terminal;
  }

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

  protected int getPinTriesLeft() {
    // Always -1, the same unknown-count convention pinProgress uses.
    return -1;
  }

  protected byte[] executePINCheck(
      boolean isFirstTry,
      int triesLeft,
      byte[] pinData,
      int pinType) {
    // Returns the key pad's result unchanged, including null.
    return terminal.cardHolderKeyPad.checkPIN(pinData, pinType);
  }
}
