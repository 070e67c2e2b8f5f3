package sts.businesslogic;

import java.util.Vector;

import sts.common.STSAid;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;

public class menuCardHolderSelection extends basicCardHolderSelection implements
    STSConstants,
    STSEMVConstants,
    STSCardHolderSelection
{

// This is the version ID for code identification purposes
  public static final String version = "STS Menu Cardholder Selection 1.80 27/08/2009";


  public menuCardHolderSelection ()
  {
    super ();
  } // public menuCardHolderSelection ()

  public String getVersion ()
  {
    return version;
  }

  private boolean state = false;

  /** Test control switch.
  * */
  private static final boolean testMe  = false;

  /** Enable some of the debug
  * */
  private static final boolean debugMe  = false;

  /** Maximum APDU data size.
  * */
  private static final int MAX_APDU_DATA_SIZE = 255;

  public Object getCardholderConfirmation (final Object candidate, byte[] languagePreference, int issuerCodeTableIndex, int timeout)
  {
    Vector candidateList = new Vector ();
    candidateList.addElement (candidate);
    return getCardholderChoice (candidateList, languagePreference, issuerCodeTableIndex, timeout);
  } // public Object getCardholderConfirmation (final Object candidate, byte[] languagePreference, int issuerCodeTableIndex, int timeout)

  public Object getCardholderChoice (final Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeout)
  {
    STSAid candidate = (STSAid) terminal.cardHolderSelectionProgress.cardHolderSelectionStarted (candidateList, languagePreference, issuerCodeTableIndex, timeout);
    boolean issuerCodeTableIndexSupported = isICTISupported (issuerCodeTableIndex);
    if (candidate != null)
      {
        String label = getDisplayedApplication (candidate, issuerCodeTableIndexSupported, issuerCodeTableIndex);
        storeDisplayName (label, issuerCodeTableIndex);
        return terminal.cardHolderSelectionProgress.cardHolderSelectionComplete (candidate, candidateList);
      } // if (candidate != null)
    if (candidateList.isEmpty ())
      {
        storeDisplayName (null, issuerCodeTableIndex);
        return terminal.cardHolderSelectionProgress.cardHolderSelectionComplete (null, candidateList);
      } // if (candidateList.isEmpty ())

    // options and codeTables run parallel; entry i describes candidate i.
    String options[] = new String[candidateList.size()];
    int codeTables[] = new int[options.length];

    // Build the menu entries from the candidates and let the cardholder choose one
    String label;
    // Without issuer code table support each entry uses the display's current code table;
    // otherwise every entry uses the issuer table.
    if (!issuerCodeTableIndexSupported)
      {
        for (int i = 0; i < options.length; i++)
          {
            label = ((STSAid) candidateList.elementAt(i)).getLabel();
            // Unlike the base class, an empty label is kept here; only null or "<unknown>" fall
            // back to the name.
            if ((label == null) || (label.equals("<unknown>")))
              {
                label = ((STSAid) candidateList.elementAt(i)).getName();
              } // if ((label == null) || (label.equals("<unknown>")))
            options[i] = label;
            codeTables[i] = terminal.getCardHolderDisplay ().getCurrentCodeTable ();
          } // for (int i = 0; i < options.length; i++)
      } // if (!issuerCodeTableIndexSupported)
    else
      {
        for (int i = 0; i < options.length; i++)
          {
            label = STSEMVTerminal.getPreferredNameString ((STSAid) candidateList.elementAt (i), issuerCodeTableIndex);
            if ((label == null) || (label.equals("<unknown>")))
              {
                label = ((STSAid) candidateList.elementAt(i)).getLabel();
              } // if ((label == null) || (label.equals("<unknown>")))
            if ((label == null) || (label.equals("<unknown>")))
              {
                label = ((STSAid) candidateList.elementAt(i)).getName();
              } // if ((label == null) || (label.equals("<unknown>")))
            options[i] = label;
            codeTables[i] = issuerCodeTableIndex;
          } // for (int i = 0; i < options.length; i++)
      } // else of if (!issuerCodeTableIndexSupported)

    // Fire event to self to assist any registered display listeners
    fireApplicationSelectionDisplayEvent (candidateList);

    String select = terminal.registry.getLangString(terminal.getCardHolderDisplay ().getLanguage (), "20");
    // The prompt message is shown before the menu call, which blocks until a response or the
    // timeout.
    terminal.cardHolderDisplay.displayMessage (73);
    byte response[] = terminal.getCardHolderKeyPad ().getMenuOption (select, terminal.getCardHolderDisplay ().getCurrentCodeTable (), options, codeTables, timeout);
    if (response.length >= 2)
      {
        byte sw1 = response[response.length-2];
        byte sw2 = response[response.length-1];
        int parm = response[0] & 0xff;
        // A response is accepted only as three bytes: a one-based index within the list, then OK
        // status.
        if ((response.length == 3) &&
            (sw1 == STSSerialPortConstants.RESP_OK[0]) && (sw2 == STSSerialPortConstants.RESP_OK[1]) &&
            (parm > 0) && (parm <= candidateList.size()))
          {
            //See if card is still in - if not then must return that was cancelled.
            candidate=(STSAid) candidateList.elementAt(parm-1);
            // A card removed during the menu turns a valid choice into no selection.
            if (!terminal.smartCardReader.isCardIn())
              return terminal.cardHolderSelectionProgress.cardHolderSelectionComplete (null, candidateList);
            return terminal.cardHolderSelectionProgress.cardHolderSelectionComplete (candidate, candidateList);
          }
        else if ((sw1 == STSSerialPortConstants.CANCELLED_BY_USER[0] && sw2 == STSSerialPortConstants.CANCELLED_BY_USER[1]) || (sw1 == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[0] && sw2 == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[1]))
          {
            terminal.logging.log (this, 0, 3, "menuCardHolderSelection cancelled or timed out");
            return terminal.cardHolderSelectionProgress.cardHolderSelectionComplete (null, candidateList);
          } // else if (cancelled by user or timeout has expired)
      } // if (response.length >= 2)
    // Unexpected responses, including those shorter than two bytes, end with no selection.
    terminal.logging.log (this, 0, 3, "menuCardHolderSelection menu command returned unexpected response", response);
    return terminal.cardHolderSelectionProgress.cardHolderSelectionComplete (null, candidateList);
  } // public Object getCardholderChoice (final Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeout)

  public void setParent (STSTerminal terminal)
  {
    this.terminal = (STSEMVTerminal) terminal;
    terminal.addDisplayMessageSource (displayListeners);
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

  /** The displayListeners.
  * */
  private final DisplayMessageListenersManager displayListeners = new DisplayMessageListenersManager ();

  protected DisplayMessageListenersManager getDisplayListenersManager ()
  {
    return displayListeners;
  } // protected DisplayMessageListenersManager getDisplayListenersManager ()

  /** The label for the application selected.
  * */
  private String displayAppString = null;

} // public class menuCardHolderSelection extends basicCardHolderSelection implements...
