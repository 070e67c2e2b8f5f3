/*
 * Handles transaction requests for an interface that stores sales and answers their status. Each
 * handler takes a parsed InputMessage and looks up a stored EVTInterfaceTransaction in the shared
 * StorageHandler, by target reference or, for no-table requests, by instance ID. It replies
 * through sendResponse with a message built by InterfaceUtils. The stored status strings Pending,
 * Auth in Progress, Partial Complete, Complete and Cancelled decide which result code each reply
 * carries and whether storeTransaction, closeTransactionRequest or the delete handlers may change
 * the record. isTransactionInProgress decides whether a request clashes with a stored one.
 * Cashback and signature answers are checked against CashBackUtil limits and retry counts, then
 * passed to a PayAtCounterClient or put into maps held by EVTRequestProcessor.
 */
package yes.yeseft.server.evtinterface;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import yes.yeseft.server.ParseException;
import yes.yeseft.server.RequestResponseParser;
import yes.yeseft.server.TransactionRequest;
import yes.yeseft.server.evtinterface.objects.EVTInterfaceTransaction;
import yes.yeseft.server.evtinterface.objects.InputMessage;
import yes.yeseft.server.evtinterface.objects.OutputMessage;
import yes.yeseft.util.CommonUtil;

public abstract class CommInterfaceImpl implements CommInterface 
{
	/**
	 * The logger is named by CommonUtil.getYesPayhome(), or by "." when that returns null, and is
	 * shared by every instance of the class.
	 */
	private static Logger logger = Logger.getLogger(CommonUtil.getYesPayhome() != null ? 
    		CommonUtil.getYesPayhome() : ".");

	/**
	 * This is the single store that every lookup, add, overwrite and remove in this class goes
	 * through; subclasses reach the same store.
	 */
	protected StorageHandler storageHandler;
	
	/**
	 * Joins an instance number to a message before it goes to PayAtCounterClient, giving a key
	 * such as 7|1=... for instance 7.
	 */
	private static String KEY_SEPARATOR = "|";
	
	/**
	 * The handler is kept as given; every request method depends on it, so it must be set before
	 * any request is processed.
	 */
	public CommInterfaceImpl(StorageHandler storageHandler) {
		this.storageHandler = storageHandler;
	}
	
	@Override
	public StorageHandler getStorageHandler() {
		return storageHandler;
	}

	/*
	 * This method is used to process response of waiterId validation service
	 */
	public void processWaiterIdResponse(InputMessage inputData) {
		
		String waiterIdresponse = inputData.getWaiterIdValidationResponse();
		// The first and last characters are dropped, so the response must hold at least two
		// characters; for example "[12:A,15:B]" becomes "12:A,15:B".
		waiterIdresponse = waiterIdresponse.substring(1, waiterIdresponse.length() - 1);
		System.out.println(waiterIdresponse);
		// Entries are split on commas, so a value that holds a comma is split across two entries.
		String arrRes[] = waiterIdresponse.split(",");

		Arrays.stream(arrRes).forEach((e) -> {
			String singleResponse[] = e.split(":");
			// Only entries with exactly one colon are recorded; "12:A" adds the pair (12, A),
			// while "12" or "12:A:B" is skipped.
			if (singleResponse.length == 2) {
				logger.error("Processing response of waiterId validation");
				WaiterIdUtil.addResponse(singleResponse[0], singleResponse[1]);
			}
		});
	}

	
	/*
	 *  This method is used to store transaction if it does not exist
	 */	
	protected void storeTransaction(String strInput, InputMessage txnRequest, String messageId)
	{
		logger.trace("Start of storeTransaction ");
		
		String targetRef = txnRequest.getTargetRef();
		logger.info("Target ref: " + targetRef);
		int index = -1;
		
		// A request with no target reference is stored only when it is a no-table transaction,
		// which is keyed by instance ID instead.
		if ((targetRef == null || targetRef.equals("")) && !txnRequest.isNotableTxn()) {
			return;
		}
		
		EVTInterfaceTransaction trans = new EVTInterfaceTransaction();
		
		// No-table requests are found by instance ID and table requests by target reference; the
		// code relies on the lookup filling trans and returning -1 when nothing matches.
		if(txnRequest.isNotableTxn()){
			index = storageHandler.getTransactionByInstanceId(trans, txnRequest.getInstanceID(), null);
		} else {
		  index = storageHandler.getTransaction(trans, targetRef);
		}
		
		if (index == -1)
		{
			// When nothing is stored yet, the raw input is added as a new record and the table is
			// then dropped from TableClosureCache.
			storageHandler.addTransaction(strInput, txnRequest, messageId);
			if(txnRequest.getTargetRef() != null)
			TableClosureCache.removeTablefromCloseTableCache(txnRequest.getTargetRef());
		}
		else
		{
			// Only these four statuses may be overwritten; a record in any other status, such as
			// Auth in Progress, takes the else branch and is not written.
			if(trans.getStatus() != null &&
				(trans.getStatus().equals("Cancelled") || 
				  trans.getStatus().equals("Complete") ||
				  trans.getStatus().equals("Pending") ||
				  trans.getStatus().equals("Partial Complete")))
			{
				// The old record is reused with the new message, reference and amount, its status
				// is reset to Pending and its stored output is cleared, so a later status query
				// does not return the previous reply.
				trans.setMessageId(messageId);
				trans.setInMessage(strInput);
				trans.setTransReference(txnRequest.getTxnReference());
				trans.setTransAmount(txnRequest.getTxnAmount());
				trans.setStatus("Pending");
				trans.setOutMessage("");
				
				logger.debug("Trans with target ref " + targetRef + 
								" already exists; Overwriting trans at index: " + index);

				// A new formatter is made on each call because SimpleDateFormat keeps mutable
				// state; the stamp is local time, day first, with seconds.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                String dateTimeStamp = sdf.format(new Date());
                logger.debug("Setting trans date time stamp to: " + dateTimeStamp);
				trans.setDateTimeStamp(dateTimeStamp);
				
				// Writing back at the index found by the lookup replaces the old record in place
				// instead of adding a second one for the same target.
				storageHandler.setTransaction(index, trans);
				
				if(txnRequest.getTargetRef() != null)
					TableClosureCache.removeTablefromCloseTableCache(txnRequest.getTargetRef());
			}
			else
			{
				trans.setStatus("Busy");
				System.out.println("-------------------------BUSY--------------------------");
			}
		}
		
		logger.trace("End of storeTransaction ");
	}
	  
