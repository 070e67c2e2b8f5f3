package yes.yeseft.server;

/**
 * Runs one transaction request on an instance and gives back its result.
 */
public interface TransactionRequestHandler {

	/**
	 * One call runs one request and returns one result block.
	 */
	TransactionResponse handleTransactionRequest(TransactionRequest request);
}
