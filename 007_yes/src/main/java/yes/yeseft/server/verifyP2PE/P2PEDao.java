package yes.yeseft.server.verifyP2PE;

/**
 * Whether an instance's PED encrypts the card data itself (point-to-point encryption, SRED), as
 * the PED reports it when a transaction starts.
 */
public class P2PEDao {

	/**
	 * volatile so a flag set by one thread is seen by the threads that read it.
	 */
	private volatile boolean p2peFlag;

	public boolean isP2PE_Flag() {
		return p2peFlag;
	}

	public void setP2PE_Flag(boolean p2peFlag) {
		this.p2peFlag = p2peFlag;
	}
}
