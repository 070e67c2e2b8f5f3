/*
 * Typesafe enumeration of the EMV processing steps, each carrying a numeric value, a mnemonic and
 * a display name. Each constructor call registers the new instance in two static hashtables, so
 * forValue and forMnemonic map a stored number or string back to the one shared instance. States
 * can therefore be compared by reference. The step listener in this package receives these
 * instances.
 */
package sts.applicationlogic;

import java.util.Hashtable;

public class EMVApplicationLogicState
{
    /**
     * Keyed by boxed Long value and by mnemonic. The private constructor is called only by the
     * constants below, so each key maps to exactly one constant.
     */
    private static final Hashtable values;
    private static final Hashtable mnemonics;
    public final long value;
    public final String mnemonic;
    public final String name;

    /**
     * Boxing lets Long.equals match by number. A value with no constant, such as forValue(3L),
     * returns null.
     */
    public static EMVApplicationLogicState forValue(final long value) {
        return (EMVApplicationLogicState) EMVApplicationLogicState.values.get(new Long(value));
    }

    /**
     * Lookup is case-sensitive: "GET_ATR" finds the constant, while "get_atr" returns null.
     */
    public static EMVApplicationLogicState forMnemonic(final String mnemonic) {
        return (EMVApplicationLogicState) EMVApplicationLogicState.mnemonics.get(mnemonic);
    }

    private EMVApplicationLogicState(final long value, final String mnemonic, final String name) {
        this.value = value;
        this.mnemonic = mnemonic;
        this.name = name;
        EMVApplicationLogicState.values.put(new Long(value), this);
        EMVApplicationLogicState.mnemonics.put(mnemonic, this);
    }

    /**
     * Returns the display name, for example "Get ATR" for GET_ATR, not the mnemonic, so use
     * getMnemonic for round trips through forMnemonic.
     */
    @Override
	public String toString() {
        return this.name;
    }

    public String getName() {
        return this.name;
    }

    public long getValue() {
        return this.value;
    }

    public String getMnemonic() {
        return this.mnemonic;
    }

    static {
        // Static initializers run in textual order, so both tables must be created here, above the
        // constants. If a constant were declared before this block, its constructor would call put
        // on a null table and class initialization would fail.
        values = new Hashtable();
        mnemonics = new Hashtable();
    }
    
    /**
     * Step values from GET_ATR through SCRIPT_PROCESSING_2 are successive powers of two, 1 through
     * 131072, so each step occupies its own bit.
     */
    public static final EMVApplicationLogicState GET_ATR = new EMVApplicationLogicState(1L, "GET_ATR", "Get ATR");
    public static final EMVApplicationLogicState SELECT_PSE = new EMVApplicationLogicState(2L, "SELECT_PSE", "Select PSE");
    public static final EMVApplicationLogicState BUILD_CANDIDATE_LIST_BY_PSE = new EMVApplicationLogicState(4L, "BUILD_CANDIDATE_LIST_BY_PSE", "Application Selection by PSE");
    public static final EMVApplicationLogicState BUILD_CANDIDATE_LIST_BY_AIDS = new EMVApplicationLogicState(8L, "BUILD_CANDIDATE_LIST_BY_AIDS", "Application Selection by List of AIDs");
    public static final EMVApplicationLogicState FINAL_SELECTION = new EMVApplicationLogicState(16L, "FINAL_SELECTION", "Final Selection");
    public static final EMVApplicationLogicState INITIATE_APPLICATION = new EMVApplicationLogicState(32L, "INITIATE_APPLICATION", "Initiate Application Processing");
    public static final EMVApplicationLogicState READ_APPLICATION_DATA = new EMVApplicationLogicState(64L, "READ_APPLICATION_DATA", "Read Application Data");
    public static final EMVApplicationLogicState OFFLINE_DATA_AUTHENTICATION = new EMVApplicationLogicState(128L, "OFFLINE_DATA_AUTHENTICATION", "Offline Data Authentication");
    public static final EMVApplicationLogicState PROCESSING_RESTRICTIONS = new EMVApplicationLogicState(256L, "PROCESSING_RESTRICTIONS", "Processing Restrictions");
    public static final EMVApplicationLogicState CARDHOLDER_VERIFICATION = new EMVApplicationLogicState(512L, "CARDHOLDER_VERIFICATION", "Cardholder Verification");
    public static final EMVApplicationLogicState TERMINAL_RISK_MANAGEMENT = new EMVApplicationLogicState(1024L, "TERMINAL_RISK_MANAGEMENT", "Terminal Risk Management");
    public static final EMVApplicationLogicState TERMINAL_ACTION_ANALYSIS = new EMVApplicationLogicState(2048L, "TERMINAL_ACTION_ANALYSIS", "Terminal Action Analysis");
    public static final EMVApplicationLogicState TERMINAL_ACTION_ANALYSIS_OFFLINE = new EMVApplicationLogicState(4096L, "TERMINAL_ACTION_ANALYSIS_OFFLINE", "Terminal Action Analysis (offline)");
    public static final EMVApplicationLogicState CARD_ACTION_ANALYSIS = new EMVApplicationLogicState(8192L, "CARD_ACTION_ANALYSIS", "Card Action Analysis");
    public static final EMVApplicationLogicState ONLINE_PROCESSING = new EMVApplicationLogicState(16384L, "ONLINE_PROCESSING", "Online Processing");
    public static final EMVApplicationLogicState SCRIPT_PROCESSING_1 = new EMVApplicationLogicState(32768L, "SCRIPT_PROCESSING_1", "Issuer-to-Card Script Processing 1");
    public static final EMVApplicationLogicState COMPLETION = new EMVApplicationLogicState(65536L, "COMPLETION", "Completion");
    public static final EMVApplicationLogicState SCRIPT_PROCESSING_2 = new EMVApplicationLogicState(131072L, "SCRIPT_PROCESSING_2", "Issuer-to-Card Script Processing 2");
    /**
     * NOT_STARTED (2 to the 30th) and FINISHED (the long -2147483648) lie outside that range, so
     * neither collides with a step value.
     */
    public static final EMVApplicationLogicState NOT_STARTED = new EMVApplicationLogicState(1073741824L, "NOT_STARTED", "Not Started");
    public static final EMVApplicationLogicState FINISHED = new EMVApplicationLogicState(-2147483648L, "FINISHED", "Finished");
}
