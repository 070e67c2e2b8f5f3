/*
 * Handles one JVT connection per processor: run reads a single block of up to 4096 bytes from the
 * socket, parses it into transaction responses and hands them to processRequest, which dispatches
 * on the first response's transaction type. Depending on the type, it forwards the raw message to
 * the POS side through the CommInterface, or answers the JVT on the same socket with the
 * open-payment list, a table status or the remaining amount. Payment results are instead merged
 * into the stored transaction, which moves it between Pending, Partial Complete, Auth in Progress,
 * Complete and Cancelled. Stored transactions come from the StorageHandler, while the open-payment
 * listing also re-reads them from an XML file through populateTrans and then loadData, in that
 * order. Two static maps of pending cashback and signature requests per instance ID are shared by
 * every processor.
 */
package yes.yeseft.server.evtinterface;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import yes.yeseft.server.ParseException;
import yes.yeseft.server.RequestResponseParser;
import yes.yeseft.server.TransactionRequest;
import yes.yeseft.server.TransactionRequestHandler;
import yes.yeseft.server.TransactionResponse;
import yes.yeseft.server.evtinterface.objects.EVTInterfaceTransaction;
import yes.yeseft.server.evtinterface.objects.EVTInterfaceTransactionList;
import yes.yeseft.server.plugins.impl.ConfigReaderFactory;
import yes.yeseft.server.plugins.interfaces.ConfigurationReader;
import config.Configuration;
import yes.yeseft.util.CommonUtil;

public class EVTRequestProcessor implements Runnable {
    /**
     * The logger category is the payment home path, or "." when no home is set, so every processor
     * logs under the same category.
     */
    private static org.apache.log4j.Logger logger = Logger
            .getLogger(CommonUtil.getYesPayhome() != null ? CommonUtil.getYesPayhome() : ".");
    /**
     * FIELD_SEPARATOR splits target reference from remaining amount within one record of the
     * open-payment listing, and RECORD_SEPARATOR ends each record, giving for example
     * "T5;3000|T7;1200|".
     */
    private static final String FIELD_SEPARATOR = ";";
    private static final String RECORD_SEPARATOR = "|";
    private Object[][] data;
    private String transFile;
    private String transTempFile;
    private Socket socket = null;
    private CommInterface posInterface;
    private int instance;
    TransactionRequestHandler txnHandler = null;
    TransactionRequest txnRequest = null;
    private Configuration config;
    /**
     * These static maps are keyed by instance ID and hold the request text to hand back to the JVT
     * for that instance. processRequest reads and removes entries, and the public getters expose
     * the same maps, so several connection threads may touch them at once through
     * ConcurrentHashMap.
     */
    private static ConcurrentHashMap<String, String> instanceCashBackRequestMap = new ConcurrentHashMap<String, String>();
    private static ConcurrentHashMap<String, String> instanceSignatureMap = new ConcurrentHashMap<String, String>();

    public static ConcurrentHashMap<String, String> getInstanceCashBackRequestMap() {
        return instanceCashBackRequestMap;
    }

    public static ConcurrentHashMap<String, String> getInstanceSignatureMap() {

        return instanceSignatureMap;
    }

    /**
     * A null posInterface is only logged and construction goes on, but processRequest asks it for
     * the storage handler before dispatching, so such a processor cannot handle any parsed
     * request.
     */
    public EVTRequestProcessor(Socket socket, CommInterface posInterface) {
        if (posInterface == null) {
            logger.error("EVTRequestProcessor=>posInetrface is null");
        }
        this.socket = socket;
        this.posInterface = posInterface;

        // An empty or missing home falls back to the working directory, so the transaction file
        // becomes ./conf/EVTInterfaceTransaction.xml.
        String path = CommonUtil.getYesPayhome();
        if (path == null || path.equals(""))
            path = ".";
        transFile = path + "/conf/EVTInterfaceTransaction.xml";
        transTempFile = path + "/conf/EVTInterfaceTransactionTemp.xml";
        // The configuration is read again each time a processor is constructed.
        ConfigurationReader configReader = ConfigReaderFactory.getInstance();
        config = configReader.readConfig();
    }