	/*
	 *  This method is used to check whether a transaction for the request is in progress
	 */	
    protected boolean isTransactionInProgress(InputMessage txnRequest)
    {
        logger.trace("Start of isTransactionInProgress ");
        String targetRef = txnRequest.getTargetRef();
        logger.info("Target ref: " + targetRef);
        int index = -1;
        // Returns false, meaning not blocked, for a table request with no target reference,
        // matching the early return in storeTransaction.
        if ((targetRef == null || targetRef.equals("")) && !txnRequest.isNotableTxn()) {
            logger.trace("End of isTransactionInProgress ");
            return false;
        }
        EVTInterfaceTransaction trans = new EVTInterfaceTransaction();
        if(txnRequest.isNotableTxn()){
            index = storageHandler.getTransactionByInstanceId(trans, txnRequest.getInstanceID(), null);
        } else {
          index = storageHandler.getTransaction(trans, targetRef);
        }
        
        // An update-sale request needs an existing record; when none is found the request is
        // reported as blocked.
        if (index == -1 && txnRequest.isUpadateSaleTxn()){
                logger.error("Table "+targetRef + " failed to update");
                return true;
        }       
        else if(index != -1)
        {
        	try
        	{
        		RequestResponseParser  parser = new RequestResponseParser();
        		// The stored raw input is parsed again to get the original transaction type; a
        		// ParseException is caught below and the method then returns false.
        		TransactionRequest request = parser.parseRequest(trans.getInMessage());
        	
	            //Only a sale request may be updated
	        	if(txnRequest.isUpadateSaleTxn() && request.getTxnType() != 0){	
	            	logger.error("You can not Update the request if it is not Sale");
	        		return true;
	        	}
	        	else if(trans.getStatus() !=null && trans.getStatus().equals("Auth in Progress"))
	            {
	                logger.error("You can not overwrite the request :: with status  Auth in Progress");
	                return true;
	            }
	            else if(trans.getStatus() !=null 
	            			&&  !trans.getStatus().equals("Cancelled") 
	            			&&  !trans.getStatus().equals("Complete")
	            			&&  txnRequest.isUpadateSaleTxn()){
	                logger.error("You can update the request :: with status Pending or partial complete");
	                return false;
	            }
	            else if(trans.getStatus() !=null 
	        			&&  !trans.getStatus().equals("Cancelled") 
	        			&&  !trans.getStatus().equals("Complete")
	        			&&  !txnRequest.isUpadateSaleTxn()){
	        	     logger.info("You can not overwrite the request :: with status " + trans.getStatus());
	        	     return true;
	              }
	        	  
	        	else if(trans.getStatus() !=null 
	        				&& (trans.getStatus().equals("Cancelled") 
	        					||  trans.getStatus().equals("Complete")) &&  txnRequest.isUpadateSaleTxn()){
		  			     logger.info("You can not update the request :: with status " + trans.getStatus());
	     		         return true;
	        	 }
	        	 else{   		 
	        		  logger.error("Request added to Queue");	   
	        		  return false;
	        	 }
        	} catch (ParseException e) {
        		// The exception is only logged, so control falls through to the final return
        		// false.
        		logger.error("Exception in isTransactionInProgress Method");
        	}
        }
        else if (index == -1 ){
		   return false;
	   }
        logger.trace("End of isTransactionInProgress ");
        return false;
    }
   
