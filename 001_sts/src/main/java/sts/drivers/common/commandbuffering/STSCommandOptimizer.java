package sts.drivers.common.commandbuffering;

import sts.drivers.cardholder.STSAPDU;
import sts.drivers.cardholder.STSResponseAPDU;

/**
 * Class which optimizes the command calls by utilizing the predictors and combiners.  
 */
public class STSCommandOptimizer {
	
	public interface APDUExchanger {
		STSResponseAPDU exchangeAPDUUnoptimised(STSAPDU command, int timeout);
	}
	
	private APDUExchanger reader;
	
	private STSAPDUPredictor[] predictors;

	private STSPredictedAPDUResolver resolver = null;
	
	private STSAPDUCombiner combiner = new STSAPDUCombiner();
	
	private STSResponseUncombiner uncombiner = new STSResponseUncombiner();
	
	public STSCommandOptimizer (STSAPDUPredictor[] predictors, APDUExchanger reader) {
		this.predictors = predictors;
		this.reader = reader;		
	}
	
	/**
	 * A cached prediction is served first; otherwise one predictor's batch is sent as one combined
	 * command, and only on failure is the single command sent directly.
	 */
	public STSResponseAPDU exchangeAPDU(STSAPDU command, int timeout) {
		
		// First see if we already have predicted the response
		if (resolver != null) {
			STSResponseAPDU response = resolver.getResponseFor(command);
				
			if (response != null) {
				return response;
			}
		}
		
		// We don't have a predicted response already, so take the first set of predictions
		// offered by the predictors
		FutureAPDU [] futureAPDUs = getPredictedAPDUS(command);
		
		if (futureAPDUs != null) {
			// We have a predictor that believes it can predict the future responses
			STSAPDU combinedCommand = combiner.combine(futureAPDUs);
			// The reader receives the combined command through the same unoptimised path as a
			// plain command.
			STSResponseAPDU combinedResponse = reader.exchangeAPDUUnoptimised(combinedCommand, timeout);
			STSResponseAPDU[] uncombinedResponses = uncombiner.uncombine(combinedResponse);

			if (uncombinedResponses != null && uncombinedResponses.length > 0) {
				// The new resolver replaces any earlier one, dropping whatever predictions it
				// still held.
				resolver = new STSPredictedAPDUResolver(futureAPDUs, uncombinedResponses);

				STSResponseAPDU response = resolver.getResponseFor(command);
					
				if (response != null) {
					return response;
				} 
			}
		}
			
		// No predicted response was found, so just call the reader's
		// exchangeAPDUUnoptimised to get a response.
		STSResponseAPDU response = reader.exchangeAPDUUnoptimised(command, timeout); 
		
		// Only directly exchanged commands reach the predictors; answers served from predictions
		// are never reported back to them.
		addExchangeToPredictors(command, response);
		
		return response;
		
	}

	
	/**
	 * Asks each predictor in turn if they can predict a future response to the input command. The fist non null
	 * response will be returned.
	 * 
	 * @param command The command that the predictor have to try and predict the response to. All the predictors will receive this
	 * command as a parameter for it's predictFor( command ) method
	 * @return the first non null response to this command from a predictor.
	 */
	private FutureAPDU [] getPredictedAPDUS(STSAPDU command) {
		
		// Predictors are asked in array order, so earlier ones take priority.
		for(int i = 0; i < predictors.length; i++) {
			FutureAPDU [] futureAPDUs = predictors[i].predictFor(command);
	
			if (futureAPDUs != null) {
				return futureAPDUs;
			}
		}
		
		return null;
		
	}

	
	/**
	 * Notifies all the predictors of the new exchanged APDU so that they can update their statistics
	 * @param command The command for this exchange
	 * @param response The response that came for this exchange
	 */
	private void addExchangeToPredictors(STSAPDU command, STSResponseAPDU response) {
		
		for(int i = 0; i < predictors.length; i++) {
			predictors[i].addExchange(command, response);
		}
	}
	
	
}