    /**
     * Exactly one request is handled per connection: after the single dispatch the streams and
     * socket are closed, and IOExceptions from reading or closing are only logged.
     */
    @Override
    public void run() {
        logger.trace("Start of run ");
        try {
            logger.error("Received Request from JVT");

            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Bytes are read from the raw input stream; the BufferedReader above is closed but
            // never read, so it takes no bytes away from this stream.
            InputStream instream = socket.getInputStream();
            byte inBuff[] = new byte[4096];

            // Only one read is made, so the request is whatever arrived in that call, at most 4096
            // bytes; a length of 0 or -1 at end of stream skips processing and just closes the
            // connection.
            int len = instream.read(inBuff, 0, inBuff.length);

            RequestResponseParser parser = new RequestResponseParser();

            if (len > 0) {
                try {
                    // The bytes are decoded with the platform default charset.
                    String input = new String(inBuff, 0, len);

                    // Even requests from the JVT are parsed as responses; a null result or a
                    // ParseException means nothing is written back before the socket closes.
                    TransactionResponse[] responses = parser.parseMultipleResponse(input);
                    if (responses != null) {
                        logger.debug("No of Responses from JVT :" + responses.length);
                        logger.info("Processing JVT request");
                        processRequest(input, responses, out);
                    } else
                        logger.error("Invalid input after parsing");
                } catch (ParseException pe) {
                    logger.error("Invalid input:", pe);
                }
            }

            out.close();
            in.close();
            socket.close();

        } catch (IOException e) {
            logger.error("Exception in EVTRequestProcessor run method ", e);
        }
    }

