/*
 * Exchanges requests and responses with another process through files. run polls inputDir for
 * input*.txt files, checks and parses each one, deletes it and routes it by transaction type: to
 * poll, delete, close-table or close-transaction handling, to the pay-at-counter or pay-now
 * cashback and signature paths, or to storeTransaction. sendResponse writes each reply to
 * outputDir. The message id is the request file name without its leading "input" and trailing
 * ".txt", so "input123.txt" gives "123". The payAtCounterHandler cache links the two paths: run
 * records instance-to-message-id entries, and sendResponse looks the id up for a reply and clears
 * the entry once the final response is written.
 */
package yes.yeseft.server.evtinterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import yes.yeseft.server.evtinterface.objects.InputMessage;
import yes.yeseft.util.CommonUtil;

public class FileInterface extends CommInterfaceImpl {
	
	
	/**
	 * The logger category is the value of CommonUtil.getYesPayhome(), or "." when that is null.
	 */
	private static Logger logger = Logger.getLogger(CommonUtil.getYesPayhome() != null ? CommonUtil.getYesPayhome():".");;
	private String inputDir;
	private String outputDir;

	/**
	 * Each FileInterface builds its own handler in the constructor, so its cache is shared only
	 * between this instance's run and sendResponse.
	 */
	private PayAtCounterHandler payAtCounterHandler = null;

	/**
	 * Goes between the instance number and the request text sent to the pay-at-counter client,
	 * e.g. instance 3 and request "x" give "3|x".
	 */
	private static final String REQUEST_SEPERATOR = "|";

	/**
	 * Volatile, so the polling loop sees a change made by another thread; run sets it true on
	 * entry, and the loop ends once it reads false.
	 */
	private volatile boolean running;
	/**
	 * Constructor
	 * 
	 * @param storageHandler
	 * @param inputDir
	 * @param outputDir
	 */
	public FileInterface(StorageHandler storageHandler, String inputDir,
			String outputDir) {
		super(storageHandler);
		this.inputDir = inputDir;
		this.outputDir = outputDir;
		payAtCounterHandler = new PayAtCounterHandler();
	}

