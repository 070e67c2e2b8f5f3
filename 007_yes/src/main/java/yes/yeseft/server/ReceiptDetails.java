package yes.yeseft.server;

/**
 * The receipt of the transaction that runs; a duplicate is the copy printed again.
 */
public class ReceiptDetails {

	/**
	 * False until set, so a new receipt is the first print, not a copy.
	 */
	private boolean duplicate;

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}
}
