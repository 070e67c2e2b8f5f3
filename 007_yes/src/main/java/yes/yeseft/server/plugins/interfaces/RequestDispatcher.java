package yes.yeseft.server.plugins.interfaces;

import yes.yeseft.server.TransactionRequestHandler;
import yes.yeseft.server.YeseftContext;

/**
 * Hands the requests that reach an instance other than through its own polling (pay at counter)
 * to the instance's transaction handler, and waits for the POS's answers to the cashback and
 * signature questions.
 */
public interface RequestDispatcher {

	/**
	 * Requests are passed to this handler, so set it before listening starts.
	 */
	void setTransactionHandler(TransactionRequestHandler txnHandler);

	void setFlag(boolean condition);

	void startListeningForRequest();

	void stopListeningForRequest();

	void setYeseftContext(YeseftContext yeseftContext);

	int getCashBackAmountResult();

	int getSignatureVerificationResult();
}
