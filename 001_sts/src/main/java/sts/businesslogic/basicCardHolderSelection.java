package sts.businesslogic;

import java.util.Enumeration;
import java.util.Vector;

import sts.common.STSAid;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSLanguageUtilities;
import sts.common.STSSmartNSConstants;
import sts.drivers.common.displaymessage.DisplayMessageElement_text;
import sts.drivers.common.displaymessage.DisplayMessageImpl;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;
import sts.drivers.common.displaymessage.DisplayMessageMenuImpl;

/**
Basic Card Holder Selection business logic class.
Each candidate's label is shown in turn and the cardholder answers with a key press:
key 13 selects the shown candidate, key 27 moves on to the next candidate, and any other
key repeats the prompt; after three such keys the list is abandoned.
When no candidate has been chosen and the card is still in, a message is shown and
key 13 restarts the list from the first candidate. Otherwise the candidate list is
cleared and STSCardHolderSelectionProgress.cardHolderSelectionComplete(null) is returned.
<P>
**/
public class basicCardHolderSelection implements
    STSConstants,
    STSEMVConstants, 
    STSSmartNSConstants,
    STSCardHolderSelection
{

/** Constructor.
* */
  public basicCardHolderSelection ()
  {
    super ();
  } // public basicCardHolderSelection ()

/** Code version.
* */
  public static final String version = "STS Basic Cardholder Selection 2.40 27/08/2009";

  public String getVersion ()
  {
	return "STS Basic Cardholder Selection 2.40 27/08/2009";
  }

  private boolean state = false;
  /** Reference to the parent Terminal object.
  * */
  protected STSEMVTerminal terminal = null;

  /** Cardholder confirmation.
  This method is called by the Kernel to obtain the cardholder's confirmation(Y/N) of a chosen applicationAID
  @param candidate =  Instance of a STSAid class
  @param languagePreference =  Preferred languages reported by the card selected
  @param issuerCodeTableIndex =  Index of code table specified by the card
  @param timeout =  Timeout for the operation
  @return = The candidate object if action was confirmed, or null if it was denied 
  **/
  public Object getCardholderConfirmation (final Object candidate, byte[] languagePreference, int issuerCodeTableIndex, int timeout)
  {
    Vector candidateList = new Vector ();
    candidateList.addElement (candidate);
    return  getCardholderChoice (candidateList, languagePreference, issuerCodeTableIndex, timeout);

  }

  /** Cardholder choice.  
  This method is called by the Kernel to get the cardholder's choice of a chosen applicationAID.
  @param candidateList =  Vector of STSAid objects
  @param languagePreference =  Preferred languages reported by the card selected
  @param issuerCodeTableIndex =  Index of code table specified by the card
  @param timeout =  Timeout for the operation
  @return = The selected candidate object, or null if it was denied 
  **/
  public Object getCardholderChoice (final Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeout)
  {
    boolean issuerCodeTableIndexSupported = isICTISupported (issuerCodeTableIndex);
    Enumeration list;
    String label;
    byte[] key;


    // A non-null candidate from the progress hook bypasses the keypad entirely; its label is still
    // stored so DF27 matches the choice.
    STSAid candidate = (STSAid) terminal.cardHolderSelectionProgress.cardHolderSelectionStarted (candidateList, languagePreference, issuerCodeTableIndex, timeout);

    if (candidate != null)
    {
      label = getDisplayedApplication (candidate, issuerCodeTableIndexSupported, issuerCodeTableIndex);
      storeDisplayName (label, issuerCodeTableIndex);
      return terminal.cardHolderSelectionProgress.cardHolderSelectionComplete (candidate, candidateList);
    } // if (candidate != null)

    // An empty list returns at once with no prompt, and DF27 is set to an empty label.
    if (candidateList.isEmpty ())
      {
      storeDisplayName (null, issuerCodeTableIndex);
      return terminal.cardHolderSelectionProgress.cardHolderSelectionComplete (null, candidateList);
      } // if (candidateList.isEmpty ())   
    
    // Each pass of this loop walks the whole candidate list from the first entry; it repeats only
    // while the cardholder answers the restart prompt with key 13 and the card is still in.
    do
    {
      list = candidateList.elements ();
      candidates:
      while (list.hasMoreElements ())
      {
        candidate = (STSAid) list.nextElement ();
        try
        {
          // Issuer code table index of the candidate
          STSBerTlv tlv = (STSBerTlv) candidate.iccData.get("9F11");
          // When the candidate carries tag 9F11 its value replaces issuerCodeTableIndex for this
          // and every later label, including the DF27 store; a parse failure leaves the previous
          // value in place.
          if (tlv != null)
            {
              issuerCodeTableIndex = (int) tlv.getValueAsLong ();
            } // if (tlv != null)
        }
      catch (Exception e){}
      label = getDisplayedApplication (candidate, issuerCodeTableIndexSupported, issuerCodeTableIndex);
      if (issuerCodeTableIndexSupported)
        {
          terminal.cardHolderDisplay.setParameter (issuerCodeTableIndex, label, 0);
        } // if (issuerCodeTableIndexSupported)
      else
        {
          terminal.cardHolderDisplay.setParameter (label, 0);
        } // else of if (issuerCodeTableIndexSupported)
      terminal.cardHolderDisplay.displayMessage (7);
      terminal.cardHolderDisplay.displayMessage (73);
      // Up to three key presses are read per candidate; a response whose last two bytes are not 90
      // 00 counts as one of the three, like any unrecognised key.
      for (int ix = 0; ix < 3; ix++)
      {
        byte[] candidateKey = terminal.cardHolderKeyPad.getKey ();
        if (!terminal.smartCardReader.isCardIn ())
        {
          // Removing the card leaves only the for loop; the break after it then ends the candidate
          // walk and the card check below ends the outer loop.
          break;
        } // if (!terminal.smartCardReader.isCardIn ())
        if ((candidateKey == null) || (candidateKey.length < 2) || (candidateKey[candidateKey.length - 2] != (byte) (0x90 & 0xFF)) || (candidateKey[candidateKey.length - 1] != (byte) (0x00 & 0xFF)))
        {
          terminal.cardHolderDisplay.displayMessage (74);
          continue;
        } // if ((candidateKey == null) || (candidateKey.length < 2) || ...)
        switch (candidateKey[0])
        {
          case 13:
            terminal.cardHolderDisplay.displayMessage (6);
            storeDisplayName (label, issuerCodeTableIndex);
            return terminal.cardHolderSelectionProgress.cardHolderSelectionComplete (candidate, candidateList);
          // Key 27 skips the shown candidate; after the last one the while ends and the restart
          // prompt follows.
          case 27:
            // Move on to the next candidate
            continue candidates;
          default:
            terminal.cardHolderDisplay.displayMessage (74);
            break;
        } // switch (candidateKey[0])
      } // for (int ix = 0; ix < 3; ix++)
      // Reached after three unrecognised keys or card removal: the remaining candidates are not
      // shown.
      break;
      } // while (list.hasMoreElements ())

    // Checked before prompting so a removed card never waits on the keypad.
    if (!terminal.smartCardReader.isCardIn ())
    {
      break;
    } // if (!terminal.smartCardReader.isCardIn ())
    terminal.registry.getLangString (terminal.cardHolderDisplay.getLanguage (), "13");
    terminal.cardHolderDisplay.displayMessage (22);
    key = terminal.cardHolderKeyPad.getKey ();
    } // do
    // The list restarts only on a 90 00 terminated response whose first byte is 13 with the card
    // still present; null or short responses end selection.
    while ((key != null) && (key.length >= 2) && (key[key.length - 2] == (byte) (0x90 & 0xFF)) && (key[key.length - 1] == (byte) (0x00 & 0xFF))
        && (key[0] == 13) && (terminal.smartCardReader.isCardIn ()));

    // The caller's candidate list is emptied when nothing was chosen.
    candidateList.removeAllElements ();
    storeDisplayName (null, issuerCodeTableIndex);
    return terminal.cardHolderSelectionProgress.cardHolderSelectionComplete (null, candidateList);
  } // public Object getCardholderChoice (final Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeout)

  /**
   * Returns true only when terminal data holds 9F40 and the index is 1 to 10. With display code
   * tables, the index must equal the display's current table; otherwise bit (index-1) of a 10-bit
   * mask is tested, built from the low two bits of byte 3 and all of byte 4. Example: index 9
   * gives mask 0x100, tested against bit 0 of byte 3. Any exception, such as a short 9F40 value,
   * yields false.
   */
  protected boolean isICTISupported (int issuerCodeTableIndex)
  {
    try
    {
      if (terminal.getTerminalData ().containsKey ("9F40") &&
          (issuerCodeTableIndex >= 1 ) &&
          (issuerCodeTableIndex <= 10))
      {
        if (terminal.registry.isCardHolderDisplaySupportCodeTables ())
        {
          return (issuerCodeTableIndex == terminal.getCardHolderDisplay ().getCurrentCodeTable ());
        }
        else
        {
          byte[] bx = ((STSBerTlv) terminal.getTerminalData ().get ("9F40")).getValue ();
          int codeTableMask = 1 << (issuerCodeTableIndex - 1);
          // Byte 3 bits 1..0 become mask bits 9..8, byte 4 gives bits 7..0.
          int terminalICTSupport = ((bx[3] & 0x03) << 8) | (bx[4] & 0xFF);
          return ((terminalICTSupport & codeTableMask) == codeTableMask);
        } // else of if (terminal.registry.isCardHolderDisplaySupportCodeTables ())
      } // if (terminal.getTerminalData ().containsKey ("9F40") && ...
    } // try
    catch (Exception e) {}
    return false;
  } // protected boolean isICTISupported (int issuerCodeTableIndex)

  /**
   * Label precedence: the preferred name when allowed and card names are enabled, then the card
   * label, then the candidate name; an empty string or "<unknown>" counts as absent at each step.
   * The result may be empty, never null.
   */
  protected String getDisplayedApplication (STSAid candidate, boolean preferPreferredName, int issuerCodeTableIndex)
  {
    String label = "";
    if (terminal.emvRegistry.isAppselCardNames ())
    {
      try
      {
        if (preferPreferredName)
        {
          label = STSEMVTerminal.getPreferredNameString (candidate, issuerCodeTableIndex);
        } // if (preferPreferredName)
      } //try
      catch (Exception e) {}
      if ((candidate != null) && (candidate.getLabel () != null) && ((label.length () == 0) || (label.compareTo ("<unknown>") == 0)))
      {
        label = candidate.getLabel ();
      } // if ((candidate != null) && (candidate.getLabel () != null) && ((label.length () == 0) || (label.compareTo ("<unknown>") == 0)))
    } // if (terminal.emvRegistry.isAppselCardNames ())
    if ((candidate != null) && (candidate.getName () != null) && ((label.length () == 0) || (label.compareTo ("<unknown>") == 0)))
    {
      label = candidate.getName ();
    } // if ((candidate != null) && (candidate.getName () != null) && ((label.length () == 0) || (label.compareTo ("<unknown>") == 0)))
    return label;
  } // protected String getDisplayedApplication (STSAid candidate, boolean preferPreferredName, int issuerCodeTableIndex)

  /**
   * A null label is stored as an empty value so DF27 is always replaced; a BER-TLV encoding
   * failure leaves the previous DF27 untouched.
   */
  protected void storeDisplayName (String label, int issuerCodeTableIndex)
  {
    if (label == null)
      {
        label = "";
      } // if (label == null)
    try
    {
      byte[] labelBytes = STSLanguageUtilities.getBytes (label, issuerCodeTableIndex);
      // The selected label is kept in the terminal data under tag DF27
      STSBerTlv labelTag = new STSBerTlv ("DF27", labelBytes.length, labelBytes);
      if (terminal.getTerminalData () != null)
        {
          // Removed first so the new TLV replaces any earlier selection.
          terminal.getTerminalData ().remove("DF27");
          terminal.getTerminalData ().put ("DF27", labelTag);
        } // if (terminal.getTerminalData () != null)
    }
    catch (STSBerTlvException e)
    {
       //nop
    } // catch (STSBerTlvException e)
  } // protected void storeDisplayName (String label, int issuerCodeTableIndex)

  /**
   * The parent must be an STSEMVTerminal; any other terminal fails the cast.
   */
  public void setParent (STSTerminal terminal)
  {
    this.terminal = (STSEMVTerminal) terminal;
    terminal.addDisplayMessageSource (displayListeners);
  } // public void setParent (STSTerminal terminal)

  /**
   * Opening requires setParent to have been called first.
   */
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
   * Only the first candidate is displayed; an empty list shows nothing.
   */
  public void displayChoice (Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex)
  {
    if (candidateList.size () >= 1)
    {
    displayChoice (candidateList.elementAt (0), languagePreference, issuerCodeTableIndex);
    } // if (candidateList.size () >= 1)
  } // public void displayChoice (Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex)

  public void displayChoice (Object candidate, byte[] languagePreference, int issuerCodeTableIndex)
  {
    STSAid theAid = (STSAid) candidate;
    String label;
    STSBerTlv tlv;
    boolean issuerCodeTableIndexSupported = isICTISupported (issuerCodeTableIndex);

    label = getDisplayedApplication (theAid, issuerCodeTableIndexSupported, issuerCodeTableIndex);
    storeDisplayName (label, issuerCodeTableIndex);
    // If the application label is present and must be displayed..
    tlv = (STSBerTlv) terminal.getTerminalData ().get ("DF44");
    if ((label != null) && (label.length () > 0) && (terminal != null)  && (terminal.cardHolderDisplay != null))
    {
        if (issuerCodeTableIndexSupported)
        {
          terminal.cardHolderDisplay.setParameter (issuerCodeTableIndex, label, 0);
        } //if (issuerCodeTableIndexSupported)
        else
        {
          terminal.cardHolderDisplay.setParameter (label, 0);
        } // else of if (issuerCodeTableIndexSupported)
      // Bit 0x04 of the first DF44 byte suppresses the label message; with no DF44 it is always
      // shown.
      if ((tlv == null) || ((tlv.getValue ()[0] & 0x04) != 0x04))
      {
        terminal.cardHolderDisplay.displayMessage (19);
      } //if ((tlv == null) || ((tlv.getValue ()[0] & 0x04) != 0x04))
    } //if ((label != null) && (label.length () > 0) && (terminal != null)  && (terminal.cardHolderDisplay != null))

    // Bit 0x08 of the first DF44 byte suppresses message 6, which is shown even when the label is
    // empty.
    if ((tlv == null) || ((tlv.getValue ()[0] & 0x08) != 0x08))
    {
      terminal.cardHolderDisplay.displayMessage (6);
    } // if ((tlv == null) || ((tlv.getValue ()[0] & 0x08) != 0x08))

  } // public void displayChoice (Object candidate, byte[] languagePreference, int issuerCodeTableIndex)

  /**
   * The menu lists each candidate's card label, which may be null, and clears the listener display
   * first.
   */
  protected void fireApplicationSelectionDisplayEvent (final Vector candidateList)
  {
    DisplayMessageImpl           message = new DisplayMessageImpl ();
    DisplayMessageMenuImpl       menu    = new DisplayMessageMenuImpl ();
    for (int i = 0; i < candidateList.size (); i++)
      {
        STSAid aid = (STSAid) candidateList.elementAt (i);
        menu.addElement (new DisplayMessageElement_text (aid.getLabel ()));
      } // for (int i = 0; i < candidateList.size (); i++)
    message.setClearAll (true);
    message.addUnorderedElementContainer (menu);
    getDisplayListenersManager ().displayMessage (message, terminal.registry);
  } // protected void fireApplicationSelectionDisplayEvent (Vector candidateList)

  /** The displayListeners.
  * */
  private final DisplayMessageListenersManager displayListeners = new DisplayMessageListenersManager ();


  protected DisplayMessageListenersManager getDisplayListenersManager ()
  {
    return displayListeners;
  } // protected DisplayMessageListenersManager getDisplayListenersManager ()
} // public class basicCardHolderSelection implements...
