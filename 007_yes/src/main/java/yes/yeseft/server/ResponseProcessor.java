package yes.yeseft.server;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

import yes.yeseft.server.evtinterface.EVTInterfaceConstants;

/**
 * Sends the results of a pay-at-counter request back to the POS: through the EVT interface, which
 * hands a result block that names the pay-at-counter instance (key 107) to the POS.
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
	 * Sends the responses from index on, each marked with the request's pay-at-counter instance.
	 */
	public void parseResponse(TransactionRequestHandler txnHandler, String message, TransactionRequest request,
			Vector responses, int index) {
		// Responses before index are left out. With index equal to the size, only the 99=0 line is
		// sent.
		TransactionResponse[] results = new TransactionResponse[responses.size() - index];
		for (int i = 0; i < results.length; i++) {
			results[i] = (TransactionResponse) responses.get(index + i);
			// Key 107 is overwritten on every block, since the EVT interface routes a block to the
			// POS by it.
			results[i].setField(TransactionResponse.PAY_AT_COUNTER_INSTANCE_ID, request.getPayAtCounterInstanceID());
		}
		try {
			yeseftContext.getYeseft().getEVTManager().sendToEvt(parser.prepareResponse(results));
		} catch (IOException e) {
			logger.error("Pay at counter result of " + request.getTxnReference() + " not sent: " + e);
		}
	}

	/**
	 * The answer to a pay-at-counter request that the instance could not run.
	 */
	public TransactionResponse prepareErrorResponsePayAtCounter(TransactionRequest request) {
		// The answer carries the request's reference, type and instance keys, with the error code
		// as its result.
		return new TransactionResponse(request, EVTInterfaceConstants.ERROR_RESPONSE);
	}
}
