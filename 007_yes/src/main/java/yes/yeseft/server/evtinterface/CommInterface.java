package yes.yeseft.server.evtinterface;

/**
 * The EVT interface's side facing the POS: it takes requests in and sends the replies out.
 */
public interface CommInterface extends Runnable {

	/**
	 * The server starts an implementation as a daemon thread named FileInterface.
	 */
	StorageHandler getStorageHandler();

	/**
	 * Sends one reply to the POS for the request with the given message id.
	 */
	void sendResponse(String data, String messageId);
}
