/*
 * Lets the cardholder pick a language from a keypad menu after the language-selection progress
 * object has had a chance to narrow the supported list. The size of that narrowed list picks the
 * path. None ends with no choice, one is taken without asking, and more builds a menu of display
 * names and code tables. Every path ends in languageSelectionComplete with the list as first
 * passed in. A language is chosen only when the menu returns an OK three-byte response.
 */
package sts.businesslogic;

import java.util.Vector;

import sts.common.Versioned;
import sts.drivers.common.STSSerialPortConstants;

public class menuCardHolderLanguageSelection  extends
    basicCardHolderLanguageSelection implements STSCardHolderLanguageSelection, Versioned
{
  public static final String VERSION = "STS Menu Cardholder Language Selection 1.20 26/06/2009";

  public menuCardHolderLanguageSelection ()
  {
    super ();
  } // public menuCardHolderLanguageSelection ()

  public String getCardholderLanguageChoice (final Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex, int languageSelectionTimeout)
  {
    // The caller's vector is cloned, and the progress object gets a further clone, so changes it
    // makes to its copy never reach originalSupportedLanguages.
    final Vector originalSupportedLanguages = (Vector) supportedLanguages.clone ();
    Vector supportedLanguagesAnswer = terminal.cardHolderLanguageSelectionProgress.languageSelectionStarted ((Vector) originalSupportedLanguages.clone (), languagePreference, issuerCodeTableIndex, languageSelectionTimeout);
    // A null or empty narrowed list ends selection with no language; a single entry is accepted
    // without showing a menu.
    if ((supportedLanguagesAnswer == null) || (supportedLanguagesAnswer.size () == 0))
    {
      return terminal.cardHolderLanguageSelectionProgress.languageSelectionComplete (null, originalSupportedLanguages, languagePreference, issuerCodeTableIndex);
    } // if (supportedLanguagesAnswer == null) || (supportedLanguagesAnswer.size () == 0)
    else if (supportedLanguagesAnswer.size () == 1)
    {
      return terminal.cardHolderLanguageSelectionProgress.languageSelectionComplete ((String) supportedLanguagesAnswer.elementAt (0), originalSupportedLanguages, languagePreference, issuerCodeTableIndex);
    } // else of if (supportedLanguagesAnswer == null) || (supportedLanguagesAnswer.size () == 0)
    else 
      try
      {
        String options[] = new String[supportedLanguagesAnswer.size()];
        int codeTables[] = new int[supportedLanguagesAnswer.size()];
        for (int i = 0; i < options.length; i++)
        {
        	  String languageCode = supportedLanguagesAnswer.elementAt(i).toString();
        	  // The registry's "1A" string for that language is its display name; when the
        	  // registry has none, the raw language code is shown instead.
        	  String lang = terminal.registry.getLangString(languageCode, "1A");
         	  if (lang == null) lang = languageCode;
        	  options[i] = lang;
          // codeTables[i] is the code table used to draw options[i], so both arrays stay
          // index-aligned with supportedLanguagesAnswer.
          codeTables[i] = terminal.registry.getLangCodeTableIndex(languageCode);
        } // for (int i = 0; i < options.length; i++)

        // Fire event to self to assist any registered display listeners
        fireLanguageSelectionDisplayEvent (options);

        // The prompt is the registry's "20" string in the display's current language.
        String select = terminal.registry.getLangString(terminal.getCardHolderDisplay ().getLanguage (), "20");
        byte response[] = terminal.getCardHolderKeyPad ().getMenuOption (select, terminal.getCardHolderDisplay ().getCurrentCodeTable (), options, codeTables, languageSelectionTimeout);
        if (response.length >= 2) 
        {
          byte sw1 = response[response.length-2];
          byte sw2 = response[response.length-1];
          // The first byte is read unsigned as a 1-based menu position. For example, {2, OK0, OK1}
          // with three languages on the menu selects the second language.
          int parm = response[0] & 0xff;
          if ((response.length == 3) &&
              (sw1 == STSSerialPortConstants.RESP_OK[0]) && (sw2 == STSSerialPortConstants.RESP_OK[1]) &&
              (parm > 0) && (parm <= supportedLanguagesAnswer.size()))
          {
            // parm - 1 indexes the narrowed list shown in the menu, not
            // originalSupportedLanguages.
            return terminal.cardHolderLanguageSelectionProgress.languageSelectionComplete (supportedLanguagesAnswer.elementAt(parm-1).toString(), originalSupportedLanguages, languagePreference, issuerCodeTableIndex);
          }
          else if ((sw1 == STSSerialPortConstants.CANCELLED_BY_USER[0] && sw2 == STSSerialPortConstants.CANCELLED_BY_USER[1]) || (sw1 == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[0] && sw2 == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[1]))
          {
            terminal.logging.log (this, 0, 3, "menuCardHolderLanguageSelection cancelled or timed out");
            return terminal.cardHolderLanguageSelectionProgress.languageSelectionComplete (null, originalSupportedLanguages, languagePreference, issuerCodeTableIndex);
          } // else if (cancelled by user or timeout has expired)
        } // if (response.length >= 2) 
        // Reached for a response shorter than two bytes, or with a status other than OK, cancel or
        // timeout, or an out-of-range position; the method then returns no choice.
        terminal.logging.log (this, 0, 3, "menuCardHolderLanguageSelection menu command returned unexpected response", response);
      }
      catch (Exception e)
      {
        // Any exception while building or running the menu is logged and also ends selection with
        // no language.
        terminal.logging.log (this, 0, 3, "menuCardHolderLanguageSelection menu command error: " + String.valueOf(e.getMessage()));
        e.printStackTrace();
      }
    return terminal.cardHolderLanguageSelectionProgress.languageSelectionComplete (null, originalSupportedLanguages, languagePreference, issuerCodeTableIndex);
  } // public String getCardholderLanguageChoice (final Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex, int languageSelectionTimeout)

} // public class menuCardHolderLanguageSelection extends ...
