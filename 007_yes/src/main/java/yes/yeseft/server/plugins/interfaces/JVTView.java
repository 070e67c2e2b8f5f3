package yes.yeseft.server.plugins.interfaces;

import org.apache.log4j.Logger;

import yes.yeseft.server.YeseftContext;

/**
 * What a payment instance shows and asks while a transaction runs. Results of the questions: 0
 * for yes or done, 1 for no or cancelled, unless the method says otherwise.
 */
public interface JVTView {

	void update();

	void openIntraMessagePort(int msgPort);

	/**
	 * 0 when the signature is accepted, 1 when not.
	 */
	int getSignatureVerification();

	/**
	 * The gratuity entered, in minor units, up to maxAmount; 0 for none.
	 */
	int getGratuityAmount(int maxAmount);

	int callBank();

	void setYeseftContext(YeseftContext yeseftContext);

	void setInstruction(String instructions);

	void setInformation(String information);

	void setCancelAvailable(boolean cancelAvailable);

	void setPrintReceiptAvailable(boolean printReceiptAvailable);

	void setAcceptRejectAvailable(boolean acceptRejectAvailable);

	boolean getFallBackConfirmation();

	/**
	 * These answers are booleans, so the 0 and 1 convention of int results does not apply.
	 */
	boolean getDCCConfirmation(String message);

	boolean getCNPConfirmation(StringBuffer cvvMatch, StringBuffer addressMatch, StringBuffer zipMatch);

	int askCashBackAmount(String message);

	String getSecurityCode();

	void close();

	int getCNPDetails(String AVSRulesFields);

	int getFallBackVerification();

	int getPaperOutMessage();

	boolean getCancelConfirmation();

	void setlogger(Logger logger);

	void setInstanceId(int instanceId);
}