	/*
	 *  This method is used to send output message 
	 */	
    protected void sendOutputMessage(InputMessage txnRequest, String messageID)
    {
    	logger.trace("Start of sendOutputMessage ");
    	
    	InterfaceUtils parser = new InterfaceUtils();
    	String targetRef = txnRequest.getTargetRef();
    	logger.info("Target ref: " + targetRef);
    	
    	//the retrieved type from input request
    	int txnType = txnRequest.getTxnType();
    	
    	// Status queries without a target reference get no reply at all.
    	if (targetRef == null || targetRef.equals("")) {
    		logger.trace("End of sendOutputMessage ");
    		return;
    	}
    	
    	EVTInterfaceTransaction trans = new EVTInterfaceTransaction();
    	int index = storageHandler.getTransaction(trans, targetRef);

    	OutputMessage outputData = new OutputMessage();
	// The default is replaced in every branch below before it is sent.
	String outMsg = "99=0\n";
	outputData.setTargetRef(targetRef);
    	
    	if (index >= 0)
    	{
    		logger.info("Trans exists in storage");
    		
    		String status = trans.getStatus();
    		logger.debug("Trans status: " + status);
    		// For finished records the reply is the stored output message with a marker appended;
    		// for example a stored output ending in 99=0 followed by a newline gets TXN_COMPLETE
    		// added after it.
    		if (status.equals("Complete"))
    		{
    			outMsg = trans.getOutMessage();
    			outMsg += "TXN_COMPLETE";
    		}
    		else if(status.equals("Cancelled"))
    		{
    			outMsg = trans.getOutMessage();
    			outMsg += "TXN_CANCELLED";
    		}
    		else
    		{
    			// For an open record the reply is built fresh: result 45 for Partial Complete, 48
    			// for Auth in Progress and 44 for any other status, such as Pending.
    			outputData.setTxnReference(trans.getTransReference());
    			outputData.setTransactionType(txnType);
    			
    			if(status.equals("Partial Complete"))
    			{
    				outputData.setTransactionResult(45);
    			}
    			else if (status.equals("Auth in Progress"))
    			{
    				outputData.setTransactionResult(48);
    			}
    			else {
    				outputData.setTransactionResult(44);
    			}
    			outMsg = parser.prepareOutputMessage(outputData);
    		}
    	}
    	else
    	{
    		trans.setMessageId(messageID);
    		outputData.setTransactionType(txnType);
    		
    		// Result 47 is sent when no record matches the target reference.
    		outputData.setTransactionResult(47);
    		outMsg = parser.prepareOutputMessage(outputData);
    	}
    	
    	sendResponse(outMsg, messageID);
    	logger.trace("End of sendOutputMessage ");
    }
  /*
   *  This method is used to send output message for txn with no table
   */ 
    protected void sendOutputMessageForNoTable(InputMessage txnRequest, String messageID)
    {
    	logger.trace("Start of sendOutputMessageForNoTable ");
    	
    	InterfaceUtils parser = new InterfaceUtils();
    	String status = null;
    	String instanceId = txnRequest.getInstanceID();
    	logger.info("instanceId: " + instanceId);
    	
    	//the retrieved type from input request
    	int txnType = txnRequest.getTxnType();
    	
    	// No-table status queries without an instance ID get no reply.
    	if (instanceId == null || instanceId.equals("")) {
    		logger.trace("End of sendOutputMessageForNoTable ");
    		return;
    	}
    	
    	EVTInterfaceTransaction trans = new EVTInterfaceTransaction();
    	// The status argument is still null here, and that is the value passed to the lookup.
    	int index = storageHandler.getTransactionByInstanceId(trans, instanceId, status);
    	
    	OutputMessage outputData = new OutputMessage();
	String outMsg = "99=0\n";
	outputData.setInstanceId(instanceId);
    	
    	if (index >= 0)
    	{
    		logger.info("Trans exists in storage");
    		
    		status = trans.getStatus();
    		logger.debug("Trans status: " + status);
    		if (status.equals("Complete"))
    		{
    			outMsg = trans.getOutMessage();
    			outMsg += "TXN_COMPLETE";
    		}
    		else if(status.equals("Cancelled"))
    		{
    			outMsg = trans.getOutMessage();
    			outMsg += "TXN_CANCELLED";
    		}
    		else
    		{
    			// Unlike the table variant, the reply carries the stored instance ID and no
    			// transaction reference.
    			outputData.setInstanceId(trans.getInstanceId());
    			outputData.setTransactionType(txnType);
    			
    			if(status.equals("Partial Complete"))
    			{
    				outputData.setTransactionResult(45);
    			}
    			else if (status.equals("Auth in Progress"))
    			{
    				outputData.setTransactionResult(48);
    			}
    			else {
    				outputData.setTransactionResult(44);
    			}
    			outMsg = parser.prepareOutputMessage(outputData);
    		}
    	}
    	else
    	{
    		trans.setMessageId(messageID);
    		outputData.setTransactionType(txnType);
    		
    		outputData.setTransactionResult(47);
    		outMsg = parser.prepareOutputMessage(outputData);
    	}
    	
    	sendResponse(outMsg, messageID);
    	logger.trace("End of sendOutputMessageForNoTable ");
    }

    
    /*
     * This method is used for deleting pending transaction
     */
    protected void deleteTransaction(InputMessage txnRequest, String messageID)
    {
    	logger.trace("Start of deleteTransaction ");
    	
    	InterfaceUtils parser = new InterfaceUtils();
    	String targetRef = txnRequest.getTargetRef();
    	logger.info("Target ref: " + targetRef);
    	
    	//the retrieved type from input request
    	int txnType = txnRequest.getTxnType();
    	
    	if (targetRef == null || targetRef.equals("")) {
    		logger.trace("End of deleteTransaction ");
    		return;
    	}
    	
    	EVTInterfaceTransaction trans = new EVTInterfaceTransaction();
    	OutputMessage outputData = new OutputMessage();
	outputData.setTargetRef(targetRef);
    	outputData.setTxnReference(txnRequest.getTxnReference());
    	
    	int index = storageHandler.getTransaction(trans, targetRef);
    	String outMsg = "99=0\n";
    	
    	if(index >= 0)
    	{
    		logger.info("Trans exists in storage");
    		
    		String status = trans.getStatus();
    		logger.info("Trans status: " + status);
    		outputData.setTransactionType(txnType);

    		// Mapping: Complete gives 49, Partial Complete gives 45 and Auth in Progress gives 48,
    		// and none of these remove the record; only Pending or Cancelled are removed, with
    		// result 46.
    		if (status.equals("Complete"))
    		{
                outputData.setTransactionResult(49);
    		}
    		else if(status.equals("Partial Complete"))
    		{
                outputData.setTransactionResult(45);
    		}
    		else if(status.equals("Auth in Progress"))
    		{
                outputData.setTransactionResult(48);
    		}
    		else if(status.equals("Pending") || status.equals("Cancelled"))
    		{
    			// The record is removed by target reference, so the index found above is not
    			// reused.
    			storageHandler.removeTransaction(targetRef);
      		    outputData.setTransactionResult(46);
    		}
    	}
    	else
    	{			
    		// Result 47 is sent when no record exists for the target.
    		outputData.setTransactionType(txnType);
    		outputData.setTransactionResult(47);
    	}
    	outMsg = parser.prepareOutputMessage(outputData);
    	logger.info("Sending output msg: ");
    	
    	sendResponse(outMsg, messageID);
    	logger.trace("End of deleteTransaction ");
    }
    

    
    /*
     * This method is used for closing a transaction by target reference or instance
     */
    protected void closeTransactionRequest(InputMessage txnRequest, String messageID)
    {
    	logger.trace("Start of CloseTransactionRequest ");
    
    	int index = 0;
    	String status = null;
    	InterfaceUtils parser = new InterfaceUtils();
    	EVTInterfaceTransaction trans = new EVTInterfaceTransaction();
    	OutputMessage outputData = new OutputMessage();
    	String outMsg = "99=0\n";
    	String targetRef = txnRequest.getTargetRef();
    	String instanceId = txnRequest.getInstanceID();
    	logger.info("Target ref: " + targetRef);
    	int txnType = txnRequest.getTxnType();

    	// Table requests are closed by target reference and no-table requests by instance ID; the
    	// reply carries whichever key was used.
    	if(!txnRequest.isNotableTxn() && targetRef != null && !targetRef.equals("")){
    		logger.info("CloseTransactionRequest for table transactions ");
    		outputData.setTargetRef(targetRef);
    	    index = storageHandler.getTransaction(trans, targetRef);
    	}
    	else if (txnRequest.isNotableTxn() && instanceId != null && !instanceId.equals("")){
    		logger.info("CloseTransactionRequest for No table transactions ");
    		index = storageHandler.getTransactionByInstanceId(trans, instanceId, status);
   		    outputData.setInstanceId(instanceId);
    	}
    	
    	if (index >= 0)
    	{
    		
    		status = trans.getStatus();
    			outputData.setTxnReference(txnRequest.getTxnReference());
    			outputData.setTransactionType(txnType);
    			
    			// Complete gives 49 and leaves the record as it is.
    			if(status.equals("Complete"))
    			{
    				outputData.setTransactionResult(49);
    			}
    			else if ((status.equals("Partial Complete") && !txnRequest.isNotableTxn()) || (status.equals("Pending") && !txnRequest.isNotableTxn()) ||
    			(status.equals("Pending") && trans.getInstanceId() != null)                                                   )
    			{
					
					trans.setStatus("Complete");
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					String dateTimeStamp = sdf.format(new Date());
					trans.setDateTimeStamp(dateTimeStamp);

					storageHandler.setTransaction(index, trans);
    				outputData.setTransactionResult(0);
    			}
    			else if (status.equals("Auth in Progress"))
    			{
    				// Auth in Progress is left unchanged with result 48, and Cancelled gives
    				// result 9.
    				outputData.setTransactionResult(48);
    			}
    			else if(status.equals("Cancelled"))
    			{
      				outputData.setTransactionResult(9);	
    			}
    		}
    		else {
    			// Result 47 is sent when the lookup returns -1.
    			outputData.setTransactionType(txnType);
    			outputData.setTransactionResult(47);
       	    }  	
		     outMsg = parser.prepareOutputMessage(outputData);
		     logger.info("Sending output msg CloseTransactionRequest: ");
    	     sendResponse(outMsg, messageID);
    	     logger.trace("End of CloseTransactionRequest ");
    }
    
    
    /*
     * This method is used for deleting pending transaction by instance
     */
    protected void deleteTransactionByInstance(InputMessage txnRequest, String messageID)
    {
    	logger.trace("Start of deleteTransactionByInstance ");
    	
    	InterfaceUtils parser = new InterfaceUtils();
    	String instanceId = txnRequest.getInstanceID();
    	logger.info("instanceId: " + instanceId);
    	
    	//the retrieved type from input request
    	int txnType = txnRequest.getTxnType();
    	
    	if (instanceId == null || instanceId.equals("")) {
    		logger.trace("End of deleteTransactionByInstance ");
    		return;
    	}
    	
    	EVTInterfaceTransaction trans = new EVTInterfaceTransaction();
        String status = null;
    	OutputMessage outputData = new OutputMessage();
    	outputData.setInstanceId(instanceId);
    	outputData.setTxnReference(txnRequest.getTxnReference());
    	
    	int index = storageHandler.getTransactionByInstanceId(trans, instanceId, status);
    	String outMsg = "99=0\n";
    	
    	if(index >= 0)
    	{
    		logger.info("Trans exists in storage");
    		
    		status = trans.getStatus();
    		logger.info("Trans status: " + status);
    		outputData.setTransactionType(txnType);

    		// Complete gives 49 and Auth in Progress gives 48; there is no Partial Complete case
    		// here, unlike deleteTransaction.
    		if (status.equals("Complete"))
    		{
                outputData.setTransactionResult(49);
    		}
    		else if(status.equals("Auth in Progress"))
    		{
                outputData.setTransactionResult(48);
    		}
    		else if((status.equals("Pending") || status.equals("Cancelled")) && trans.getInstanceId() != null)
    		{
    			storageHandler.removeTransactionByInstanceId(instanceId);
      		    outputData.setTransactionResult(46);
    		}
    	}
    	else
    	{			
    		outputData.setTransactionType(txnType);
    		outputData.setTransactionResult(47);
    	}
    	outMsg = parser.prepareOutputMessage(outputData);
    	logger.info("Sending output msg: ");
    	
    	sendResponse(outMsg, messageID);
    	logger.trace("End of deleteTransactionByInstance ");
    }

    
    /*
     * This method is used to clear table closure cache
     */
    
