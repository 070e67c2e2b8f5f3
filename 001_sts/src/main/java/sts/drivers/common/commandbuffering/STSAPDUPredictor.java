package sts.drivers.common.commandbuffering;

import sts.drivers.cardholder.STSAPDU;
import sts.drivers.cardholder.STSResponseAPDU;

/**
 * Represents a command predictor component.
 */
public interface STSAPDUPredictor {
	
	/**
	 * Advises the predictor of an exchange. Will be called
	 * for every command/response, regardless of any calls to
	 * {@link #predictFor predictFor()}. The predictor will use
	 * these calls to add new predictions to its table of predictions.
	 */
	void addExchange(STSAPDU command, STSResponseAPDU response);
	
	/**
	 * Predict APDUs which should follow the command specified.
	 *
	 * @return An array of predicted apdus, or null if none could be
	 *  predicted.
	 */
	FutureAPDU [] predictFor(STSAPDU command);
	
	/**
	 * Clears any stored state.
	 */
	void reset();
	
}
