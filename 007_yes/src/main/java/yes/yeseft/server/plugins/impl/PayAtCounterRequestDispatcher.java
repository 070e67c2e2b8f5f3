/*
 * Receives pay-at-counter request strings for one terminal instance from a blocking queue, parses
 * them and passes each to the transaction handler, then has the response processor reply to the
 * POS. The constructor registers the queue in the server's per-instance map. setYeseftContext and
 * setTransactionHandler must be called before startListeningForRequest, which starts the shared
 * server if it is not running and a dispatcher thread that loops while keepListening is set. The
 * cashback and signature methods block on the same queue for a follow-up reply, with a
 * three-minute timer that adds an empty string to end the wait. When the loop ends with the P2PE
 * flag on, the dispatcher thread may close the servers and exit the JVM.
 */
package yes.yeseft.server.plugins.impl;

import com.torbetix.wpk.common.exception.WpkKernelException;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jpos.YESEFT;

import org.apache.log4j.Logger;

import yes.yeseft.Version;
import yes.yeseft.server.ParseException;
import yes.yeseft.server.PayAtCounterServer;
import yes.yeseft.server.RequestResponseParser;
import yes.yeseft.server.ResponseProcessor;
import yes.yeseft.server.TransactionRequest;
import yes.yeseft.server.TransactionRequestHandler;
import yes.yeseft.server.TransactionResponse;
import yes.yeseft.server.YeseftContext;
import yes.yeseft.server.plugins.interfaces.RequestDispatcher;
import yes.yeseft.server.verifyP2PE.CheckInstanceStatus;
import yes.yeseft.util.CommonUtil;

public class PayAtCounterRequestDispatcher implements RequestDispatcher {

	private TransactionRequestHandler txnHandler = null;
	private YeseftContext yeseftContext;
	private int instanceId = 0;
	/**
	 * Checked only at the top of each loop pass and in the kernel-exception handler, so clearing
	 * it does not wake a thread blocked in take().
	 */
	private boolean keepListening = false;
	/**
	 * Shared by the dispatcher loop and both wait methods; any of them that is blocked in take()
	 * may receive the next string.
	 */
	private LinkedTransferQueue<String> transferQueue = new LinkedTransferQueue<String>();
	private String yespayHome = null;
	private org.apache.log4j.Logger logger;
	private YESEFT yeseft = null;
	private ResponseProcessor payAtCounterResponseParser = null;
	private ResourceBundle rb;
	/**
	 * Falls back to the working directory when no home is configured, then registers this
	 * instance's queue in the server's map under instanceId.
	 */
	public PayAtCounterRequestDispatcher(int instanceId) {
		yespayHome = CommonUtil.getYesPayhome();
		if(yespayHome == null) {
			yespayHome = ".";
		}
		this.instanceId = instanceId;
		PayAtCounterServer.getQueueMap().put(this.instanceId, transferQueue);
	}
	public void setTransactionHandler(TransactionRequestHandler txnHandler) {
		this.txnHandler = txnHandler;
	}

	/**
	 * Always throws.
	 */
	public void setFlag(boolean condition) {
		throw new UnsupportedOperationException();

	}
	/**
	 * Starts a server thread only when the server reports it is not running, but starts a new
	 * dispatcher thread on every call, so calling it twice gives two loops draining one queue.
	 */
	public void startListeningForRequest() {
		keepListening = true;
		PayAtCounterServer payAtCounterServer = null;
		if(!PayAtCounterServer.isServerRunning()){
			
			synchronized (this) {
				payAtCounterServer = new PayAtCounterServer();
				payAtCounterServer.setYeseftContext(yeseftContext);
				Thread payAtCounterServerThread = new Thread(payAtCounterServer);
				payAtCounterServerThread.start();
			}
			
		} else {
			logger.error("Pay at counter server is already running");
		}
		Thread requestDispatcher = new Thread(new RequestDispatcherThread(),"RequestProcessorPayAtCounterInstance-"+instanceId);
		requestDispatcher.start();

	}