    protected void closeTableCacheRequest(InputMessage txnRequest, String messageID)
    {
    	logger.trace("Start of closeTableCacheRequest ");
    	
    	InterfaceUtils parser = new InterfaceUtils();
    	
    	//the retrieved type from input request
    	int txnType = txnRequest.getTxnType();
    	OutputMessage outputData = new OutputMessage();
    	String outMsg = "99=0\n";
    	String response = "";
    	outputData.setTxnReference(txnRequest.getTxnReference());
    	outputData.setTransactionType(txnType);
    	
    	// A comma list of tables limits what is cleared; for example "4,7" becomes the list ["4",
    	// "7"], and a missing or empty filter clears the whole cache.
    	if(txnRequest.getFilterTableNumber() !=null && !txnRequest.getFilterTableNumber().equals("")){
    		String closeTableList = txnRequest.getFilterTableNumber();
			List<String> filterTableList = Arrays.asList(closeTableList.split(","));
            response = TableClosureCache.clearTableClosureCachePollingFilterResponse(filterTableList);
    	}
    	else {
          response = TableClosureCache.clearTableClosureCachePollingResponse();
    	}
     	
     	
     	// A null or empty response from TableClosureCache gives result 47; otherwise the response
     	// text is returned with result 0.
     	if(response !=null && !response.equals("")){	
     		outputData.setCacheResponse(response);
     		outputData.setTransactionResult(0);
     	}else {
     		outputData.setTransactionResult(47);
     	}
     	
     	// Waiter IDs held by WaiterIdUtil are added in square brackets to every cache-clear reply,
     	// whether or not the clear succeeded.
     	String waiterIdInReqQueue = WaiterIdUtil.getAllWaiterId();

		if (waiterIdInReqQueue != null) {
			outputData.setWaiterId("[" + waiterIdInReqQueue + "]");
		}
		
     	outMsg = parser.prepareOutputMessage(outputData);
  	
    	sendResponse(outMsg, messageID);
    	logger.trace("End of closeTableCacheRequest ");
    }
    
    
    /*
     * This method is to send busy response if a request with same target reference or instance id
     * or payAtCounterinstanceID is already in progress
     */
	protected void sendingBusyResponseIfRequestExist(InputMessage txnRequest,
			String messageID) {
		
    	logger.trace("Start of sendingBusyResponseIfRequestExist ");
    	
    	InterfaceUtils parser = new InterfaceUtils();
    	
    	//the retrieved type from input request
    	int txnType = txnRequest.getTxnType();
    	OutputMessage outputData = new OutputMessage();
    	String outMsg = "99=0\n";
    	
    	outputData.setTransactionType(txnType);
    	
    	// The reply carries one key only, chosen in this order: instance ID for no-table requests,
    	// then the pay-at-counter instance ID, then the target reference.
    	if(txnRequest.isNotableTxn()){
    		outputData.setInstanceId(txnRequest.getInstanceID());
    	}else if(txnRequest.isPayAtCounterTxn()){
    		outputData.setPayAtCounterinstanceId(txnRequest.getPayAtCounterinstanceID());
    	} else {
            outputData.setTargetRef(txnRequest.getTargetRef());
    	}

    	outputData.setTxnReference(txnRequest.getTxnReference());
    	// Result 42 is sent in every case.
    	outputData.setTransactionResult(42);
    	
    	outMsg = parser.prepareOutputMessage(outputData);
    	
    	sendResponse(outMsg, messageID);
    	
    	logger.trace("End of sendingBusyResponseIfRequestExist ");
  	
	}
	
