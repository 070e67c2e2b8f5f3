package sts.businesslogic;

import java.util.Vector;

import sts.common.STSConstants;

public class noCardHolderLanguageSelectionProgress implements
    STSCardHolderLanguageSelectionProgress,
    STSConstants {


  private Vector languageCandidates = null;

  private byte[] languagePreference = null;
  private int issuerCodeTableIndex = -1;

  /** Reference to the parent Terminal object.
  **/
  private STSTerminal terminal;

  private boolean state = false;

  private int timeout = 0;


  public void setParent (STSTerminal terminal)
  {
    this.terminal = terminal;
  } // public void setParent (STSTerminal terminal)

  public void open () throws STSBusinessLogicException
  {
    if (terminal == null)
    {
      throw new STSBusinessLogicException ("parent has not been set");
    } // if (terminal == null)
    state = true;
  } // public void open () throws STSBusinessLogicException

  public void close ()
  {
    state = false;
  } // public void close ()

  public boolean getState ()
  {
    return state;
  } // public boolean getState ()

  /**
   * The candidate list is stored and returned as given, so the whole list is offered unchanged.
   */
  public Vector languageSelectionStarted (Vector candidates, byte[] languagePreference, int issuerCodeTableIndex, int timeout)
  {
    this.languagePreference = languagePreference;
    languageCandidates = candidates;
    this.issuerCodeTableIndex = issuerCodeTableIndex;
    this.timeout = timeout;
    return languageCandidates;
  } // public Vector languageSelectionStarted (Vector candidates, byte[] languagePreference, int issuerCodeTableIndex, int timeout)

  /**
   * Replaces the candidate list with the single choice, which can be null.
   */
  public String languageSelectionComplete (String choice, final Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex)
  {
    setLanguageChoice (choice);
    return choice;
  } // public String languageSelectionComplete (String choice, final Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex)

  public Vector getLanguageChoiceList ()
  {
    return languageCandidates;
  } // public Vector getLanguageChoiceList ()

  public void setLanguageChoiceList (Vector candidates)
  {
    languageCandidates = candidates;
  } // public void setLanguageChoiceList (Vector candidates)

  /**
   * A choice is reported only once the list holds exactly one entry; an empty or multi-entry list
   * means none yet.
   */
  public String getLanguageChoice ()
  {
    if (languageCandidates == null)
    {
      return null;
    } // if (languageCandidates == null)
    if (languageCandidates.size () == 0)
    {
      return null;
    } // if (languageCandidates.size () == 0)
    if (languageCandidates.size () > 1)
    {
      return null;
    } // if (languageCandidates.size () > 1)
    return (String) languageCandidates.elementAt (0);
  } // public String getLanguageChoice ()

  /**
   * Replaces rather than edits the list, so a Vector passed earlier by a caller is left unchanged.
   */
  public void setLanguageChoice (String candidate)
  {
    languageCandidates = new Vector (1);
    languageCandidates.addElement (candidate);
  } // public void setLanguageChoice (String candidate)

  public byte[] getLanguagePreference ()
  {
    return languagePreference;
  } // public byte[] getLanguagePreference ()

  public int getIssuerCodeTableIndex ()
  {
    return issuerCodeTableIndex;
  } // public int getIssuerCodeTableIndex ()

  public int getLangSelTimeout ()
  {
    return timeout;
  } // public int getLangSelTimeout ()

} // public class noCardHolderLanguageSelectionProgress implements  ...
