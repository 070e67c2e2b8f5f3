package yes.yeseft.server.verifyP2PE;

/**
 * Whether an instance's PED runs point-to-point encryption (P2PE); such an instance is closed
 * when its PED is swapped for another.
 */
public class P2PEDao {

	private final boolean p2peFlag;

	public P2PEDao(boolean p2peFlag) {
		this.p2peFlag = p2peFlag;
	}

	public boolean isP2PE_Flag() {
		return p2peFlag;
	}
}