    /*
     * This method is to send invalid response if a request with table reference table number
     * does not exist or already closed
     */
	
	protected void sendingInvalidResponseIfTableNotExist(InputMessage txnRequest,
			String messageID) {
		logger.trace("Start of sendingInvalidResponseIfTableNotExist ");
    	
    	InterfaceUtils parser = new InterfaceUtils();
    	
    	//the retrieved type from input request
    	int txnType = txnRequest.getTxnType();
    	OutputMessage outputData = new OutputMessage();
    	String outMsg = "99=0\n";
    	
    	outputData.setTransactionType(txnType);
    	outputData.setTargetRef(txnRequest.getTargetRef());
    	outputData.setTxnReference(txnRequest.getTxnReference());
    	// The reply is marked with U and result 12.
    	outputData.setUpdateSaleReq("U");
    	outputData.setTransactionResult(12);
  	    outMsg = parser.prepareOutputMessage(outputData);
    	
    	sendResponse(outMsg, messageID);
    	
    	logger.trace("End of sendingInvalidResponseIfTableNotExist ");
	
	}

	/*
	 * This method is used as common response for all error response or for invalid check
	 */
	protected void sendingErrorResponseForPayAtCounter(InputMessage txnRequest,String messageID)
	{
		logger.trace("Start of sendingErrorResponseForPayAtCounter ");
		InterfaceUtils parser = new InterfaceUtils();
		OutputMessage outputData = new OutputMessage();
		outputData.setTransactionType(txnRequest.getTxnType());
		outputData.setPayAtCounterinstanceId(txnRequest.getPayAtCounterinstanceID());
    	outputData.setTxnReference(txnRequest.getTxnReference());
    	// Result 11 is used for every pay-at-counter error reply; nothing is sent when no message
    	// could be prepared.
    	outputData.setTransactionResult(11);
		
    	String outMsg = parser.prepareOutputMessage(outputData);
    	
    	if(outMsg !=null){
    		sendResponse(outMsg, messageID);	
    	}else {
    		logger.error("Unable to prepare output message");
    	}
    
    	logger.trace("End of sendingErrorResponseForPayAtCounter");
	}

