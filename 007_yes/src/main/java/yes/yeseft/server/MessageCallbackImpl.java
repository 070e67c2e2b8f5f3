package yes.yeseft.server;

import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.objects.CashBackRequestParameter;
import com.torbetix.wpk.common.objects.CashBackResponse;
import com.torbetix.wpk.common.objects.Dataset;
import com.torbetix.wpk.common.objects.DccRequestParameter;
import com.torbetix.wpk.common.objects.DccResponse;
import com.torbetix.wpk.common.wpkenum.DatasetType;
import com.torbetix.wpk.common.wpkenum.WpkNotification;

import jpos.YESEFT;

import org.apache.log4j.Logger;

import yes.yeseft.server.dccvat.DCCVATManager;

/**
 * This classes take the callback messages from EVT and processes them.
 *
 */
public class MessageCallbackImpl implements MessageCallback {
    
	Logger logger = null;
    private YESEFT yeseft;

    public MessageCallbackImpl() {
		logger = Logger.getRootLogger();
	}
    
    public MessageCallbackImpl (Logger logger) {
    	this.logger = logger;
    }

    public MessageCallbackImpl(Logger logger,YESEFT yeseft) {
        this.logger = logger; this.yeseft = yeseft;
    }

    /**
     * This method is the callback exposed by EVT to take in various messages from eVT. The message is only logged.
     *
     *
     * @param msgType Type of the particular message.
     * @param message The message to be displayed
     * @return always null
     */
    public String sendAction(MsgType msgType, String message) {
        // Messages are logged at error level, so they still appear when the level is set to ERROR.
        logger.error("sendAction *********************** -- Message Type : " + msgType.name() + ", Message : " + message);
        return null;
    }

    /**
     * This method is the callback exposed by EVT to fetch particular data from Yes EFT as per the parameter request.
     *
     * @param primaryAccountNumber The string representing the data to be fetched
     * @param datasetTypes The dataset type to be stored.
     * @return always null
     */
    public Dataset getDataset(String primaryAccountNumber, DatasetType... datasetTypes) {
        return null;
    }

    /**
     * This method is the callback exposed by EVT for DCC.
     *
     *
     * @param dccRequestParameter request details
     * @return DccResponse object that stores the result of the DCC transaction.
     */
    public DccResponse getDccOffer(DccRequestParameter dccRequestParameter) {
        logger.error("sendAction 1 *********************** -- Message Type : " + dccRequestParameter);
        DccResponse dccResponse = new DccResponse();
        String primaryAccountNumber = dccRequestParameter.getApplicationPrimaryAccountNumber();
        // A null PAN is stored as an empty string so the data table entry under "5A" always holds
        // a string.
        if(primaryAccountNumber == null) primaryAccountNumber = "";
        // The PAN is placed in the data table before DCC processing starts, so the processing can
        // read it.
        yeseft.getEVTManager().terminalTxnCommandsiPP350.getPopulateDataTable().put("5A",primaryAccountNumber);

        try {
            // A failure to set the entry mode is logged and DCC processing still goes ahead.
            yeseft.setChipStripeOrKeyed(5);
        } catch (Exception e) {
            logger.error("Exception in setting POS entry mode : ");
        }
        try {
            DCCVATManager dccvatm = new DCCVATManager(yeseft);
            dccvatm.processDCCAndVATTransaction(yeseft.getDCCFlag(), yeseft.getVatFlag());
            // The response fields are only filled when the offer was accepted; otherwise, or on
            // any exception, an empty DccResponse is returned.
            if(dccvatm.isIssDccOfferAccepted()) {
                dccResponse.setDccCurrencyName(dccvatm.getDccCurrencyName());
                dccResponse.setDccAmount(dccvatm.getDccAmount());
                dccResponse.setExponent(DCCVATManager.EXPONENT);
                dccResponse.setExchangeRate(dccvatm.getExchangeRate());
                dccResponse.setMerchantCurrencyCodes(dccvatm.getMerchantCurrencyCodes());
                dccResponse.setTransactionAmount(dccvatm.getTransactionAmount());
                dccResponse.setDccCurrencyCode(dccvatm.getDccCurrencyCode());
                dccResponse.setIssDccOfferAccepted(dccvatm.isIssDccOfferAccepted());
            }
        } catch (Exception e) {
           logger.error("Exception in processing DCC transaction" +  e);
        }

        return dccResponse;
    }

    /**
     * This method is the callback exposed by EVT to process cashback.
     *
     *
     * @param msgType Type of the message to be processed.
     * @param cashBackRequestParameter Object storing the cashback request.
     * @return Object storing the cashback response.
     */
    public CashBackResponse getCashBackResponse(MsgType msgType, CashBackRequestParameter cashBackRequestParameter) {
        CashBackResponse cashBackResponse = new CashBackResponse();
    	try {
			logger.error("InstanceID() ::"+yeseft.getEVTManager().getTransactionRequest().getInstanceID());
			logger.error("Get GCD Value ::"+yeseft.getEVTManager().getTransactionRequest().getGcdValue());
    	// Cashback is only offered when the GCD value is null, empty or contains "C", when pay at
    	// counter is on or an instance ID is set, and when the transaction type is 0.
    	if ((yeseft.getEVTManager().getTransactionRequest().getGcdValue() == null
        		|| yeseft.getEVTManager().getTransactionRequest().getGcdValue().equals("")
        		|| yeseft.getEVTManager().getTransactionRequest().getGcdValue().contains("C"))
    			&& (yeseft.getEVTManager().isPayAtCounterEnabled() ||
    			(yeseft.getEVTManager().getTransactionRequest().getInstanceID() != null
    			&& !"".equals(yeseft.getEVTManager().getTransactionRequest().getInstanceID())))
    			&& yeseft.getTransactionType() == 0) {

	            logger.error("sendAction *********************** -- Message Type : " + msgType.name());

	            String primaryAccountNumber = "";

	            if (cashBackRequestParameter != null) {
	            	primaryAccountNumber = cashBackRequestParameter.getPrimaryAccountNumber();
	            }

	            if(primaryAccountNumber == null) primaryAccountNumber = "";

				// A PAN that is null or comes from a null request is passed as an empty string.
				long cashbackAmount = yeseft.processCashback(primaryAccountNumber);

				// Zero or a negative amount leaves the response with no cashback amount and the
				// offer not accepted.
				if (cashbackAmount > 0) {
					cashBackResponse.setCashBackAmount(cashbackAmount + "");
		            cashBackResponse.setCashBackOfferAccepted(true);
				}
    		}
		} catch (Exception e) {
			logger.error("Exception in cashback callback method:"+e);
		}

        return cashBackResponse;
    }

    /**
     * this method is the callback exposed by EVT to send certain notifications during payment flow .
     *
     *
     * @param notification Type of notfication to be sednt.
     * @return always false.
     */
    public boolean sendNotification(WpkNotification notification) {
        // DCC_OFFER notifications are ignored, so they never reach the log or the display.
        if (notification != null && !notification.equals(WpkNotification.DCC_OFFER)) {
            logger.error("sendNotification *********************** -- Message : " + notification);
			// The notification text is only shown on the view when intramessage is set.
			if(yeseft.getEVTManager().transactionProgressData.intramessage) {
				yeseft.getView().setInstruction(notification.toString());
			}
		}
        return false;
    }

}
