package yes.yeseft.server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import yes.yeseft.server.evtinterface.EVTInterfaceConstants;

/**
 * Sends an instance's results of a pay-at-counter request back through the EVT interface, which
 * writes them to the POS that sent the request (field 107 names the pay-at-counter instance).
 */
public class ResponseProcessor {

	private final YeseftContext yeseftContext;
	private final Logger logger;
	private final RequestResponseParser parser = new RequestResponseParser();

	public ResponseProcessor(YeseftContext yeseftContext, Logger logger) {
		this.yeseftContext = yeseftContext;
		this.logger = logger;
	}

	/**
	 * Sends the result blocks in responses (TransactionResponse) for the request; the handler,
	 * message and index are not needed to send them.
	 */
	public void parseResponse(TransactionRequestHandler txnHandler, String message, TransactionRequest request,
			Vector responses, int index) {
		TransactionResponse[] results = new TransactionResponse[responses.size()];
		for (int i = 0; i < results.length; i++) {
			results[i] = (TransactionResponse) responses.get(i);
			if (request != null && request.getPayAtCounterInstanceID() != null) {
				results[i].fields.put(TransactionResponse.PAY_AT_COUNTER_INSTANCE_ID, request.getPayAtCounterInstanceID());
			}
		}
		try {
			yeseftContext.getYeseft().getEVTManager().sendToEvt(parser.prepareResponse(results));
		} catch (IOException e) {
			logger.error("Pay at counter result not sent: " + e);
		}
	}

	/**
	 * The error result (11) of a request that the instance can't run.
	 */
	public TransactionResponse prepareErrorResponsePayAtCounter(TransactionRequest request) {
		Map<Integer, String> fields = new LinkedHashMap<Integer, String>();
		fields.put(1, request.getTxnReference());
		fields.put(RequestResponseParser.TXN_TYPE, String.valueOf(request.getTxnType()));
		fields.put(RequestResponseParser.AMOUNT, String.valueOf(EVTInterfaceConstants.ERROR_RESPONSE));
		fields.put(TransactionResponse.PAY_AT_COUNTER_INSTANCE_ID, request.getPayAtCounterInstanceID());
		return new TransactionResponse(fields);
	}
}