	/*
	 * Sending cashback amount request to POS 
	 */
	protected void sendingCashBackRequestPayAtCounter(InputMessage txnRequest,
			String messageID) {

		logger.trace("Start of sendingCashBackRequestPayAtCounter ");

		logger.error("Cashback amount recieved for instance in paynow"
				+ txnRequest.getPayAtCounterinstanceID());

		// The first four characters of the trimmed pay-at-counter ID are dropped and the rest must
		// parse as an integer; for example "xxxx07" gives 7, and an ID shorter than four
		// characters throws.
		String id = txnRequest.getPayAtCounterinstanceID() != null
				&& !"".equals(txnRequest.getPayAtCounterinstanceID().trim()) ? txnRequest
				.getPayAtCounterinstanceID().trim().substring(4) : null;

		String cashbackLimit = "0";

		if (id != null && !"".equals(id.trim())) {
			int instanceId = Integer.parseInt(id);

			// A limit of -1 is treated as no cashback pending. While the retry count is below 3
			// the device is asked again and updateRetryCount is called; once the count reaches 3
			// the next branch sends a zero cashback instead.
			if (CashBackUtil.getCashBackLimit(instanceId) != -1L
					&& CashBackUtil.getRetryCount(instanceId) < 3) {

				logger.error("Sending cashback amount request to POS for instance : "
						+ instanceId);

				cashbackLimit = CashBackUtil.getCashBackLimit(instanceId) + "";
				CashBackUtil.updateRetryCount(instanceId);

				// The request is built as newline-separated key=value lines ending in 99=0, with
				// the stored limit as the value of key 3.
				String input = "1=" + txnRequest.getTxnReference() + "\n" + "2="
						+ 63 + "\n" + "3=" + cashbackLimit + "\n" + "107" + "="
						+ txnRequest.getPayAtCounterinstanceID() + "\n" + "99="
						+ 0;

				logger.error("Sending request to POS again for cashback amount");

				sendResponse(input, messageID);

			} else if (CashBackUtil.getCashBackLimit(instanceId) != -1L
					&& CashBackUtil.getRetryCount(instanceId) >= 3) {
				
				String cashBackResponse="1="+txnRequest.getTxnReference()+"\n"+
										"2="+64+"\n"+
										"4="+0+"\n"+
										"107="+txnRequest.getPayAtCounterinstanceID()+"\n"+
										"99="+0;
			    
				PayAtCounterClient payAtCounterClient=new PayAtCounterClient(instanceId);
				// The zero-cashback answer is prefixed with the instance and separator, sent
				// through a PayAtCounterClient, and the cashback details are then removed whether
				// or not the send succeeded.
				boolean isSent=payAtCounterClient.sendPayAtCounterRequest(instanceId+KEY_SEPARATOR+cashBackResponse);
				CashBackUtil.removDetail(instanceId);
				
				logger.error("is Pay at counter Cashback amount sent to JVT with Zero cashback for instance "+ 
								instanceId + " : "+isSent);
	    	}
		}
		
		logger.trace("End of sendingCashBackRequestPayAtCounter");
	}
	