	/**
	 * Only clears the flag; the loop sees it at its next check, which can come after a blocked
	 * take() returns.
	 */
	public void stopListeningForRequest() {
		keepListening = false;
	}

	/**
	 * Also caches the logger that the dispatcher thread, both wait methods and
	 * startListeningForRequest's else branch log through, so this must run first.
	 */
	public void setYeseftContext(YeseftContext yeseftContext) {
		this.yeseftContext = yeseftContext;
		logger = yeseftContext.getYeseft().getEVTManager().getLogger();
	}
	class RequestDispatcherThread implements Runnable {

		RequestResponseParser requestResponseParser = new RequestResponseParser();
		Vector v;
		TransactionResponse txnResponse = null;


		/**
		 * Runs on the caller's thread when startListeningForRequest builds it, filling outer
		 * fields that the wait methods also read, so yeseftContext must already be set.
		 */
		public RequestDispatcherThread() {
			payAtCounterResponseParser = new ResponseProcessor(yeseftContext, logger);
			yeseft = yeseftContext.getYeseft();
			rb = yeseftContext.getResourceBundle();
		}

		public void run() {
			TransactionRequest transactionRequest = null;
			logger.error("Start Pay at counter RequestDispatcherThread of Instance..."+instanceId);

			// Built once and passed to the home screen on every loop pass.
			Map<String, String> instanceDetails = new HashMap<String, String>();
			instanceDetails.put("version", Version.getEVTVersion());
			instanceDetails.put("instanceid", "INSTANCE "+yeseft.getinstanceId());
			
			while(keepListening) {
				try {
					// Waits, a second between checks, until the server reports it is running.
					while(!PayAtCounterServer.isServerRunning()) {
						logger.error("Pay at Counter server is not running ,Inside request Dispatcher of Instance :" + instanceId);
						Thread.sleep(1000);
					}
					// Fallback text for the terminal when the HTML home screen returns a
					// non-success code or throws.
					String[] displayText = {"  ","  ", "Torbetix-Hospitality", Version.getEVTVersion(), "INSTANCE "+yeseft.getinstanceId()};
					// The home screen is shown only when a config updater exists and no automatic
					// download is running.
					if(yeseft.getEVTManager().configUpdate!=null && !yeseft.getEVTManager().configUpdate.isAutoDownloadInProgress()) {
						try {
							Map<String, Object> result = yeseft.getPinPadInterface().displayHTMLScreen("home.html", instanceDetails, 1000, false);
							if(result.get("response_code") != null && !ResponseCodes.SUCCESS.equals(result.get("response_code"))) {
								logger.error(" Error in display html " + result.get("response_code"));
								yeseft.getPinPadInterface().displayMessageOnTerminal(displayText,true);
							}
							logger.error(" Waiting for transaction request ");
						}catch(Exception e) {
							logger.error("Error in displaying home screen " + e.getMessage());
							yeseft.getPinPadInterface().displayMessageOnTerminal(displayText,true);
						}
						
					}
					
					
					String request = null;
					transactionRequest = null;
					// Blocks until a string arrives; an empty string, such as the one a timeout
					// handler adds, is not parsed, so transactionRequest stays null.
					request = transferQueue.take();
					if(request!=null && !("".equals(request))){

						transactionRequest = requestResponseParser.parseRequest(request.trim());
					}

					// A fresh vector per request carries the single response passed to
					// parseResponse.
					v = new Vector();

					// Types 64 and 66 are the follow-up replies read by getCashBackAmountResult
					// and getSignatureVerificationResult, so they are not run as transactions
					// here; requests are also not run while a config download is in progress or
					// the instance is marked closed.
					if(transactionRequest!=null && transactionRequest.getTxnType()!=64 && transactionRequest.getTxnType()!=66  && yeseft.getEVTManager().configUpdate!=null && !yeseft.getEVTManager().configUpdate.isAutoDownloadInProgress() && !CheckInstanceStatus.getinstanceStatus(instanceId).equals(CheckInstanceStatus.Instance_Close)){

						logger.error("going to process txn for reference  : "+transactionRequest.getTxnReference()+" and txn type :"+transactionRequest.getTxnType() + " "+ yeseftContext.getYeseft().getEVTManager().translateTxnType(transactionRequest.getTxnType()));

						boolean isConnected = false;
						try{

							logger.error("checking if ped is connected");
							isConnected = yeseft.getHelperCommands().isConnected();
						}catch(Exception e) {
							logger.error("Error in check if ped is connected " + e.getMessage());
						}
						// Makes one reconnect attempt; if it fails, the POS still receives an
						// error response.
						if(!isConnected) {
							try {
								logger.error("pinped is not connected going to reconnect ");
								isConnected = yeseft.getHelperCommands().connect();
								logger.error("result after retrying to connect : " + isConnected);
							}catch(Exception e) {
								logger.error("Error in reconnecting to ped " + e.getMessage());
								isConnected = false;
							}
						}
						if(isConnected) {
							// Status flags are set before the handler call and cleared after
							// either branch.
							yeseft.setEvtStatus(true);
							yeseft.getEVTManager().setCheckTxnStatus(true);
							yeseft.getEVTManager().setTransactionInProgress(false);

							txnResponse = txnHandler.handleTransactionRequest(transactionRequest);
							// A null response after a pinpad swap becomes an exception carrying
							// the serial-number-change message, which the generic catch below
							// matches to close this instance.
							if(txnResponse == null && yeseft.getEVTManager().isPinpadSwapped()) {
								yeseft.getEVTManager().setPinpadSwapped(false);
								throw new Exception(CheckInstanceStatus.Serial_NumberChange);
							}
							v.add(txnResponse);
							payAtCounterResponseParser.parseResponse(txnHandler, "", transactionRequest, v, 0);
						} else {
							logger.error("Instance "+instanceId+" is not connected");
							txnResponse = payAtCounterResponseParser.prepareErrorResponsePayAtCounter(transactionRequest);
							v.add(txnResponse);
							payAtCounterResponseParser.parseResponse(txnHandler, "", transactionRequest, v, 0);
						}
						yeseft.setEvtStatus(false);
						yeseft.getEVTManager().setCheckTxnStatus(false);

					} else if(yeseft.getEVTManager().configUpdate!=null && yeseft.getEVTManager().configUpdate.isAutoDownloadInProgress() && !CheckInstanceStatus.getinstanceStatus(instanceId).equals(CheckInstanceStatus.Instance_Close)) {
						logger.error("Auto download of configuration is in progress. Unable to process transaction ");
						txnResponse = payAtCounterResponseParser.prepareErrorResponsePayAtCounter(transactionRequest);
						txnResponse.setTxnResult(42);
						v.add(txnResponse);
						payAtCounterResponseParser.parseResponse(txnHandler, "", transactionRequest, v,0);
					} else if(transactionRequest.getTxnType()==64){
						logger.error("cashback response received for processing as txn and not processed ");
					}
				}
				catch(WpkKernelException e){
					yeseft.setEvtStatus(false);
					logger.error("Exeption in run from WPK ",e);
					logger.error("checking if ped is connected");
					if(!keepListening){
						logger.error("i. Request dispatcher Exiting instance "+yeseft.getinstanceId());
						break;
					}
					boolean isConnected = false;
					try{
						isConnected = yeseft.getHelperCommands().isConnected();
					}catch(Exception e1) {
						logger.error("Error in checking is ped connected " + e1.getMessage());
					}
					if(!keepListening){
						logger.error("ii. Request dispatcher Exiting instance "+yeseft.getinstanceId());
						break;
					}
					if(!isConnected) {
						try {
							logger.error("pinped is not connected going to reconnect ");
							isConnected = yeseft.getHelperCommands().connect();
							logger.error("result after retrying to connect : " + isConnected);
						}catch(Exception e1) {
							logger.error("Error in reconnecting to ped " + e1.getMessage());
							isConnected = false;
						}
					}else {
						logger.error("ped is connected");
					}
				}
				catch(Exception e){
					logger.error("Exception in Pay at Counter requestDisptacher",e);
					yeseft.setEvtStatus(false);
					// Only a serial-number change with the P2PE flag on marks this instance closed
					// and stops the loop; any other exception resets the status flags and the loop
					// continues.
					if(yeseft.getEVTManager().p2pedao != null && yeseft.getEVTManager().p2pedao.isP2PE_Flag() && e.getMessage() != null && 
							e.getMessage().equals(CheckInstanceStatus.Serial_NumberChange)){
						
						CheckInstanceStatus.setinstanceStatus(instanceId, CheckInstanceStatus.Instance_Close);
						logger.error("Close Hospitality Instance"+instanceId);
						stopListeningForRequest();
						break;
					}else {
						yeseft.setEvtStatus(false);
						yeseft.getEVTManager().setCheckTxnStatus(false);
						logger.error("Error Ocuured while Running Dispatcher of instance ::" + instanceId);
					}
				}
			}
			
			// With P2PE on, the instance ids in the hospitality server's map are counted; when
			// CheckPinpadstatusAtSwapping accepts that count, the thread polls once a second until
			// offline transactions are handled, then closes the servers and exits the JVM.
			if(yeseft.getEVTManager().p2pedao != null && yeseft.getEVTManager().p2pedao.isP2PE_Flag()) {
				Object[] instances =  yeseft.getEVTManager().getHospitalityServer().tmMap.keySet().toArray();
				Arrays.sort(instances);
				if(CheckInstanceStatus.CheckPinpadstatusAtSwapping(instances.length)) {
					logger.error("Need to Close Hospitality Application");
					while(!CheckInstanceStatus.handlingOfflineStoredTransaction(instances.length)) {
						try {
							logger.error("Wait while uploading offline transactions ");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							logger.error("Exeption in run",e);
						}
					}
					yeseft.getEVTManager().getHospitalityServer().closeHospitalityAndEvtServer();
					System.exit(0);
				}
			}
		}
	}

