/*
 * For refund transactions where the operation mode enables it, runs the application logic only as
 * far as Read Application Data and then overrides the outcome. processingBeforeApplicationLogic
 * zeroes amount tags 9F02 and 9F03. doApplicationLogic registers two inner listeners, either of
 * which sets applicationDataRead, and the state listener throws TransactionCancelledException
 * after READ_APPLICATION_DATA completes to stop the run. That cancellation is absorbed once data
 * was read, after which processingAfterApplicationLogic powers the card off and writes fixed
 * values to DF09 and DF07. When not both enabled and required, the application logic runs
 * unchanged.
 */
package sts.businesslogic;

import java.util.Hashtable;

import sts.applicationlogic.EMVApplicationLogicState;
import sts.applicationlogic.EMVApplicationLogicStateListener;
import sts.applicationlogic.STSApplicationLogic;
import sts.applicationlogic.STSApplicationLogicException;
import sts.applicationlogic.TransactionCancelledException;
import sts.applicationlogic.util.TransactionDataQuery;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.logging.STSLogging;

public class STSMasterCardRefundHandling
{
   
   /**
    * Six zero bytes, written to both amount tags before the run.
    */
   private static final byte[] ZERO_AMOUNT = new byte[] {0,0,0,0,0,0};
   
   private final STSLogging logging;
   private final TransactionDataQuery transactionSettings;
   /**
    * Set only to true, by either inner listener, and never cleared in this class, so it stays true
    * for the life of the instance.
    */
   private boolean applicationDataRead = false;
   
   private final STSTerminal terminal;
   
   public STSMasterCardRefundHandling(TransactionDataQuery transactionSettings,
   STSLogging logging, STSTerminal terminal)
   {
      this.logging = logging;
      this.transactionSettings = transactionSettings;
      this.terminal = terminal;
      readApplicationDataProgress = new ReadApplicationDataProgressImpl();
      applicationLogicStateListener = new ApplicationLogicStateListenerImpl();
   }
   
   public boolean isEnabled()
   {
      return transactionSettings.getOperationMode(2, 128);
   }
   
   public boolean isRequired()
   {
      return transactionSettings.getTransactionType() ==
      (STSConstants.ISO_REFUND[0] & 0xff); //convert signed byte to unsigned
   }
   
   public boolean isEnabledAndRequired()
   {
      return isEnabled() && isRequired();
   }
   
   public void doApplicationLogic(STSApplicationLogic emv,
   ReadApplicationDataEventSource applicationDataReadEventSource,
   EMVApplicationLogicEventSource applicationLogicEventSource)
   throws TransactionCancelledException, STSApplicationLogicException
   {
      // Not enabled or not a refund: a plain run with no listeners registered and no result
      // override.
      if(!isEnabledAndRequired())
      {
         emv.doApplicationLogic();
      }
      else
      {
         try
         {
            applicationDataReadEventSource.
            addReadApplicationDataProgress(this.readApplicationDataProgress);
            applicationLogicEventSource.addApplicationLogicEventListener(
            this.applicationLogicStateListener);
            try
            {
               emv.doApplicationLogic();
            }
            catch(TransactionCancelledException e)
            { //A cancelled exception after application data read is expected
               // A cancellation before data was read is rethrown wrapped; after it, the
               // cancellation raised by the state listener is the expected way out and processing
               // continues.
               if(!applicationDataRead)
                  throw new TransactionCancelledException("Transaction cancelled"
                  + " before application data read",e);
            }
            // Other exceptions skip the override, but the finally block still unregisters both
            // listeners, so neither outlives this call.
            processingAfterApplicationLogic();
         }
         finally
         {
            applicationDataReadEventSource.
            removeReadApplicationDataProgress(this.readApplicationDataProgress);
            applicationLogicEventSource.removeApplicationLogicEventListener(
            this.applicationLogicStateListener);
         }
      }
   }
   
   public void processingBeforeApplicationLogic()
   {
      if(isEnabledAndRequired())
      {
         try
         {
            logging.log(this, 0,
               1, "'MasterCard' refund handling: setting " +
               "amounts to zero");
            transactionSettings.setTerminalTag(
               "9F02", ZERO_AMOUNT);
            transactionSettings.setTerminalTag(
               "9F03", ZERO_AMOUNT);
         }
         catch (STSBerTlvException e)
         {
            logging.log(this, 0,
               0, "Failed set transaction type to zero for " +
               "refund handling: " + e);
         }
      }
   }
   
   private void setApplicationDataRead()
   {
      this.applicationDataRead = true;
   }
   
   private void processingAfterApplicationLogic()
   {
      if(isEnabledAndRequired())
      {
         try
         {
            if(applicationDataRead)
            {  //move any card that may be present to the off state
               // The card is powered off before the result tags are written; a TLV failure on
               // either tag is only logged, which can leave DF09 written without DF07.
               terminal.getSmartCardReader().cardOff();
               logging.log(this, 0,
                  1, "Refund handling: transaction data read " +
                  "- switching transaction result to APPROVED");
               transactionSettings.setTerminalTag(
                  "DF09", new byte[] {11});
               transactionSettings.setTerminalTag(
                  "DF07", new byte[] {2});
            }
            else
            {
               logging.log(this, 0,
                  1, "Refund handling: transaction data not read" +
                  " - continuing transaction");
            }
         }
         catch (STSBerTlvException e)
         {
            logging.log(this, 0,
               0, "Refund handling failed to override " +
               "transaction result: " + e);
         }
      }
   }
   
   private final ReadApplicationDataProgressImpl readApplicationDataProgress;
   
   private class ReadApplicationDataProgressImpl
   implements STSReadApplicationDataProgress
   {
      public void setParent(final STSTerminal parent){}
      public void open() throws STSBusinessLogicException {}
      public void close() throws STSBusinessLogicException {}
      /**
       * Always reports open; setParent, open and close do nothing here.
       */
      public boolean getState()
      {
         return true;
      }
      
      public void readApplicationDataComplete(boolean doDataAuthentication)
      {
         setApplicationDataRead();
      }
   }
   
   private final ApplicationLogicStateListenerImpl applicationLogicStateListener;
   private class ApplicationLogicStateListenerImpl
   implements EMVApplicationLogicStateListener
   {
      public void functionStarting(EMVApplicationLogicState f, Hashtable iccData,
      Hashtable issuerData, Hashtable terminalData)
      throws TransactionCancelledException
      {}
      
      public void functionComplete(EMVApplicationLogicState f, Hashtable iccData,
      Hashtable issuerData, Hashtable terminalData)
      throws TransactionCancelledException
      {
         // Fires only on READ_APPLICATION_DATA completion and re-checks enabled and required;
         // setting the flag before throwing is what lets doApplicationLogic treat the cancellation
         // as expected.
         if(f == EMVApplicationLogicState.READ_APPLICATION_DATA
         && isEnabledAndRequired())
         {
            setApplicationDataRead();
            logging.log(this, 0,
               1, "Refund handling: application data has been " +
               "read - aborting transaction");
            throw new TransactionCancelledException("MasterCard refund " +
               "handling complete at end of Read Application Data progress");
         }
      }
      
      public void finished(Hashtable iccData, Hashtable issuerData,
      Hashtable terminalData)
      {}
   }
}
