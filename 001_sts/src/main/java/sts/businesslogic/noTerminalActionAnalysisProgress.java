/*
 * A lifecycle shell for the terminal action analysis progress role. After setParent and open, it
 * passes each analysis result back unchanged, online or offline, so this object never alters the
 * caller's outcome.
 */
package sts.businesslogic;

import sts.common.STSConstants;
import sts.common.Versioned;

public class noTerminalActionAnalysisProgress
implements STSTerminalActionAnalysisProgress, STSConstants, Versioned {

  /** The version of this module. */
  private final static String VERSION =
      "No Terminal Action Analysis Progress 1.00 04/06/2008";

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
   * Opening throws STSBusinessLogicException if no parent has been set. Close only clears the flag
   * and needs no parent.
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

  /**
   * Returns taaResult exactly as received.
   */
  public int terminalActionAnalysisComplete(int taaResult) {
    return taaResult;
  }

  public int offlineTerminalActionAnalysisComplete(int taaResult) {
    return taaResult;
  }
}
