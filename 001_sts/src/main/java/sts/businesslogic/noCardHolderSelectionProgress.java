package sts.businesslogic;

import java.util.Vector;

import sts.common.STSAid;
import sts.common.STSConstants;

/**
 * Records the cardholder's application choice without any user interaction, so selection proceeds
 * with whatever the caller reports.
 */
public class noCardHolderSelectionProgress
implements
    STSConstants,
    STSCardHolderSelectionProgress {

  /**
   * The version of this module.
   */
  private final static String version =
      "No Card Holder Selection Progress 1.20 27/06/2008";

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
   * The parent, from which we get associate objects such as logging.
   */
  protected STSTerminal terminal;

  /**
   * The candidate list
   */
  private Vector candidateList = null;

  /**
   * The language preference information from the ICC
   */
  private byte [] languagePreference = null;

  /**
   * The issuer code table index passed in when selection started.
   */
  private int issuerCodeTableIndex = 0;

  /**
   * Time allowed for the cardholder to make a choice.
   */
  private int timeout = 0;

  /**
   * The application chosen by the cardholder, or null if none.
   */
  private Object applicationChoice = null;

  /********************************************************************
   * Parameters that we can set using set methods
   ********************************************************************/

  /**
   * Not used by this implementation.
   */
  private boolean applicationChoiceSet = false;


  /********************************************************************
   * Operations
   ********************************************************************/

  public Object cardHolderSelectionStarted(
      Vector candidateList,
      byte [] languagePreference,
      int issuerCodeTableIndex,
      int timeout) {
    // Requires setParent to have been called and candidateList to be non-null; either being null
    // throws NullPointerException here, before any state is stored.
    terminal.logging.log(this,
        0,
        3,
        "cardHolderSelectionStarted: candidate list contains "
            + candidateList.size()
            + " elements");
    this.candidateList = candidateList;
    this.languagePreference = languagePreference;
    this.issuerCodeTableIndex = issuerCodeTableIndex;
    this.timeout = timeout;

    /* Reset our attributes to hold the result of the operation
     */
    applicationChoice = null;

    // Always returns null, so the caller gets no choice from the start of selection.
    return applicationChoice;
  }

  /**
   * A null aid means no application was selected; otherwise aid must be an STSAid or the cast
   * throws ClassCastException.
   */
  public Object cardHolderSelectionComplete(
      Object aid,
      Vector candidateList) {
    if (aid == null) {
      terminal.logging.log(this,
          0,
          3,
          "cardHolderSelectionComplete: no application selected");
    } else {
      terminal.logging.log(this,
          0,
          3,
          "cardHolderSelectionComplete: selected: " +
              ((STSAid) aid).getAidString() +
              "(" +
              ((STSAid) aid).getLabel() +
              ")");
    }
    // The candidate list passed in here replaces the one stored when selection started.
    this.candidateList = candidateList;
    applicationChoice = aid;
    return applicationChoice;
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

  public Vector getCandidateList() {
    return candidateList;
  }

  public byte [] getLanguagePreference() {
    return languagePreference;
  }

  public int getIssuerCodeTableIndex() {
    return issuerCodeTableIndex;
  }

  public int getAppSelTimeout() {
    return timeout;
  }

  public Object getApplicationChoice() {
    return applicationChoice;
  }

  public void setApplicationChoice(Object application) {
    this.applicationChoice = application;
  }
}