	/*
	 * This method is to send EMV valid response for instance to JVT. 
	 */
	protected void processCashbackResponse(InputMessage txnRequest, String validInputString,String messageId,
										   int instance, PayAtCounterHandler payAtCounterHandler) {
				
		logger.error("Pay at counter Cashback amount recieved for instance "+instance);
		
		// The checks run in order: the instance must be in the pay-at-counter cache, a cashback
		// limit must exist, and the amount must not exceed it; for example with a limit of 2000,
		// an amount of 2500 is asked again and 1500 is forwarded.
		if (!payAtCounterHandler.getPayAtCounterCache().containsKey(instance)) {
			logger.error("No transaction is in progress for instance "
					+ instance + " so ignoring cashback amount request as invalid");

		} else if (CashBackUtil.getCashBackLimit(instance) == -1L) {
			logger.error("No cashback txn is in progress for instance : "+instance);
		} else if (txnRequest != null&& (txnRequest.getCashAmount() > CashBackUtil
								.getCashBackLimit(instance))) {
			logger.error("cashback amount greater than cashback limit");
			sendingCashBackRequestPayAtCounter(txnRequest, messageId);
		}else{
		
			PayAtCounterClient payAtCounterClient=new PayAtCounterClient(instance);
			// The validated input goes out unchanged, keyed by instance and separator.
			payAtCounterClient.sendPayAtCounterRequest(instance+KEY_SEPARATOR+validInputString);
		}
		
	}

	protected void sendingCashBackRequestPayNow(InputMessage txnRequest,
			String messageID) {

		logger.error("Cashback amount recieved for instance in paynow"
				+ txnRequest.getInstanceID().trim());

		// Same ID parsing as the pay-at-counter variant, but applied to the instance ID.
		String id = txnRequest.getInstanceID() != null
				&& !"".equals(txnRequest.getInstanceID().trim()) ? txnRequest
				.getInstanceID().trim().substring(4) : null;

		String cashbackLimit = "0";

		if (id != null && !"".equals(id.trim())) {
			int instanceId = Integer.parseInt(id);

			if (CashBackUtil.getCashBackLimit(instanceId) != -1L
					&& CashBackUtil.getRetryCount(instanceId) < 3) {

				logger.error("Sending cashback amount request to POS for instance : "
						+ instanceId);

				cashbackLimit = CashBackUtil.getCashBackLimit(instanceId) + "";
				CashBackUtil.updateRetryCount(instanceId);

				String input = "1=" + txnRequest.getTxnReference() + "\n" + "2="
						+ 63 + "\n" + "3=" + cashbackLimit + "\n" + "101" + "="
						+ txnRequest.getInstanceID() + "\n" + "99=" + 0;

				logger.error("Sending request to POS again for cashback amount");

				sendResponse(input, messageID);

			} else if (CashBackUtil.getCashBackLimit(instanceId) != -1L
					&& CashBackUtil.getRetryCount(instanceId) >= 3) {

				String cashBackResponse = "1=" + txnRequest.getTxnReference() + "\n" + "2="
						+ 64 + "\n" + "4=" + 0 + "\n" + "101=" + txnRequest
						.getInstanceID() + "\n" + "99=" + 0;

				// Instead of a client send, the zero-cashback answer is stored in
				// EVTRequestProcessor's cashback map under the instance number as a string, for
				// later pickup.
				EVTRequestProcessor.getInstanceCashBackRequestMap().put(instanceId+"", cashBackResponse);
				CashBackUtil.removDetail(instanceId);

				logger.error("Pay now Cashback amount sent to JVT with Zero cashback for instance "
						+ instanceId + " : ");
			}
		}

		logger.trace("End of sendingCashBackRequestPayAtCounter");
	}
	