	/**
	 * Scheduled by getCashBackAmountResult; the empty string wakes that method's take() so it
	 * returns 0 when the POS sends nothing.
	 */
	class CashBackTimeOutHandler implements Runnable {
		private LinkedTransferQueue<String> transferQueue;
		private org.apache.log4j.Logger logger;
		public CashBackTimeOutHandler(LinkedTransferQueue<String> transferQueue, org.apache.log4j.Logger logger) {
			this.transferQueue = transferQueue;
			this.logger = logger;
		}
		public void run() {
			logger.error("No cashback amount received from POS so proceeding further for sale");
			transferQueue.add("");			  
		}
	}

	/**
	 * Blocks for up to three minutes for a type 64 reply, with the response timer stopped while
	 * waiting and restarted after. It returns the reply's cash amount, -2 for a reply of another
	 * type or one that fails to parse, and 0 when the timeout's empty string arrives or the wait
	 * is interrupted. Example: no reply within three minutes gives 0.
	 */
	public int getCashBackAmountResult() {
		RequestResponseParser requestResponseParser = new RequestResponseParser();
		String request = null;
		TransactionRequest cashBackAmountRequest = null;
		int result = 0;
		try {
			int x = 1;
			ScheduledExecutorService waitForAmountPool =Executors.newScheduledThreadPool(x);
			yeseft.getEVTManager().stopResponseTimer(); 
			Runnable wait = new CashBackTimeOutHandler(transferQueue,logger);
			long timeDelay = 3; // 3 minutes
			waitForAmountPool.schedule(wait, timeDelay, TimeUnit.MINUTES);
			request = transferQueue.take();
			try{
				// Cancels the pending timeout when a real reply came first, so it cannot add a
				// stray empty string to the queue later.
				waitForAmountPool.shutdownNow();
			}catch(Exception ex) {}
			yeseft.getEVTManager().startResponseTimer(120000000);
		} catch (InterruptedException e) {
			logger.error("Error in receiving request for instanceId : " + instanceId,e);
		}

		if(request!=null && !("".equals(request))){
			try {
			cashBackAmountRequest = requestResponseParser.parseRequest(request);
			if(cashBackAmountRequest!=null && cashBackAmountRequest.getTxnType()==64){
				logger.error("cashback amount received for instance : "+cashBackAmountRequest.getPayAtCounterInstanceID()+" & amount is : "+cashBackAmountRequest.getCashAmount());
				result = cashBackAmountRequest.getCashAmount();
			}else{
				logger.error("invalid response received from POS for cashback amount");
				result = -2; // unknown request or invalid cashback amount request
			}
			}catch(ParseException e) {
				result = -2;
			}
		}else{
			logger.error("No reponse received from POS");	
			}
		return result;
	}
	/**
	 * Besides waking the waiting method, shows the signature-timeout text from the resource bundle
	 * on the terminal.
	 */
	class SignatureTimeOutHandler implements Runnable {
		private LinkedTransferQueue<String> transferQueue;
		private org.apache.log4j.Logger logger;
		ResourceBundle rb = yeseftContext.getResourceBundle();
		public SignatureTimeOutHandler(LinkedTransferQueue<String> transferQueue, org.apache.log4j.Logger logger) {
			this.transferQueue = transferQueue;
			this.logger = logger;
		}
		public void run() {
			logger.error("No Response received from POS so transaction is Declined");
			String[] displayMessage = {rb.getString("signature_timeout")};
			yeseftContext.getYeseft().getPinPadInterface().displayMessageOnHtml(displayMessage, "");
			
			transferQueue.add("");			  
		}
	}

