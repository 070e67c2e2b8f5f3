/*
 * Shared codes for the EVT interface: status labels, ISO processing codes, request type numbers,
 * result codes, a date pattern, temp-transaction actions and map key names. The numbers come from
 * separate code sets, so one value can appear in more than one group.
 */
package yes.yeseft.server.evtinterface;

public class EVTInterfaceConstants {
	

	public static final String STATUS_PENDING="Pending";
	public static final String STATUS_AUTH_IN_PROGRESS="Auth in Progress";
	public static final String STATUS_COMPLETE="Complete";
	public static final String STATUS_PARTIAL_COMPLETE = "Partial Complete";
	public static final String STATUS_CANCELLED="Cancelled";
	public static final String STATUS_BUSY = "Busy";
	public static final int ISO_GOODSnSERVICES = 0;
	public static final int ISO_CASHONLY = 1;
	public static final int ISO_CASHBACK = 9;
	public static final int ISO_REFUND = 20;
	public static final int ISO_CHECKCARD = 30;
	/**
	 * ISO_PREAUTH has the same value 1 as ISO_CASHONLY, so the number alone does not tell which
	 * one is meant.
	 */
	public static final int ISO_PREAUTH = 1;
	public static final int ISO_COMPLETION = 2;
	// EVTInterface Transaction Types
	public static final int EVT_REQUEST_FOR_TRANS = 900;
	public static final int EVT_REQUEST_FOR_ALL_TRANS = 901;
    public static final int EVT_RESPONSE_FOR_ALL_TRANS = 911;
	public static final int EVT_REQUEST_CLOSED_TABLE = 902;
	public static final int CASHBACK__AMOUNT_REQUEST_JVT = 912;
	public static final int SIGNATURE_REQUEST_JVT = 913;
	public static final int EVT_REQUEST_FOR_IN_PRCOCESS_TRANS = 914;
	/**
	 * FileInterface.run dispatches these four request types before its amount checks, and they
	 * skip its busy check.
	 */
	public static final int POLL_REQUEST = 40;
	public static final int DELETE_FROM_QUEUE = 41;
	public static final int POLL_REQUEST_CLOSE_TABLE_CACHE_WAITERID = 42;
	public static final int CLOSE_TXN_REQUEST = 43;
	
	/**
	 * A single key=value line, the same form that FileInterface.sendResponse splits on "=".
	 */
	public static final String ERROR_MESSAGE = "99=0";
	
	public static final int APPROVED_ONLINE = 1;
	public static final int APPROVED_OFFLINE = 2;
	public static final int APPROVED_MANUAL = 3;
	public static final int DECLINED_ONLINE = 4;
	public static final int DECLINED_OFFLINE = 5;
        public static final int TRANS_PENDING = 44;
	public static final int TRANS_PARTIAL_COMPLETE = 45;
	public static final int TRANS_DELETED_FROM_QUEUE = 46;
	public static final int TRANS_NOT_FOUND_IN_QUEUE = 47;
	public static final int TRANS_IN_PROGRESS = 48;
	public static final int TRANS_COMPLETED = 49;
	public static final int TRANS_CANCELLED = 9;
	public static final int SUCCESS = 0;
	/**
	 * TRANS_BUSY shares 42 with POLL_REQUEST_CLOSE_TABLE_CACHE_WAITERID, and BUSY_RESPONSE holds
	 * the same number as text.
	 */
	public static final int TRANS_BUSY = 42;
	public static final int ERROR_RESPONSE = 11;
	public static final int INVALID_UPDATE_REQUEST = 12;
	/**
	 * SimpleDateFormat-style pattern: day, then month, four-digit year, and 24-hour time to the
	 * second.
	 */
	public static final String TRANS_DATE_PATTERN = "dd/MM/yyyy HH:mm:ss";
	public static final int SET_TEMP_TRANS = 1;
	public static final int REMOVE_TEMP_TRANS = 2;
	public static final int ADD_TEMP_TRANS = 3;
	public static final String TxnPolling="TxnPolling";
	public static final String TxnNoTable="TxnNoTable";
	public static final String TableClosPolling="TableClosPolling";
	public static final String DeleteFromQueueKey="DeleteFromQueueKey";
	public static final String CloseTxnKey="CloseTxnKey";
	/**
	 * sendResponse reads this as the line key that holds a pay-at-counter instance id; run
	 * prefixes the same digits to an instance to build a duplicate-request key, e.g. instance 5
	 * gives 1075.
	 */
	public static final String EVT_PAY_AT_COUNTER_DUPLICATE_KEY = "107";
	public static final String BUSY_RESPONSE = "42";
	/**
	 * When a response carries one of these values on its key 2 line, sendResponse writes an
	 * Output-Cashback- or Output-Signature- file and keeps the pay-at-counter entry.
	 */
	public static final int EVT_REQUEST_FOR_CASHBACKAMOUNT = 63;
	public static final int EVT_REQUEST_FOR_SIGNATURE = 65;
}