    private void processRequest(String message, TransactionResponse[] responses, PrintWriter out) {
        logger.trace("Start of processRequest ");
        StorageHandler storageHandler = posInterface.getStorageHandler();
        RequestResponseParser parser = new RequestResponseParser();
        // Only the first response's type selects the branch; the rest of the array matters only
        // for merged payment totals in the default branch.
        switch (responses[0].getTxnType()) {
        case EVTInterfaceConstants.EVT_REQUEST_FOR_CASHBACKAMOUNT: // cash back request
            logger.error("Received request from JVT for asking cashback from POS");

            try {

                // Instance numbers are the ID after its first four characters, so "INST12" gives
                // 12. A pay-at-counter ID takes precedence, and only the plain instance ID also
                // sets the message ID used to route the POS reply.
                int instId = 0;
                String messageID = "";
                if (responses[0].getPayAtCounterInstanceId() != null
                        && !"".equals(responses[0].getPayAtCounterInstanceId())) {
                    instId = Integer.parseInt(responses[0].getPayAtCounterInstanceId().substring(4));
                } else if (responses[0].getInstanceID() != null && !"".equals(responses[0].getInstanceID())) {
                    instId = Integer.parseInt(responses[0].getInstanceID().substring(4));
                    messageID = responses[0].getInstanceID().substring(4);
                }

                // The detail is recorded for every request, but the message reaches the POS only
                // while the retry count CashBackUtil keeps for the instance is below 3. Any
                // exception, such as a non-numeric ID suffix, ends the case silently with nothing
                // sent to JVT or POS.
                CashBackUtil.addDetail(responses[0].getTxnResult(), instId, 0);

                int count = CashBackUtil.getRetryCount(instId);
                if (count < 3) {
                    CashBackUtil.updateRetryCount(instId);
                    logger.error("Sending request to POS for cashback amount : INST" + instId);
                    posInterface.sendResponse(message, messageID);
                }
            } catch (Exception e) {

            }
            break;

        // The raw JVT message is forwarded unchanged to the POS; with a blank instance ID it goes
        // out with an empty message ID, and any exception ends the case without a reply.
        case EVTInterfaceConstants.EVT_REQUEST_FOR_SIGNATURE: // signature verification request

            logger.error("Received request from JVT for Signature Verification from POS");

            try {
                int instId = 0;
                String messageID = "";
                if (responses[0].getInstanceID() != null && !"".equals(responses[0].getInstanceID())) {
                    instId = Integer.parseInt(responses[0].getInstanceID().substring(4));
                    messageID = responses[0].getInstanceID().substring(4);
                }

                posInterface.sendResponse(message, messageID);
            } catch (Exception e) {

            }
            break;

        // Both fetch requests share changeStatusOfSaleRequest; this one leaves the transaction
        // unlocked unless its own rules apply, while the in-process variant below always locks it
        // as Auth in Progress.
        case EVTInterfaceConstants.EVT_REQUEST_FOR_TRANS: {
            changeStatusOfSaleRequest(responses, storageHandler, parser, out, false);
            break;
        }
        // Remaining amounts come from the XML file when both populateTrans and loadData succeed,
        // otherwise from each transaction's stored out message. Only transactions in Pending or
        // Partial Complete that have no instance ID are listed.
        case EVTInterfaceConstants.EVT_REQUEST_FOR_ALL_TRANS: /* request for all open transactions */ {
            boolean transactionListFlag = false;
            String[] dataarray = null;
            EVTInterfaceTransactionList transList = storageHandler.getTransactionList();
            transactionListFlag = populateTrans();
            if (transactionListFlag == true) {
                transactionListFlag = loadData();
                logger.debug("transactionListFlag return by LoadData :" + transactionListFlag);
                if (transactionListFlag == true) {
                    dataarray = getTransactionItem();
                }
            }
            StringBuffer transBuff = new StringBuffer();
            if (transList != null) {
                for (int i = 0; i < transList.getEVTInterfaceTransactionCount(); i++) {
                    EVTInterfaceTransaction trans = transList.getEVTInterfaceTransaction(i);
                    logger.debug("Trans " + i + " status:" + trans.getStatus());
                    if ((trans.getStatus().equals("Pending") || trans.getStatus().equals("Partial Complete"))
                            && (trans.getInstanceId() == null)) {
                        transBuff.append(trans.getTargetReference())
                                .append(EVTRequestProcessor.FIELD_SEPARATOR);
                        TransactionResponse[] temp = null;
                        try {
                            if (trans.getOutMessage() != null)
                                temp = parser.parseMultipleResponse(trans.getOutMessage());
                        } catch (Exception pe) {
                            logger.error("Exception in EVT_REQUEST_FOR_ALL_TRANS processRequest ", pe);
                        }
                        // The file-based amounts are indexed by position i in the storage list, so
                        // both lists must hold the same transactions in the same order. For
                        // example, amount 5000 with dataarray[i] of "2000" appends "T5;3000|".
                        if (transactionListFlag == true && dataarray != null) {
                            logger.info("Load Data Implementation ");
                            transBuff.append(trans.getTransAmount()
                                    - Integer.parseInt(dataarray[i]));
                        } else {
                            // This fallback subtracts the gross paid total of results 1 to 3 and
                            // does not remove gratuity or donation, unlike the file-based amounts
                            // from loadData.
                            transBuff.append(trans.getTransAmount() - getTotalAmountPaid(temp));
                            logger.info("getTotalAmountPaid Implemantation");
                        }

                        transBuff.append(EVTRequestProcessor.RECORD_SEPARATOR);
                    }
                }
            }
            InterfaceUtils utils = new InterfaceUtils();
            // With no open transaction the buffer is empty and a message is still sent, so the JVT
            // always gets a reply in this branch.
            String response = utils.prepareEVTOutputMessage(transBuff.toString());
            out.println(response);
            break;
        }
        case EVTInterfaceConstants.EVT_REQUEST_CLOSED_TABLE: /* status request for one table */ {
            // Reports one table's state, where the table is the request's target reference.
            EVTInterfaceTransactionList transList = storageHandler.getTransactionList();
            String tableNumber = responses[0].getTargetReference();
            String cacheResponse = "";
            String evtStatus = "";
            int counter = 0;

            // Without a transaction list or table number the reply stays empty, apart from any
            // waiter result appended below.
            if (transList != null && tableNumber != null) {
                for (int i = 0; i < transList.getEVTInterfaceTransactionCount(); i++) {
                    EVTInterfaceTransaction trans = transList.getEVTInterfaceTransaction(i);
                    logger.debug("Trans " + i + " status:" + trans.getStatus());
                    // A blank table number matches nothing, so it reaches the CLOSED path below.
                    if (tableNumber == null || tableNumber.equals("")) {
                        continue;
                    }
                    // Matching is trimmed and case-insensitive. The first matching transaction in
                    // Pending, Partial Complete or Auth in Progress ends the search and becomes
                    // the reply; matches in any other status are passed over.
                    if (tableNumber.trim().equalsIgnoreCase(trans.getTargetReference())) {
                        logger.debug("Trans " + i + " status:" + trans.getStatus() + "" + "ref....."
                                + trans.getTargetReference());
                        if (trans.getStatus().equals("Pending")) {
                            cacheResponse = "Pending";
                            counter++;
                            evtStatus = "Pending";
                        } else if (trans.getStatus().equals("Partial Complete")) {
                            cacheResponse = "Partial Complete";
                            counter++;
                            evtStatus = "Partial Complete";
                        } else if (trans.getStatus().equals("Auth in Progress")) {
                            cacheResponse = "Auth in Progress";
                            counter++;
                            evtStatus = "Auth in Progress";
                        } else {
                            cacheResponse = "CLOSED";
                            counter = 0;
                        }

                        // the first open transaction of the table decides the status
                        if (counter > 0) {
                            break;
                        }
                    }
                }

                // When no open match was found, the table is recorded as CLOSED in
                // TableClosureCache with a timestamp from the cache's formatter, and the polling
                // entry is cleared only if storing returned true.
                if (counter > 0) {
                    cacheResponse = evtStatus;
                } else {
                    // no open transaction left for this table
                    CloseTable closeTable = new CloseTable();
                    cacheResponse = "CLOSED";
                    closeTable.setTableStatus(cacheResponse);
                    String fetchTimeStamp = TableClosureCache.sdf.format(new Date());
                    closeTable.setTimeStamp(fetchTimeStamp);
                    if (TableClosureCache.closeTableStorage(tableNumber, closeTable)) {
                        closeTable = TableClosureCache.clearTableClosureCachePolling(tableNumber,
                                closeTable);
                        if (closeTable != null)
                            logger.info("Closing table Number:::" + tableNumber + " Status:::"
                                    + (closeTable.getTableStatus()));
                    }
                }
            }
            // The waiter check result follows the status after a colon, for example "Pending:"
            // plus the result; the lookup key is the waiter ID, ":INST" and the instance ID.
            if (responses[0].getWaiterId() != null) {
                logger.error("going to validate waiter Id");
                String result = WaiterIdUtil
                        .getResponse(responses[0].getWaiterId() + ":INST" + responses[0].getInstanceID());
                logger.error("response of  waiter Id validation result = " + result);
                cacheResponse = cacheResponse + ":" + result;
            }
            InterfaceUtils utils = new InterfaceUtils();
            String response = utils.prepareEVTOutputMessage(cacheResponse);
            logger.info("Sending response as: " + response);
            out.println(response);
            break;
        }

        // A stored cashback request for the instance is written back to the JVT and removed, so
        // each one is handed out once. Without an entry nothing is written, and the connection
        // closes with an empty reply. The instance ID must be a plain decimal number for parseInt.
        case EVTInterfaceConstants.CASHBACK__AMOUNT_REQUEST_JVT: // cash back for pay now
            logger.info("Received request from JVT for asking cashback from POS for Paynow");

            if (getInstanceCashBackRequestMap().containsKey(responses[0].getInstanceID())) {
                logger.error("Cashback amount request found");

                int instId = Integer.parseInt(responses[0].getInstanceID());
                logger.error(" INST ID in process request :" + instId);

                String cashbackAmountRequest = getInstanceCashBackRequestMap().get(instId + "");
                out.println(cashbackAmountRequest);
                getInstanceCashBackRequestMap().remove(responses[0].getInstanceID());
            }
            break;

        // Works like the cashback branch above, using the signature map: one stored request per
        // instance, handed out once and then removed.
        case EVTInterfaceConstants.SIGNATURE_REQUEST_JVT: // signature for pay now
            logger.info(
                    "Received request from JVT for asking signature verification from POS for Paynow");

            if (getInstanceSignatureMap().containsKey(responses[0].getInstanceID())) {
                logger.error("Signature request found");

                int instId = Integer.parseInt(responses[0].getInstanceID());
                logger.error(" INST ID in process request :" + instId);

                String signatureRequest = getInstanceSignatureMap().get(instId + "");
                out.println(signatureRequest);
                getInstanceSignatureMap().remove(responses[0].getInstanceID());
            }
            break;

        case EVTInterfaceConstants.EVT_REQUEST_FOR_IN_PRCOCESS_TRANS: {
            changeStatusOfSaleRequest(responses, storageHandler, parser, out, true);
            break;
        }
        default: {
            // A pay-at-counter result is reserialized from the first response only and forwarded
            // with an empty message ID; stored transactions are not touched.
            if (responses[0].getPayAtCounterInstanceId() != null && !responses[0].getPayAtCounterInstanceId().trim().equals("")) {
                String response = parser.prepareResponse(responses[0]);
                posInterface.sendResponse(response, "");
            } else {
                // Only transactions in Auth in Progress accept results. They are looked up by
                // instance ID when one is given, otherwise by target reference, and the handler
                // fills trans and returns its index, or a negative value when none is found.
                EVTInterfaceTransaction trans = new EVTInterfaceTransaction();
                int index = -1;
                if (responses[0].getInstanceID() != null && !responses[0].getInstanceID().trim().equals(""))
                    index = storageHandler.getTransactionByInstanceId(trans, responses[0].getInstanceID(),
                            "Auth in Progress");
                else
                    index = storageHandler.getTransaction(trans, responses[0].getTargetReference(), "Auth in Progress");

                if (index >= 0) {
                    // This shallow copy keeps only this request's responses after responses is
                    // replaced by the merged history; the element objects are shared between both
                    // arrays.
                    TransactionResponse[] currentResponses = responses.clone();
                    TransactionResponse[] previousResponses = null;
                    try {
                        // The out message holds the earlier responses for this transaction; a
                        // parse failure is logged and treated as having no history.
                        if (trans.getOutMessage() != null  && !"".equals(trans.getOutMessage().trim())) {
                            previousResponses = parser.parseMultipleResponse(trans
                                    .getOutMessage());
                        }
                    } catch (Exception e) {
                        logger.error("Exception in processRequest ", e);
                    }

                    if (previousResponses != null && previousResponses.length > 0) {
                        logger.debug("Found no. of previousResponses  : " + previousResponses.length);

                        // Earlier responses come first and current ones after, so the last element
                        // is always the newest response and drives the status decision below.
                        TransactionResponse[] temp = new TransactionResponse[previousResponses.length
                                + responses.length];

                        for (int i = 0; i < previousResponses.length; i++) {
                            temp[i] = previousResponses[i];
                        }

                        for (int i = 0; i < responses.length; i++) {
                            temp[i + previousResponses.length] = responses[i];
                        }
                        responses = temp;

                    }

                    // The payment stays open while the newest response neither cancels nor stops
                    // and the net paid stays below the amount. Net paid is gross minus gratuity
                    // minus donation over results 1 to 3. Example: amount 5000, earlier approval
                    // 2000, current approval 1800 with gratuity 300 gives 3800 - 300 = 3500 <
                    // 5000, so Partial Complete.
                    if (responses[responses.length - 1].isCancelTxnFlag() == false
                            && responses[responses.length - 1].getContinueTxnFlag() == true
                            && getTotalAmountPaid(responses) - getGratuityAmountPaid(responses)
                            - getPenniesAmountPaid(responses) < trans.getTransAmount()) {
                        // If nothing has been approved yet, the transaction returns to Pending and
                        // nothing is sent to the POS.
                        if (getTotalAmountPaid(responses) == 0)
                            trans.setStatus("Pending");
                        else {
                            trans.setStatus("Partial Complete");
                            if (currentResponses.length != 0) {
                                TransactionResponse[] filteredCurResponses = null;
                                // When the history holds no approved amount, the whole merged list
                                // is filtered, so earlier results 1 to 5 reach the POS as well;
                                // otherwise only the current responses are sent.
                                if (previousResponses != null && previousResponses.length > 0
                                        && getTotalAmountPaid(previousResponses) == 0)
                                    filteredCurResponses = filterTransactionsToSend(responses);
                                else
                                    filteredCurResponses = filterTransactionsToSend(currentResponses);
                                if (filteredCurResponses != null
                                        && filteredCurResponses.length != 0) {
                                    // The POS gets a message only when at least one response with
                                    // result 1 to 5 remains, with TXN_PARTIAL_COMPLETE appended
                                    // after the serialized responses.
                                    String data = parser.prepareResponse(filteredCurResponses);
                                    data = data + "TXN_PARTIAL_COMPLETE";
                                    posInterface.sendResponse(data, trans.getMessageId());
                                }

                            }
                        }
                        // The full merged history is saved so the next result, or a later fetch of
                        // the remaining amount, sees every earlier payment.
                        trans.setOutMessage(parser.prepareResponse(responses));
                    } else if (responses[responses.length - 1].getTxnType() == 3
                            && responses[responses.length - 1].getContinueTxnFlag()) {

                        // This branch is reached when the open-payment test fails, for example
                        // because the amount is covered; type 3 with the continue flag still
                        // returns the transaction to Pending and saves the history.
                        trans.setStatus("Pending");
                        trans.setOutMessage(parser.prepareResponse(responses));
                    } else if ((responses[responses.length - 1].getTxnType() == 36
                            || responses[responses.length - 1].getTxnType() == 37)
                            && responses[responses.length - 1].getContinueTxnFlag()
                            && !responses[responses.length - 1].isCancelTxnFlag()) {

                        // Types 36 and 37 that continue return to Pending but keep the previous
                        // out message, so these responses are not added to the stored history.
                        trans.setStatus("Pending");
                    } else {
                        // On cancel, both flags of the newest response are cleared before
                        // serialization, so the stored and sent messages no longer carry them; the
                        // same object also sits in currentResponses.
                        if (responses[responses.length - 1].isCancelTxnFlag() == true) {
                            logger.info("Marking transaction as a Cancelled");
                            responses[responses.length - 1].setContinueTxnFlag(false);
                            responses[responses.length - 1].setCancelTxnFlag(false);
                            trans.setStatus("Cancelled");
                        } else {
                            logger.info("Marking transaction as complete");
                            trans.setStatus("Complete");
                        }

                        Date date = new Date();
                        // The completion stamp uses the dd/MM/yyyy HH:mm:ss pattern.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        String timeStatusComplete = sdf.format(date);

                        logger.debug("Responses list size before setting setOutMessage:"
                                + responses.length);
                        trans.setDateTimeStamp(timeStatusComplete);
                        trans.setOutMessage(parser.prepareResponse(responses));
                        logger.info("Sending response with message id : "
                                + trans.getMessageId());
                        TransactionResponse[] filteredResponses = null;
                        // The same choice applies as for partial payments: with no history or no
                        // approved amount in it, the whole merged list is filtered; otherwise only
                        // this request's responses are.
                        if (previousResponses == null || previousResponses.length == 0
                                || getTotalAmountPaid(previousResponses) == 0) {
                            filteredResponses = filterTransactionsToSend(responses);
                        } else {
                            filteredResponses = filterTransactionsToSend(currentResponses);
                        }
                        logger.debug("filteredResponses list size after  setting setOutMessage:"
                                + filteredResponses.length);

                        // When no response has result 1 to 5, the POS gets the last block of the
                        // stored out message, or "99=0" if it splits into no blocks.
                        if (filteredResponses.length == 0) {
                            String returningResponse = "";
                            String[] txnResponses = RequestResponseParser.splitBlocks(trans.getOutMessage());
                            if (txnResponses.length != 0) {
                                returningResponse = txnResponses[txnResponses.length - 1];
                            } else {
                                returningResponse = "99=0";
                            }

                            posInterface.sendResponse(returningResponse,
                                    trans.getMessageId());
                        } else {
                            posInterface.sendResponse(
                                    parser.prepareResponse(filteredResponses),
                                    trans.getMessageId());
                        }
                    }
                    // Every branch that found a transaction writes it back at the same index;
                    // status and history changes persist only through this call.
                    storageHandler.setTransaction(index, trans);
                } else {
                    // Without a matching transaction nothing is sent to either the POS or the JVT.
                    logger.error("No transaction found with target ref: "
                            + responses[0].getTargetReference());
                }
            }
        }
        }
        logger.trace("End of processRequest ");
    }