	/**
	 * An answer to a question about a sale is awaited when isTransactionInProgress reports the
	 * request as blocked, or when the table's sale of its reference is in progress (a table's sale
	 * holds no instance).
	 */
	private boolean isAnswerAwaited(InputMessage txnRequest) {
		// The fresh transaction object only receives the lookup result and is discarded; only
		// whether the index is zero or more matters.
		return isTransactionInProgress(txnRequest) || storageHandler.getTransactionByReference(new EVTInterfaceTransaction(),
				txnRequest.getTxnReference(), EVTInterfaceConstants.STATUS_AUTH_IN_PROGRESS) >= 0;
	}

	/**
	 * Checks for activity through isAnswerAwaited, which returns false for many existing states.
	 */
	protected void processCashbackResponsePayNow(InputMessage txnRequest, String validInputString,String messageId,
			   int instance) {

		logger.error("Pay at counter Cashback amount recieved for instance "
				+ instance);

		// Cashback is accepted only while an answer is awaited, a limit exists, and the amount
		// does not exceed that limit; an amount above the limit goes back through the retry logic
		// in sendingCashBackRequestPayNow.
		if (!isAnswerAwaited(txnRequest)) {
			logger.error("No transaction is in progress for instance "
					+ instance
					+ " so ignoring cashback amount request as invalid");

		} else if (CashBackUtil.getCashBackLimit(instance) == -1L) {
			logger.error("No cashback txn is in progress for instance : "
					+ instance);
		} else if (txnRequest != null
				&& (txnRequest.getCashAmount() > CashBackUtil
						.getCashBackLimit(instance))) {
			logger.error("cashback amount greater than cashback limit");
			sendingCashBackRequestPayNow(txnRequest, messageId);
		} else {

			// The valid cashback answer is stored under the instance number as a string, replacing
			// any earlier entry for that key.
			EVTRequestProcessor.getInstanceCashBackRequestMap().put(instance+"",  validInputString);
			logger.error("is Pay at table Cashback amount set to map ");
		}

	
	}
	
	
	/**
	 * A signature is stored under the instance number only when isAnswerAwaited.
	 */
	protected void processSignatureResponsePayNow(InputMessage txnRequest, String validInputString,String messageId,
			   int instance) {


		// Unlike cashback, a signature is not checked against any limit or retry count.
		if (!isAnswerAwaited(txnRequest)) {
			logger.error("No transaction is in progress for instance "
					+ instance
					+ " so ignoring signature request as invalid");

		} else {

			EVTRequestProcessor.getInstanceSignatureMap().put(instance+"",  validInputString);
		}

	
	}

	
	protected void handleInvalidCashbackResponse(String messageId, InputMessage lRequest, PayAtCounterHandler payAtCounterHandler) {
		
			
		// Unlike the sending methods, the ID is not trimmed before the first four characters are
		// dropped; the rest is trimmed and must parse as an integer.
		String instanceID = lRequest.getPayAtCounterinstanceID();
		int instance = Integer.parseInt(instanceID.substring(4).trim());
				
		// The instance must be in the pay-at-counter cache, keyed by the parsed integer, before
		// the cashback request is repeated.
		if (!payAtCounterHandler.getPayAtCounterCache().containsKey(instance)) {
			logger.error("No transaction is in progress for instance "
					+ instance + " so ignoring cashback amount request as invalid");
			
		} else {
				 sendingCashBackRequestPayAtCounter(lRequest,messageId);
		}
	}
	
	protected void handleInvalidCashbackResponsePayNow(String messageId, InputMessage txnRequest) {
		
			
		String instanceID = txnRequest.getInstanceID();
		int instance = Integer.parseInt(instanceID.substring(4).trim());
				
		// This gate uses isTransactionInProgress alone, not isAnswerAwaited, so a table sale found
		// only by reference in Auth in Progress does not count as in progress here.
		if (!isTransactionInProgress(txnRequest)) {
			logger.error("No transaction is in progress for instance "
					+ instance + " so ignoring cashback amount request as invalid");
			
		} else {
				 sendingCashBackRequestPayNow(txnRequest,messageId);
		}
		
		
	}

	
	
}