	/**
	 * Uses the same wait as the cashback method but defaults to decline: it returns 0 only when a
	 * type 66 reply carries a signature result of 0. Example: a result of 2 returns 1, and a
	 * timeout, a wrong type or a parse failure also returns 1.
	 */
	public int getSignatureVerificationResult(){
		RequestResponseParser requestResponseParser = new RequestResponseParser();
		String request = null;
		TransactionRequest signatureVerificationRequest = null;
		int result = 1; // Decline
		try {
			int x = 1;
			ScheduledExecutorService waitForAmountPool =Executors.newScheduledThreadPool(x);
			yeseft.getEVTManager().stopResponseTimer();
			Runnable wait = new SignatureTimeOutHandler(transferQueue,logger);
			long timeDelay = 3; // 3 minutes
			waitForAmountPool.schedule(wait, timeDelay, TimeUnit.MINUTES);
			request = transferQueue.take();
			try{
				waitForAmountPool.shutdownNow();
			}catch(Exception ex) {}
			yeseft.getEVTManager().startResponseTimer(120000000);
		} catch (InterruptedException e) {
			logger.error("Error in receiving request for instanceId : " + instanceId,e);
		}
		if(request!=null && !("".equals(request))){
			try {
			signatureVerificationRequest = requestResponseParser.parseRequest(request);
			if(signatureVerificationRequest!=null && signatureVerificationRequest.getTxnType()==66){

				logger.error("signature verification received for instance : "+signatureVerificationRequest.getPayAtCounterInstanceID());
				result = signatureVerificationRequest.getSignatureResult();
				if(result != 0){ // 0 for accepted and 1 for declined
					result = 1;
				}

			}else{
				logger.error("invalid response received from POS for signature verification");
				result = 1; // return 1 for Decline
			}
			}catch(ParseException e1) {
				result = 1; // return 1 for Decline
			}
		}else{
			logger.error("No reponse received from POS");	
			}
		return result;
	}
}