    /**
     * Answers a JVT fetch with the stored sale request, its amount replaced by what is left to
     * pay. The search looks first for Pending, by instance ID or target reference, then for
     * Partial Complete by target reference only.
     */
    private void changeStatusOfSaleRequest(TransactionResponse[] responses,
                                           StorageHandler storageHandler, RequestResponseParser parser, PrintWriter out, boolean isAuthInProcess) {
        String partialstatus = "";
        EVTInterfaceTransaction trans = new EVTInterfaceTransaction();
        int index = -1;
        if (responses[0].getInstanceID() != null && !responses[0].getInstanceID().trim().equals("")) {
            index = storageHandler
                    .getTransactionByInstanceId(trans, responses[0].getInstanceID(), "Pending");
        } else {
            index = storageHandler.getTransaction(trans, responses[0].getTargetReference(),
                    "Pending");
        }
        if (index < 0) {
            index = storageHandler.getTransaction(trans, responses[0].getTargetReference(),
                    "Partial Complete");
        }

        if (index >= 0) {
            try {
                // The in message is the original sale request; a ParseException skips the reply
                // entirely, so the JVT gets nothing.
                TransactionRequest request = parser.parseRequest(trans.getInMessage());

                logger.info("Found transaction with target ref = " + trans.getTargetReference()
                        + " at index : " + index);

                // The Partial Complete status is captured before the status may be overwritten
                // with Auth in Progress below, so the returned request still carries it.
                if (trans.getStatus().equals("Partial Complete")) {
                    partialstatus = "Partial Complete";
                }

                // Requests with an instance ID, and sale requests of type 3 or 20, are locked as
                // Auth in Progress with a fetch time. Result handling in the default branch then
                // finds them, while later Pending or Partial Complete lookups no longer do.
                if ((responses[0].getInstanceID() != null && !responses[0].getInstanceID()
                        .trim().equals(""))
                        || request.getTxnType() == 3
                        || request.getTxnType() == 20) {
                    logger.error(
                            "Marking CANCEL/REFUND/No Table transaction as Auth in Progress");
                    trans.setStatus("Auth in Progress");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    String fetchTimeStamp = sdf.format(new Date());
                    trans.setFetchTimeStamp(fetchTimeStamp);
                }

                // The in-process fetch locks any found transaction in the same way.
                if (isAuthInProcess) {
                    logger.error("Marking transaction as Auth in Progress");
                    trans.setStatus("Auth in Progress");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    String fetchTimeStamp = sdf.format(new Date());
                    trans.setFetchTimeStamp(fetchTimeStamp);
                }
                // The transaction is saved before the reply is built, so the status change holds
                // even if building the reply fails.
                storageHandler.setTransaction(index, trans);

                if (trans != null) {
                    TransactionResponse[] temp = null;
                    try {
                        if (trans.getOutMessage() != null)
                            temp = parser.parseMultipleResponse(trans.getOutMessage());
                    } catch (Exception pe) {
                        logger.error("Exception in EVT_REQUEST_FOR_TRANS processRequest ", pe);
                    }
                    String requestString = "";
                    try {

                        if (partialstatus != null && !partialstatus.equals("")) {
                            request.setStatus(partialstatus);
                            partialstatus = "";

                        }
                        // Remaining amount example: amount 5000 with an approved history total of
                        // 2300 that includes gratuity 300 and no donation gives 5000 - 2300 + 300
                        // + 0 = 3000. Gratuity and donation are added back so only the payment
                        // toward the bill reduces it.
                        int gratuityAmout = 0;
                        try {
                            gratuityAmout = getGratuityAmountPaid(temp);
                        } catch (Exception ecc) {
                            logger.error("Exception in processRequest ", ecc);
                            gratuityAmout = 0;
                        }
                        // remaining amount to pay
                        request.setAmount((int) (trans.getTransAmount() - getTotalAmountPaid(temp))
                                + gratuityAmout + getPenniesAmountPaid(temp));
                        requestString = parser.prepareRequest(request);
                    } catch (Exception e) {
                        logger.error("Exception in processRequest ", e);
                    }
                    // If building the request failed, an empty line is printed to the JVT.
                    out.println(requestString);
                }
            } catch (ParseException e1) {
                logger.error("Exception in processRequest ", e1);
            }

        } else {
            logger.error("Could not locate transaction request...");
            // "99=0" tells the JVT that no Pending or Partial Complete transaction matched.
            out.println("99=0");
        }
    }