	/**
	 * data is parsed as newline-separated key=value lines. Key 107 carries the pay-at-counter
	 * instance id, key 3 goes to keyReponse and key 2 holds the transaction type. If a key appears
	 * twice, the later line wins. Every exception is caught at the end, so a failure drops the
	 * response without telling the caller.
	 */
	public void sendResponse(String data, String messageId) {
		logger.trace("Start of sendResponse ");
		FileOutputStream fos = null;
		try {
		    String keyReponse = null;
			String keypayAtCounter = null;
			String valuepayAtCounter = null;
			StringTokenizer tokenizer= new StringTokenizer(data.trim(),"\n");
			int intkeyTxnType = -1;
			while(tokenizer.hasMoreTokens()){
		    final String keyValue = tokenizer.nextToken();
		    // A line without "=" yields the whole line as the key. A known key other than 2 with
		    // nothing after "=" makes split(...)[1] throw, which abandons the whole response.
		    String key = keyValue.split("=")[0];
		    switch (key) {
			case EVTInterfaceConstants.EVT_PAY_AT_COUNTER_DUPLICATE_KEY:
			    keypayAtCounter = key;
			    valuepayAtCounter = keyValue.split("=")[1];
			    break;
			case "3":
			    keyReponse = keyValue.split("=")[1];
			    break;
			case "2" :
                            final String keyTxnType = keyValue.split("=", 2)[1];
                            // An empty type leaves intkeyTxnType at -1, which selects the plain
                            // Output file name and allows the cache entry to be cleared.
                            if(keyTxnType != null && !"".equals(keyTxnType.trim())){
                                 intkeyTxnType = Integer.parseInt(keyTxnType);
                            }
			}
		
		    }
			if(keypayAtCounter!=null && valuepayAtCounter!=null){
			    // The instance is the id from its fifth character on, trimmed, e.g. "ABCD 7" gives
			    // 7. When the handler's lookup returns a String, that becomes the message id for
			    // the file name; any other result keeps the caller's id.
			    final Object msgId = this.payAtCounterHandler.getKey(Integer.parseInt(valuepayAtCounter.substring(4).trim()), keyReponse);				
				if (msgId instanceof String) {
					messageId = (String) msgId;
				}
			}
			// Example: messageId "42" with type 63 gives outputDir/Output-Cashback-42.txt, and
			// type 65 gives Output-Signature-42.txt. The two type checks exclude each other.
			String fileName = outputDir + "/Output" + messageId + ".txt";
			if(intkeyTxnType == EVTInterfaceConstants.EVT_REQUEST_FOR_CASHBACKAMOUNT){
			    fileName = outputDir + "/Output-Cashback-" + messageId + ".txt";
			}
			if(intkeyTxnType == EVTInterfaceConstants.EVT_REQUEST_FOR_SIGNATURE){
			    fileName = outputDir + "/Output-Signature-" + messageId + ".txt";
			}
			logger.error("Writing response to " + fileName);
                        File outFile = new File(fileName);
			// Drops everything from the first status marker on, checking TXN_COMPLETE, then
			// TXN_CANCELLED, then TXN_PARTIAL_COMPLETE. For example, "3=00\nTXN_COMPLETE" becomes
			// "3=00\n". The key lines were parsed before this cut, so lines after a marker still
			// affect the file name.
			if(data.contains("TXN_COMPLETE")){
                           int i = data.indexOf("TXN_COMPLETE");
                           data = data.substring(0, i);
                        }else if(data.contains("TXN_CANCELLED")){
                            int i = data.indexOf("TXN_CANCELLED");
                            data = data.substring(0, i);
                        }else if(data.contains("TXN_PARTIAL_COMPLETE")){
                            int i = data.indexOf("TXN_PARTIAL_COMPLETE");
                            data = data.substring(0, i);
                        }
			// FileOutputStream replaces any existing file of the same name, and getBytes uses the
			// platform default charset.
			fos = new FileOutputStream(outFile);
			byte dataBytes[] = data.getBytes();
			
			if (dataBytes != null) {
				fos.write(dataBytes, 0, dataBytes.length);
			} else {
				logger.error("Null data bytes");
			}
			fos.close();
			// DELETE KEY FROM PAY AT COUNTER HANDLER
			if (valuepayAtCounter != null && intkeyTxnType != EVTInterfaceConstants.EVT_REQUEST_FOR_CASHBACKAMOUNT && intkeyTxnType != EVTInterfaceConstants.EVT_REQUEST_FOR_SIGNATURE) {
			    final boolean isRemoved = this.payAtCounterHandler.clearCache(Integer.parseInt(valuepayAtCounter.substring(4).trim()), keyReponse);
                            if (!isRemoved) {
                                logger.error("Unable to remove pay at counter key, Key not found"
                                                + Integer.parseInt(valuepayAtCounter.substring(4).trim()));
                            }
			}
			
		} catch (Exception ioe) {
			logger.error("NumberFormatException",ioe);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
				}

		}
		logger.trace("End of sendResponse ");
	}

	/**
	 * Polls the input directory for request files (named "input*.txt"),
	 * parses each one, deletes it and dispatches the request.
	 */
	public void run() {
		// Polls every 100 ms until running is cleared. An IOException or InterruptedException
		// only skips to the next pass.
		File dir = new File(this.inputDir);
		// A single parser instance is reused for every file in every pass.
		InterfaceUtils parser = new InterfaceUtils();

		logger.info("Checking if input file exists");
		int len = 0;
		byte[] inputData = null;
		boolean txnInProgress = false;

		running = true;

		while (running) {
			FileInputStream fis = null;
			try {
				// The flag is reset at the start of each pass. Within a pass it is only recomputed
				// for requests that reach the busy check.
				txnInProgress = false;
				// File.list returns null when the directory cannot be listed, which leads to the
				// "file not present" branch.
				String[] fileNames = dir.list(new InputFilenameFilter());

				if (fileNames != null) {
					for (int i = 0; i < fileNames.length; i++) {
						logger.info("File name: " + fileNames[i]);
						String fileName = fileNames[i];
						File inFile = new File(inputDir + "/" + fileName);

						// This marker file ends the whole process with status 1 after it is
						// deleted.
						if (inFile.getName().equals("inputUpgradeIsAvailable.txt")) {
							logger.error("Exiting EVTInterfaceServer :Error Occurred or Upgrade is available");
							inFile.delete();
							System.exit(1);
						}
						// If opening or reading throws an IOException, the rest of this listing is
						// skipped and the file stays in place for the next pass.
						fis = new FileInputStream(inFile);
						// The buffer is sized by available() and filled by a single read call.
						len = fis.available();
						inputData = new byte[len];

						fis.read(inputData);

						InputMessage txnRequest = new InputMessage();
						
						String strInput = new String(inputData);

						int parseResult=-1;
						String validInputString = "";
						try {
							// A null or empty result marks the request as invalid. It is then only
							// checked for a type 64 cashback reply, so that the waiting instance
							// can be answered. A pay-at-counter instance id takes precedence over
							// a pay-now instance id, and any failure here is ignored. parseResult
							// stays -1, so the file is deleted further down.
							validInputString = getVerifiedInputValue(strInput);
							if( (validInputString == null)||(validInputString.equals(""))){
								logger.error("Incorrect request received");
								fis.close();
								parseResult = -1;
								
								try{
									InputMessage lRequest	=CheckInput.getRequestForInvalidCashbackAmount(strInput,parser);
									if(lRequest!= null && lRequest.getTxnType() == 64){
										String messageId = fileName.substring(5,fileName.length()-4);
									        if(lRequest.getPayAtCounterinstanceID() !=null && !"".equals(lRequest.getPayAtCounterinstanceID())){
									            handleInvalidCashbackResponse(messageId, lRequest, payAtCounterHandler);
									            }else if (lRequest.getInstanceID() !=null && !"".equals(lRequest.getInstanceID())){
									                handleInvalidCashbackResponsePayNow(messageId,lRequest);
									            }
									}
								}catch(Exception e){
									// No Action
								}
							}else{
								// A result of 0 means success, which is the only value that leads
								// to dispatch.
								parseResult  = parser.parseInput(validInputString,txnRequest,false);
								fis.close();
								logger.info("Closed the file");
							}
						} catch (Exception ex) {
							logger.error("Error in parsing request");
							try {
								fis.close();
								logger.error("Deleting the file . . .");
								inFile.delete();
								txnRequest = null;
							} catch (Exception e) {
								logger.error("Error in Closing and Deleting the file . . .");
							}							
							
						}

						// The file is deleted before dispatch, so each request is handled at most
						// once, even if a handler below fails. Every other outcome deletes it in
						// the else branch.
						if ((parseResult == 0) && (txnRequest != null)) {
				
							inFile.delete();

                            logger.info("Trans type: " + txnRequest.getTxnType());

							// Only ordinary requests are checked for a transaction already in
							// progress. Pay-at-counter requests, polls, deletes, close-table and
							// close-transaction requests, and types 64 and 66 bypass the check.
							if ((!(txnRequest.isPayAtCounterTxn())) && ((txnRequest.getTxnType() != EVTInterfaceConstants.POLL_REQUEST)) && (txnRequest.getTxnType() != EVTInterfaceConstants.DELETE_FROM_QUEUE)
									&& (txnRequest.getTxnType() != EVTInterfaceConstants.POLL_REQUEST_CLOSE_TABLE_CACHE_WAITERID) && txnRequest.getTxnType() != 64 && txnRequest.getTxnType() != 66 && (txnRequest.getTxnType() != EVTInterfaceConstants.CLOSE_TXN_REQUEST)) {
								txnInProgress = isTransactionInProgress(
										txnRequest);
							}if(!(txnInProgress)){
								// The no-table forms of poll and delete are tested before the
								// plain forms, so isNotableTxn decides which handler runs.
								if((txnRequest.getTxnType() == EVTInterfaceConstants.POLL_REQUEST) && (txnRequest.isNotableTxn())){
								     logger.info("Poll request received for No Table");
								     String messageId = fileName.substring(
										5, fileName.length()-4);
								     sendOutputMessageForNoTable(txnRequest,messageId);
								}
								else if(txnRequest.getTxnType() == EVTInterfaceConstants.POLL_REQUEST){
									logger.info("Poll request received");
									String messageId = fileName.substring(
											5, fileName.length()-4);
									sendOutputMessage(txnRequest,messageId);
								}else if((txnRequest.getTxnType() == EVTInterfaceConstants.DELETE_FROM_QUEUE) && (txnRequest.isNotableTxn())){
									logger.info("Delete request received for No Table");
									String messageId = fileName.substring(
											5, fileName.length()-4);
									deleteTransactionByInstance(txnRequest,messageId);
								}else if(txnRequest.getTxnType() == EVTInterfaceConstants.DELETE_FROM_QUEUE){
									logger.info("Delete request received");
									String messageId = fileName.substring(
											5, fileName.length()-4);
									deleteTransaction(txnRequest,messageId);
								}else if(txnRequest.getTxnType() == EVTInterfaceConstants.POLL_REQUEST_CLOSE_TABLE_CACHE_WAITERID){
									logger.info("Close Table Cache request received");
									String messageId = fileName.substring(5, fileName.length()-4);
									// A request with a waiter-id validation response is treated as
									// an answer; without one, it starts a close-table or waiter-id
									// request.
									if (txnRequest.getWaiterIdValidationResponse() != null) {
										logger.error("WaiterID validation response received");
										processWaiterIdResponse(txnRequest);
									} else {
										logger.error("Close Table/ Waiter Id request received");
										closeTableCacheRequest(txnRequest, messageId);
									}
								}else if(txnRequest.getTxnType() == EVTInterfaceConstants.CLOSE_TXN_REQUEST){
									logger.info("Close Transaction request received");
									String messageId = fileName.substring(5, fileName.length()-4);
									
									closeTransactionRequest(txnRequest, messageId);
								}else if((txnRequest.getTxnAmount() == 0) &&
										(txnRequest.getTxnType() != 3) && (txnRequest.getTxnType() != 58) && 
										(txnRequest.getTxnType() != 64) &&(txnRequest.getTxnType() != 66) && 
										(txnRequest.getTxnType() != 36) && (txnRequest.getTxnType() != 37) && 
										(txnRequest.getTxnType() != 26))
								{
									logger.error("Transaction Amount is 0 - Not allowed ,Rejecting request");
								}else if( (txnRequest.getTxnAmount() > 0) && (txnRequest.getTxnType() == 58)){
									logger.error("Transaction Amount is Not allowed in ZERO AUTH Request " );
								}
								else if( (txnRequest.getTxnAmount() > 0) && (txnRequest.getTxnType() == 3)){
									logger.error("Transaction Amount is Not allowed in Cancel Request " );
								}
								else if((txnRequest.getTransactionPurpose() != null) && (txnRequest.getTxnType() != 58)&& (txnRequest.getTxnType() != 12)){
									logger.error("Transaction purpose is allowed for ZERO AUTH/Charge Wallet only " );
								}
								else if((((txnRequest.getTxnType()== 12)||(txnRequest.getTxnType() == 13)) && (!(txnRequest.isWallet())))){
									logger.error("Charge Token is not allowed without Token Reference number");
								}
								else if( (txnRequest.getTxnAmount() > 0) && (txnRequest.getTxnType() == 26)){
									logger.error("Transaction Amount is Not allowed in Get Pinped Serial Number Request " );
                                                                }
								else{
									String messageId = fileName.substring(5,
											fileName.length()-4);
									// A pay-at-counter request is handled only while the handler's
									// cache is non-null; otherwise it is dropped without a reply.
									if(txnRequest.isPayAtCounterTxn()){
										if(payAtCounterHandler.getPayAtCounterCache() != null){
											String instanceID = txnRequest.getPayAtCounterinstanceID();
											int instance;
											try {
												instance = Integer.parseInt(instanceID.substring(4).trim());
											} catch (RuntimeException e) {
												logger.error("Invalid pay at counter instance id: " + instanceID, e);
												// An unparsable instance id skips to the next file.
												// The request file is already deleted at this point.
												continue;
											}
                                                                                        if ((payAtCounterHandler.getPayAtCounterCache()).containsKey(instance) && txnRequest.getTxnType() != 64 && txnRequest.getTxnType() != 66) {
												// if transaction is in
												// progress
												// then send this response
												int duplicateKey = Integer.parseInt("107" + String.valueOf(instance));
												logger.error("Duplicate Request recieved for pay at counter for instance " + instance);
												payAtCounterHandler.getPayAtCounterCache().put(duplicateKey, messageId);
												sendingBusyResponseIfRequestExist(txnRequest, messageId);
										        } else if (!(payAtCounterHandler.getPayAtCounterCache()).containsKey(instance) && txnRequest.getTxnType() == 66) {
										            logger.error("No transaction is in progress for instance " + instance+ " so ignoring signature confirmation request as invalid");
                                                                                        }else if(txnRequest.getTxnType() == 64){
                                                                                            processCashbackResponse(txnRequest, validInputString, messageId, instance,payAtCounterHandler); 
										        } else {
										            // The entry is recorded before the request is sent,
										            // so a repeat request for the same instance is seen
										            // as a duplicate. The entry stays in place even if
										            // sending fails and an error response is written.
										            payAtCounterHandler.getPayAtCounterCache().put(instance, messageId);
												logger.error("Pay at counter Request recieved for instance " + instance);
												PayAtCounterClient payAtCounterClient = new PayAtCounterClient(instance);
												if (!(payAtCounterClient.sendPayAtCounterRequest(instance + REQUEST_SEPERATOR + validInputString))) {
													sendingErrorResponseForPayAtCounter(txnRequest,
															messageId);
												}
											}
										}
									}else if(txnRequest.getTxnType() == 64) {
										// Pay-now cashback and signature replies use getInstanceID
										// and follow the same fifth-character parsing. An empty id
										// drops the request.
										if(txnRequest.getInstanceID() !=null && !"".equals(txnRequest.getInstanceID())){
											String instanceID = txnRequest.getInstanceID();
									                int instance = Integer.parseInt(instanceID.substring(4).trim());
									                logger.error("instance : "+instance);
									                processCashbackResponsePayNow(txnRequest, validInputString, messageId, instance );
										}
									}else if (txnRequest.getTxnType() == 66){
									        if(txnRequest.getInstanceID() !=null && !"".equals(txnRequest.getInstanceID())){
                                                                        String instanceID = txnRequest.getInstanceID();
                                                                        int instance = Integer.parseInt(instanceID.substring(4).trim());
                                                                        logger.error("instance : "+instance);
                                                                        processSignatureResponsePayNow(txnRequest, validInputString, messageId, instance );
                                                                }
                                                        }else {
									                        // Every request that passes the checks and matches
									                        // none of the special types is stored under its
									                        // message id.
									                        storeTransaction(validInputString,
											txnRequest, messageId);
									}

								}
							}
							else if(txnInProgress){
								String messageId = fileName.substring(5,
										fileName.length()-4);
								// When a transaction is already in progress, an update-sale
								// request gets an invalid-update response and any other request
								// gets a busy response.
								if(txnRequest.isUpadateSaleTxn()){
									logger.error("Invalid request for update");
									sendingInvalidResponseIfTableNotExist(txnRequest,messageId);
								}else{
									logger.info("Request Already Exist STATUS_BUSY ");
									sendingBusyResponseIfRequestExist(txnRequest,messageId);
								}
							}

						} else {
							logger.error("Error creating request");
					try {
						logger.error("Deleting the file . . .");
						if(inFile.exists()){
												inFile.delete();
						}
						txnRequest = null;
					} catch (Exception e) {
						logger.error("Error in Closing and Deleting the file . . .");
					}
						}
					}

				} else {
					logger.error("file not present.."+fileNames);
				}


				// This sleep is skipped when an IOException ends the pass; the catch block sleeps
				// for the same 100 ms instead.
				Thread.sleep(100);
			} catch (IOException ioe) {
				logger.error("IOException", ioe);
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					logger.error("InterruptedException",ie);
				}
			} catch (InterruptedException ie) {
				logger.error("InterruptedException",ie);
			}
		}

	}


	/**
	 * Class to check the input file name valid. File name should start
	 * with the string "input" and end with the string ".txt"
	 * 
	 */
	class InputFilenameFilter implements FilenameFilter {
		/**
		 * @see java.io.FilenameFilter#accept(File, String)
		 */
		public boolean accept(File dir, String name) {
			// The match ignores case, so "INPUT1.TXT" is accepted, and the message id is still cut
			// as 5 leading and 4 trailing characters.
			if ((name.toLowerCase().startsWith("input"))
					&& ((name.toLowerCase().endsWith(".txt")))) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Verification is a protected method that delegates to CheckInput.checkInput, so a subclass
	 * can replace the check. A null or empty return makes run treat the request as invalid.
	 */
	protected String getVerifiedInputValue(String request) {
		String checkInput = CheckInput.checkInput(request);
		return checkInput;
	}
	
}
