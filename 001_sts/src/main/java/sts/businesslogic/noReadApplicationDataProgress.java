/*
 * A lifecycle shell for the read-application-data progress role. It holds a parent terminal and an
 * open flag, and its one notification, readApplicationDataComplete, ignores its argument and does
 * nothing.
 */
package sts.businesslogic;

import sts.common.STSConstants;
import sts.common.Versioned;

public class noReadApplicationDataProgress
implements STSReadApplicationDataProgress, STSConstants, Versioned {

  /** The version of this module. */
  private final static String VERSION =
      "No ReadApplicationData Progress 1.00 24/05/2006";

  /** 
   * The parent terminal
   */
  private STSTerminal terminal;

  public String getVersion() {
    return VERSION;
  }

  private boolean state = false;

  public void setParent(STSTerminal terminal) {
    this.terminal = terminal;
  }

  /**
   * Opening throws STSBusinessLogicException until setParent has supplied a non-null terminal.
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

  public void readApplicationDataComplete(boolean displayActionCodeAdvice) {
  }
}