    boolean flag = false;

    // Sums the paid amount of each loaded transaction, without gratuity and donation
    public boolean loadData() {
        // populateTrans must run first: transList is null until then, and the resulting exception
        // is caught here and returns false.
        logger.trace("Start of loadData ");
        try {
            int transCount = transList.getEVTInterfaceTransactionCount();
            TransactionResponse response = null;

            int amount = 0;
            String amountStr = "";
            String items[] = null;
            String outData = null;

            logger.info("Load Data :Total Transaction Count :" + transCount);

            for (int i = 0; i < transCount; i++) {
                EVTInterfaceTransaction trans = transList.getEVTInterfaceTransaction(i);
                trans.getStatus();
                outData = trans.getOutMessage();
                if (outData == null) {
                    // A transaction without an out message counts as 0, so each amount keeps the
                    // position of its transaction.
                    amountStr = amountStr + String.valueOf(0) + "=";
                } else {
                    // The out message is split on "--", and each block is parsed alone with a
                    // "\n99=0\n" terminator appended.
                    items = outData.split("\\--");
                    for (int j = 0; j < items.length; j++) {
                        RequestResponseParser parser = new RequestResponseParser();
                        response = parser.parseResponse(items[j] + "\n99=0" + "\n");
                        int result = response.getTxnResult();
                        // Only results 1 to 3 count, with gratuity and any donation removed from
                        // the total.
                        if (result == 1 || result == 2 || result == 3) {
                            if (response.getDonationAmt() != 0) {
                                amount += response.getTotalAmount() - response.getGratuityAmount()
                                        - response.getDonationAmt();
                            } else {
                                amount += response.getTotalAmount() - response.getGratuityAmount();
                            }

                        }
                    }

                    // Amounts are joined with "=", so "0=2500=" splits into {"0", "2500"}, because
                    // split drops the trailing empty entry.
                    amountStr = amountStr + String.valueOf(amount) + "=";
                    amount = 0;
                }
            }

            // The string is empty only when the list holds no transactions.
            if (amountStr.trim().equals(""))
                return false;
            String[] newItems = amountStr.split("=");
            setTransactionItem(newItems);

        } catch (Exception e) {
            logger.error("Exception in Load Data ", e);
            logger.trace("End of loadData ");
            return false;
        }
        return true;
    }

