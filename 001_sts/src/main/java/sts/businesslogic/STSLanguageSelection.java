/*
 * Picks a two-character language code and stores it as terminal data entry DF31. doChooseLanguage
 * first tries the first card Language Preference code found in the terminal's supported list,
 * which is DF33, else the local language DF32, else "en". If that fails, it asks the cardholder
 * when that is enabled, and last uses the default language DF39. The three public entry points
 * differ only in whether a cardholder choice is allowed at that stage. The
 * customerLanguageSelectionPerformed flag, cleared by resetLanguageSelection, lets the
 * cardholder-or-default step run once until the next reset.
 */
package sts.businesslogic;

import java.util.Vector;

import sts.applicationlogic.STSApplicationSelectionException;
import sts.applicationlogic.STSEMVTransaction;
import sts.common.STSAid;
import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.Versioned;
import sts.logging.STSLogging;

/**
 Chooses the transaction language from the card's Language Preference, the cardholder's
 own choice or the terminal's default language, and writes it to terminal data.
*/
public class STSLanguageSelection
implements STSConstants, STSEMVConstants, Versioned
{
   private static final String VERSION =
      "STS EMV Language Selection 1.10 17/10/2006";

   public String getVersion()
   {
      return VERSION;
   }
   
   /**
    * Set once the cardholder or default language has been written; it blocks repeat prompting and
    * lets a later call with no Language Preference leave DF31 untouched.
    */
   private boolean customerLanguageSelectionPerformed = false;
   private STSTerminal et;
   private STSLogging log;
   private STSEMVRegistry reg;
   
   /**
    * Private so that instances always come from a transaction, which supplies the terminal,
    * registry and logging.
    */
   private STSLanguageSelection(){}
   
   /**
    * All three collaborators are read from the transaction's terminal, so both must be non-null;
    * the flag is cleared through resetLanguageSelection so the reset is logged.
    */
   public STSLanguageSelection(STSEMVTransaction transaction)
   {
   	this.et = transaction.terminal;
      this.reg = transaction.terminal.emvRegistry;
      this.log = transaction.terminal.logging;
      resetLanguageSelection();
   }
   
   public void resetLanguageSelection()
   {
      log.log(this,0,2,"Reset language selection");
      customerLanguageSelectionPerformed = false;
   }
   
   public void chooseLanguageBeforeAppSel(byte[] languagePreference, int issuerCodeTableIndex)
   throws STSApplicationSelectionException
   {
      doChooseLanguage(languagePreference,issuerCodeTableIndex,true);//allow cardholder's own choice before AppSel
   }
   
   public void chooseLanguageBeforeConfirmation(byte[] languagePreference, int issuerCodeTableIndex)
   throws STSApplicationSelectionException
   {
      // Whether the cardholder may choose here depends on the registry setting for selection
      // before confirmation.
      doChooseLanguage(languagePreference,issuerCodeTableIndex,reg.isCardholderLanguageSelectionBeforeConfirm());
   }
   
   public void chooseLanguageAfterAppSel(Vector applicationCandidateList, STSAid selectedApplication,
   byte[] languagePreference, int issuerCodeTableIndex)
   throws STSApplicationSelectionException
   {//if app has been chosen, should be ok to ask cardholder their language choice
   	// With no application selected, the cardholder is asked only if the registry allows selection
   	// with no AID.
   	boolean askCardholder = selectedApplication != null ||
      reg.isCardholderLanguageSelectionWithNoAID();
      doChooseLanguage(languagePreference,issuerCodeTableIndex,askCardholder);
   }
   
   protected void doChooseLanguage(byte[] languagePreference, int issuerCodeTableIndex,
   boolean allowUserChoice)
   throws STSApplicationSelectionException
   {
      // Early exit needs both conditions: no card preference and the cardholder-or-default step
      // already done; every other case runs the full selection below.
      if(languagePreference == null && customerLanguageSelectionPerformed)
      {
         log.log(this,0,2,
         "No Language Preference, and customer language selection already complete");
         //leave whatever language choice is in terminal data
         return;
      }
      else
      {
         STSBerTlv localLanguageTlv = (STSBerTlv)et.terminalData.
         get("DF32");
         
         // Local language falls back to the bytes of "en" when DF32 is absent and then stands in
         // for the supported list when DF33 is absent, e.g. DF32 "fr" and no DF33 gives the
         // supported list ["fr"].
         byte[] localLanguageBytes = localLanguageTlv != null ?
         localLanguageTlv.getValue() : "en".getBytes();
         STSBerTlv supportedLanguageTlv = (STSBerTlv)et.terminalData.
         get("DF33");
         byte[] supportedLanguageBytes = supportedLanguageTlv != null ?
         supportedLanguageTlv.getValue() : localLanguageBytes;
         Vector supportedLanguages = buildSupportedLanguageVector(supportedLanguageBytes);
         
         log.log(this,0,2,
         new StringBuffer("Choosing language: ")
         .append(languagePreference == null ? "No Language Preference" :
         new StringBuffer("Language Preference='")
         .append(new String(languagePreference)).append("'"))
         .append(" Issuer Code Table Index=").append(issuerCodeTableIndex)
         .append(" Supported Languages='").append(new String(supportedLanguageBytes))
         .append("'")
         .append(" ")
         .append(reg.isCardholderLanguageSelection() ?
         (allowUserChoice ?
         (customerLanguageSelectionPerformed ? "Cardholder has made selection"
          : "Cardholder yet to make selection")
         : "Cardholder selection delayed")
         : "No cardholder language selection").toString());
         
         // An automatic match takes priority over any cardholder choice and does not set the flag,
         // so a later stage may still prompt the cardholder.
         if(languagePreference != null)
         {
            String languageChoice = selectSupportedLanguage(supportedLanguages,languagePreference,
            issuerCodeTableIndex);
            if(languageChoice != null)
            {
               log.log(this,0,2,
                  "Language chosen automatically: " + languageChoice);
               writeLanguageChoice(languageChoice);
               return;
            }
         }
         // When user choice is not allowed or was already made, nothing is written and DF31 keeps
         // its previous value.
         if(allowUserChoice)
         {
            if(!customerLanguageSelectionPerformed)
            {
               if(reg.isCardholderLanguageSelection())
               {
                  String languageChoice = et.cardHolderLanguageSelection.
                  getCardholderLanguageChoice(supportedLanguages,languagePreference,
                  issuerCodeTableIndex,reg.getCardHolderSelectionTimeout());
                  // An empty string counts as no choice and falls through to the default language.
                  if(languageChoice != null && languageChoice.length() > 0)
                  {
                     log.log(this,0,2,
                     "Language chosen by cardholder: " + languageChoice);
                     writeLanguageChoice(languageChoice);
                     customerLanguageSelectionPerformed = true;
                     return;
                  }
                  else
                  {
                     log.log(this,0,2,
                     "Cardholder language selection returned null");
                  }
               }
               // Reached when cardholder selection is disabled or returned nothing; DF39 falls
               // back to the local language, and the flag is set so this step is not repeated.
               STSBerTlv defaultLanguageTlv = (STSBerTlv)et.terminalData.
               get("DF39");
               byte[] defaultLanguageBytes = defaultLanguageTlv != null ?
               defaultLanguageTlv.getValue() : localLanguageBytes;
               
               //default language isn't checked against LanguagePreference or supportedLanguages
               log.log(this,0,2,
               "Cardholder language selection not enabled: using default language '"
                + new String(defaultLanguageBytes) + "'");
               writeLanguageChoice(defaultLanguageBytes);
               customerLanguageSelectionPerformed = true;
            }
         }
      }
      // Reached on every path without an earlier return, including after the default language has
      // been written.
      log.log(this,0,2,"No language chosen: keeping default");
   }
   
   private void writeLanguageChoice(String languageCode) throws STSApplicationSelectionException
   {
      writeLanguageChoice(languageCode.getBytes());
   }
   
   private void writeLanguageChoice(byte[] languageCode) throws STSApplicationSelectionException
   {
      try
      {
         // Removing before putting replaces any earlier choice; any exception from building or
         // storing the TLV is rethrown as STSApplicationSelectionException with the original class
         // name and message.
         et.terminalData.remove("DF31");//remove any existing entry
         STSBerTlv languageTlv = new STSBerTlv("DF31",2,languageCode);
         et.terminalData.put("DF31",languageTlv);
      }
      catch(Exception e)
      {
         throw new STSApplicationSelectionException(new StringBuffer(e.getClass().getName())
         .append(" while writing language choice: ").append(e.getMessage()).toString());
      }
   }
   
   private String selectSupportedLanguage(Vector supportedLanguages, byte[] languagePreference,
   int issuerCodeTableIndex)
   {
      if(supportedLanguages != null && languagePreference != null)
      {
         // Steps through the preference two bytes at a time, ignoring a trailing odd byte; card
         // order wins over terminal order, e.g. preference "deen" with supported ["en","fr"] skips
         // "de" and returns "en".
         for(int cardPreference = 0; cardPreference <= languagePreference.length-2; cardPreference += 2)
         {//check each card preference in order
            for(int chosenLanguage=0;chosenLanguage<supportedLanguages.size();chosenLanguage++)
            {
               String languageCode = (String)supportedLanguages.elementAt(chosenLanguage);
               if(languageCode.equals(new String(languagePreference,cardPreference,2)))
               {
                  return languageCode;
               }
            }
         }
      }
      return null;
   }
   
   private Vector buildSupportedLanguageVector(byte[] supportedLanguageBytes)
   {
      Vector supportedLanguages = new Vector();
      // Splits into two-byte codes: "enfr" gives ["en","fr"], a trailing odd byte is dropped, and
      // fewer than two bytes gives an empty vector, so no automatic match can occur.
      for(int i=0;i<=supportedLanguageBytes.length-2;i+=2)
         supportedLanguages.addElement(new String(supportedLanguageBytes,i,2));
      return supportedLanguages;
   }
}
