package sts.businesslogic;

import java.util.Vector;

/**
 * Language selection is disabled here: every call returns no choice and the component always
 * reports closed.
 */
public class noCardHolderLanguageSelection implements STSCardHolderLanguageSelection
{
  private static final String VERSION = "No Card-Holder Language Selection V1.00 13/10/2006";

  public String getVersion ()
  {
    return VERSION;
  } // public String getVersion ()

  public void setParent (STSTerminal parent)
  {
  } // public void setParent (STSTerminal parent)

  public void open () throws STSBusinessLogicException
  {
  } // public void open () throws STSBusinessLogicException

  public void close () throws STSBusinessLogicException
  {
  } // public void close () throws STSBusinessLogicException

  public String getCardholderLanguageChoice (final Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex, int languageSelectionTimeout)
  {
    return null;
  } // public String getCardholderLanguageChoice (final Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex, int languageSelectionTimeout)

  public boolean getState ()
  {
    return false;
  } // public boolean getState ()

} // public class noCardHolderLanguageSelection implements STSCardHolderLanguageSelection