    /**
     * newItems and transList are per-processor state, filled by populateTrans and loadData and
     * read only by the open-payment listing.
     */
    private String[] newItems = null;
    private EVTInterfaceTransactionList transList;

    private void setTransactionItem(String newItems[]) {
        this.newItems = newItems;
    }

    private String[] getTransactionItem() {
        return newItems;
    }

    /**
     * The XML file is unmarshalled into transList; any failure returns false and leaves transList
     * at its previous value, which is null on a fresh processor.
     */
    private boolean populateTrans() {
        logger.trace("Start of populateTrans ");
        try {
            FileReader reader = new FileReader(transFile);
            transList = EVTInterfaceTransactionList.unmarshal(reader);
            reader.close();

        } catch (Exception ex) {
            logger.error("Error in populateTrans while reading file... ", ex);
            logger.trace("End of populateTrans ");
            return false;
        }
        return true;
    }

    // results 1, 2 and 3 count as paid
    int getTotalAmountPaid(TransactionResponse responses[]) {
        // A null array gives 0. Gross totals are summed, and callers subtract the gratuity and
        // donation sums themselves where needed.
        logger.trace("Start of getTotalAmountPaid ");
        int total = 0;
        if (responses == null)
            return 0;
        for (int i = 0; i < responses.length; i++) {
            if (responses[i].getTxnResult() == 1
                    || responses[i].getTxnResult() == 2
                    || responses[i].getTxnResult() == 3) {
                total += responses[i].getTotalAmount();
            }
        }
        logger.trace("End of getTotalAmountPaid ");
        return total;
    }

    /**
     * Sums gratuity over results 1 to 3 the same way, with 0 for a null array.
     */
    int getGratuityAmountPaid(TransactionResponse responses[]) {
        logger.trace("Start of getGratuityAmountPaid ");
        int total = 0;
        if (responses == null)
            return 0;
        for (int i = 0; i < responses.length; i++) {
            if (responses[i].getTxnResult() == 1
                    || responses[i].getTxnResult() == 2
                    || responses[i].getTxnResult() == 3) {
                total += responses[i].getGratuityAmount();
            }
        }
        logger.trace("End of getGratuityAmountPaid ");
        return total;
    }

    /**
     * Sums the donation amount over results 1 to 3, which the rest of the class subtracts or adds
     * back as pennies; a null array gives 0.
     */
    int getPenniesAmountPaid(TransactionResponse responses[]) {
        logger.trace("Start of getPenniesAmountPaid ");
        int total = 0;
        if (responses == null)
            return 0;
        for (int i = 0; i < responses.length; i++) {
            if (responses[i].getTxnResult() == 1
                    || responses[i].getTxnResult() == 2
                    || responses[i].getTxnResult() == 3) {
                total += responses[i].getDonationAmt();
            }
        }
        logger.trace("End of getPenniesAmountPaid ");
        return total;
    }

    /**
     * Keeps responses with results 1 to 5 in their original order and returns an empty array,
     * never null, when none match; for example results 1, 6, 4 give 1, 4.
     */
    TransactionResponse[] filterTransactionsToSend(TransactionResponse[] responses) {
        logger.trace("Start of filterTransactionsToSend ");
        Vector v = new Vector();
        for (int i = 0; i < responses.length; i++) {
            if (responses[i].getTxnResult() == 1
                    || responses[i].getTxnResult() == 2
                    || responses[i].getTxnResult() == 3
                    || responses[i].getTxnResult() == 4
                    || responses[i].getTxnResult() == 5) {
                v.add(responses[i]);
            }
        }
        TransactionResponse[] filteredResponses = new TransactionResponse[v.size()];
        for (int i = 0; i < v.size(); i++) {
            filteredResponses[i] = (TransactionResponse) v.elementAt(i);
        }
        logger.trace("End of filterTransactionsToSend ");
        return filteredResponses;
    }

}
