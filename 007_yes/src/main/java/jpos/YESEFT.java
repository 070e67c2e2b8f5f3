package jpos;

import java.util.Hashtable;
import java.util.ResourceBundle;

import com.torbetix.wpk.common.KeyedInputMode;
import com.torbetix.wpk.common.MenuStyle;
import com.torbetix.wpk.logic.helpercmd.HelperCommands;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMenuLogicResult;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMenuParam;
import com.torbetix.wpk.logic.helpercmd.objects.KeyedInputParam;
import com.torbetix.wpk.logic.helpercmd.objects.KeyedInputResult;
import com.torbetix.wpk.logic.integration.KernelInterface;
import com.torbetix.wpk.logic.integration.PaymentKernelIntegration;
import com.torbetix.wpk.logic.paymentlogic.PaymentLogic;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPos;
import sts.businesslogic.STSTerminalException;
import sts.common.STSEMVRegistry;
import sts.common.STSRegistryException;
import sts.logging.STSLogging;
import yes.api.client.eftdataset.EFTDatasetClient;
import yes.api.client.epostransaction.EPOSTransactionClient;
import yes.api.eftdataset.objects.EFTMerchantDataSet;
import yes.yeseft.Version;
import yes.yeseft.server.EVTTransactionManager;
import yes.yeseft.server.TransactionRequest;
import yes.yeseft.server.evtinterface.EVTInterfaceConstants;
import yes.yeseft.server.plugins.interfaces.JVTView;

/**
 * The control of one payment instance: its PED, reached through the payment kernel (payment
 * logic, helper commands, screens), the STS EMV terminal that holds the instance's EMV terminal
 * data, the card data of the transaction that runs (iccData) and its logging, the view, and the
 * instance's transaction manager.
 */
public class YESEFT implements STSPos {

	/** The PED's key codes that a referral prompt returns. */
	public static final String KEY_ENTER = "0D";
	public static final String KEY_CANCEL = "1B";
	public static final String KEY_TIMEOUT = "8E";

	/**
	 * The STS EMV terminal bound to this instance. The constructor creates it, and open fills its
	 * registry, logging and EMV data.
	 */
	public STSEMVTerminal terminal;

	private final int instanceId;
	private final PaymentKernelIntegration kernel;
	private final JVTView view;
	private final ResourceBundle resourceBundle;
	private final PinPadInterface pinPadInterface;
	private EVTTransactionManager evtManager;
	private int chipStripeOrKeyed;
	private int transactionType;
	private boolean dccFlag;
	private boolean vatFlag;
	private boolean evtStatus;
	private boolean timeOut;
	private String authCode;
	private String referralTelephone1 = "";
	private String referralTelephone2 = "";

	public YESEFT(int instanceId, PaymentKernelIntegration kernel, JVTView view, ResourceBundle resourceBundle) {
		this.instanceId = instanceId;
		this.kernel = kernel;
		this.view = view;
		this.resourceBundle = resourceBundle;
		// The kernel must already be assigned, because getHelperCommands reads it. The pin pad
		// keeps the helper commands fetched here, at construction.
		pinPadInterface = new PinPadInterface(getHelperCommands());
		terminal = new STSEMVTerminal(this);
		// Each instance gets its own card data table, so two instances never share iccData.
		terminal.iccData = new Hashtable();
	}

	/**
	 * Opens the EMV terminal from the instance's terminal.properties: its registry, its logging
	 * and its EMV data (applications, CA keys, terminal tags). Its card reader, display and keypad
	 * stay closed, since the PED does that work.
	 */
	public void open(String terminalPropertiesFile) throws STSTerminalException {
		// The registry has to be opened first: the EMV registry below copies its folder, common
		// and language properties from it.
		terminal.openRegistry(terminalPropertiesFile);
		terminal.openLogging(terminal.getClassLogging());
		terminal.startLogging();
		try {
			STSEMVRegistry emvRegistry = new STSEMVRegistry();
			emvRegistry.setPropertyFileDirectory(terminal.registry.getPropertyFileDirectory());
			emvRegistry.setCommonProperties(terminal.registry.getCommonProperties());
			emvRegistry.setLanguageProperties(terminal.registry.getLanguageProperties());
			// The folder is set and the EMV registry opened under the registry's folder lock, so
			// no other holder of that lock runs between the two steps.
			synchronized (emvRegistry.getPropertyFileDirectoryLock()) {
				emvRegistry.setPropertyFileDirectory();
				emvRegistry.open();
			}
			// The terminal takes the EMV registry and its data only after open succeeded.
			terminal.emvRegistry = emvRegistry;
			terminal.applicationList = emvRegistry.getEmvApplicationList();
			terminal.terminalKeys = emvRegistry.getEmvTerminalKeys();
			terminal.terminalData = emvRegistry.getEmvTerminal();
		} catch (STSRegistryException e) {
			// The registry failure goes out with its text only; the exception is not chained as a
			// cause.
			throw new STSTerminalException("EMV data not loaded: " + e);
		}
	}

	public void close() {
		// Closes logging only when open got as far as creating it.
		if (terminal.logging != null) {
			terminal.closeLogging();
		}
	}

	public String getVersion() {
		return Version.getEVTVersion();
	}

	/**
	 * The card is taken out when the PED ends the transaction.
	 */
	public void promptRemoveSmartCard() {
	}

	public EVTTransactionManager getEVTManager() {
		return evtManager;
	}

	public void setEVTManager(EVTTransactionManager evtManager) {
		this.evtManager = evtManager;
	}

	public HelperCommands getHelperCommands() {
		// The helper commands are looked up from the kernel on every call, not cached.
		return kernel.getPaymentKernelInterface(KernelInterface.HELPERCOMMANDS).getHelperCommands();
	}

	public PaymentLogic getPaymentLogic() {
		return kernel.getPaymentKernelInterface(KernelInterface.PAYMENTLOGIC).getPaymentLogic();
	}

	public PaymentKernelIntegration getKernel() {
		return kernel;
	}

	public PinPadInterface getPinPadInterface() {
		return pinPadInterface;
	}

	public JVTView getView() {
		return view;
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public STSLogging getLogging() {
		return terminal.logging;
	}

	public int getinstanceId() {
		return instanceId;
	}

	/**
	 * How the card was read: 5 chip, 2 stripe, 1 keyed (the POS entry mode).
	 */
	public int getChipStripeOrKeyed() {
		return chipStripeOrKeyed;
	}

	public void setChipStripeOrKeyed(int chipStripeOrKeyed) {
		this.chipStripeOrKeyed = chipStripeOrKeyed;
	}

	/**
	 * The POS's type of the transaction that runs (0 sale, 20 refund, ...).
	 */
	public int getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public boolean getDCCFlag() {
		return dccFlag;
	}

	/**
	 * The instance offers DCC: it has a DCC rate table.
	 */
	public void setDCCFlag(boolean dccFlag) {
		this.dccFlag = dccFlag;
	}

	public boolean getVatFlag() {
		return vatFlag;
	}

	/**
	 * True while the instance runs a request that it took from the EVT interface.
	 */
	public boolean getEvtStatus() {
		return evtStatus;
	}

	public void setEvtStatus(boolean evtStatus) {
		this.evtStatus = evtStatus;
	}

	public boolean isTimeOut() {
		return timeOut;
	}

	public void setTimeout(boolean timeOut) {
		this.timeOut = timeOut;
	}

	public String getReferralTelephone1() {
		return referralTelephone1;
	}

	public String getReferralTelephone2() {
		return referralTelephone2;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	/**
	 * Asks the POS, through the EVT interface, for the cashback on the card; the POS's answer about
	 * a pay-at-counter sale comes back through the instance's request dispatcher, the one about a
	 * table's sale the instance fetches from the EVT interface (912). 0 when no cashback is given.
	 */
	public long processCashback(String primaryAccountNumber) {
		// Needs setEVTManager first. Without a dispatcher, or when the POS gives no answer to
		// request 63, no cashback is given.
		TransactionRequest request = evtManager.getTransactionRequest();
		if (evtManager.hospitalityRequestDispatcher == null || evtManager.askPos(63, request) == null) {
			return 0;
		}
		// A request without a pay-at-counter instance is a table's sale. Its answer counts only
		// when its type is 64.
		if (request.getPayAtCounterInstanceID() == null) {
			TransactionRequest answer = evtManager.fetchPosAnswer(EVTInterfaceConstants.CASHBACK__AMOUNT_REQUEST_JVT);
			// A negative amount is taken as 0, e.g. -500 gives 0.
			return answer != null && answer.getTxnType() == 64 ? Math.max(0, answer.getCashAmount()) : 0;
		}
		return Math.max(0, evtManager.hospitalityRequestDispatcher.getCashBackAmountResult());
	}

	/**
	 * Asks the POS, through the EVT interface, whether the signature matches. The answer about a
	 * pay-at-counter sale comes back through the instance's request dispatcher; the one about a
	 * table's sale the instance fetches from the EVT interface (913).
	 */
	public boolean getSignatureVerificationEVT() {
		TransactionRequest request = evtManager.getTransactionRequest();
		// Request 65. With no dispatcher or no answer the signature is taken as not matching.
		if (evtManager.hospitalityRequestDispatcher == null || evtManager.askPos(65, request) == null) {
			return false;
		}
		if (request.getPayAtCounterInstanceID() == null) {
			TransactionRequest answer = evtManager.fetchPosAnswer(EVTInterfaceConstants.SIGNATURE_REQUEST_JVT);
			// A result of 0 means the signature matches; any other value, or no answer, gives
			// false.
			return answer != null && answer.getSignatureResult() == 0;
		}
		return evtManager.hospitalityRequestDispatcher.getSignatureVerificationResult() == 0;
	}

	public void displayHospMessageOnHtml(String[] lines, String htmlFile) {
		pinPadInterface.displayMessageOnHtml(lines, htmlFile);
	}

	public void displayMessageOnTerminal(String line1, String line2, String line3, String line4) {
		pinPadInterface.displayMessageOnTerminal(new String[] { line1, line2, line3, line4 }, true);
	}

	/**
	 * Shows the lines with a Yes/No choice; true when the cardholder chooses Yes within the
	 * timeout (ms).
	 */
	public boolean displayMessageBoxOnTerminal(String[] lines, int timeout) {
		// Yes is option 1. Choosing No or letting the timeout pass both give false.
		return displayMenuOnTerminal(String.join("\n", lines), "Yes;No", timeout) == 1;
	}

	public boolean displayMessageBoxOnTerminal(String line1, String line2, String line3, int timeout) {
		return displayMessageBoxOnTerminal(new String[] { line1, line2, line3 }, timeout);
	}

	/**
	 * Shows the lines with an Accept/Cancel choice: KEY_ENTER for Accept, KEY_CANCEL for Cancel and
	 * KEY_TIMEOUT when nothing is chosen.
	 */
	public String displayMessageBoxOnTerminalForReferral(String line1, String line2, String line3, int timeout) {
		// The options are numbered from 1. Any other result, 0 included, counts as a timeout.
		switch (displayMenuOnTerminal(line1 + "\n" + line2 + "\n" + line3, "Accept;Cancel", timeout)) {
		case 1:
			return KEY_ENTER;
		case 2:
			return KEY_CANCEL;
		default:
			return KEY_TIMEOUT;
		}
	}

	/**
	 * Shows the options (separated by ';') and returns the number of the one chosen, from 1, or 0
	 * when none is chosen within the timeout (ms).
	 */
	public int displayMenuOnTerminal(String options, int timeout) {
		return displayMenuOnTerminal("", options, timeout);
	}

	private int displayMenuOnTerminal(String title, String options, int timeout) {
		String[] names = options.split(";");
		DisplayMenuParam[] items = new DisplayMenuParam[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each option's value is its 1-based position: "Yes;No" gives "1" and "2".
			items[i] = new DisplayMenuParam(names[i], String.valueOf(i + 1));
		}
		DisplayMenuLogicResult result = getHelperCommands().showAndGetMenuSelection(title,
				MenuStyle.NUMERIC_LIST_STYLE, timeout, items);
		try {
			// A value that is not a number is treated like no choice and gives 0.
			return result != null && result.isSuccessful() ? Integer.parseInt(result.getValue()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The authorisation code that the attendant keys in after calling the bank, or "no_response".
	 */
	public String getAuthCodeFromTerminal() {
		// At most 6 characters. A failed, timed-out or empty entry gives "no_response".
		String code = keyedInput("Auth Code", KeyedInputMode.ALPHANUMERIC, 6, 0);
		return code != null && !code.isEmpty() ? code : "no_response";
	}

	/**
	 * The gratuity keyed in, in minor units; 0 when none is keyed.
	 */
	public int getGratuityAmountFromTerminal() {
		// At most 9 digits, 2 of them after the decimal. The largest, 999999999, still fits an
		// int. Text that does not parse gives 0.
		String amount = keyedInput("Gratuity", KeyedInputMode.NUMERIC, 9, 2);
		try {
			return amount != null && !amount.isEmpty() ? Integer.parseInt(amount) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String keyedInput(String prompt, KeyedInputMode mode, int maximumLength, int digitsAfterDecimal) {
		KeyedInputParam input = new KeyedInputParam();
		input.setInputMessage(prompt);
		input.setMaximumInputLength(maximumLength);
		input.setDigitsAfterDecimal(digitsAfterDecimal);
		// Every keyed prompt waits at most 60000 ms, one minute.
		KeyedInputResult result = getHelperCommands().getKeyedInput(input, mode, 60000);
		return result != null && result.isSuccessful() ? result.getData() : null;
	}

	/**
	 * 0 for an X report (type 36), 1 for a Z report (type 37).
	 */
	public int getReportType() {
		// Only type 37 gives a Z report; every other type gives an X report.
		return transactionType == 37 ? 1 : 0;
	}

	/**
	 * The state of the upload of stored offline transactions (2 while uploading); no such upload
	 * runs in this instance.
	 */
	public int getUploadingTxnDaemonStatus() {
		return 0;
	}

	public boolean serverConnectionCheck(EPOSTransactionClient client) {
		// This check can move the client to standby mode for its later calls.
		return client.isServerLive();
	}

	/**
	 * Fetches the merchant, issuer and acquirer datasets from the EFT dataset server into
	 * terminal.terminalData; false when they can't be had.
	 */
	public boolean initializeEFTDatasets(boolean emvConfig, boolean ctlsConfig, boolean datasetConfig) {
		try {
			// Any Throwable, errors included, is logged and gives false. This needs the EVT
			// manager to be set.
			new EFTDatasetClient();
		} catch (Throwable e) {
			getEVTManager().getLogger().error("EFT datasets not loaded: " + e);
			return false;
		}
		// Success is judged by the merchant dataset being present, not by the constructor
		// returning.
		return terminal.terminalData.get("MERDS") != null;
	}

	public EFTMerchantDataSet getEFTMerchantDataset() {
		return (EFTMerchantDataSet) terminal.terminalData.get("MERDS");
	}

	public Object getEFTIssuerDataSet() {
		return terminal.terminalData.get("ISSDS");
	}

	public Object getEFTAcquirerDataset() {
		return terminal.terminalData.get("ACQDS");
	}

	/**
	 * The EMV terminal that the instance's EMV settings are loaded into.
	 */
	public YESEFT getPseudoTerminal() {
		// The instance is its own EMV terminal.
		return this;
	}

	public void openEMV(String terminalPropertiesFile) throws STSTerminalException {
		open(terminalPropertiesFile);
	}

	/**
	 * The contactless settings go to the PED from the properties folder when it is next
	 * initialised; the terminal keeps none.
	 */
	public void openCTLS(String terminalPropertiesFile, Object emvDataReader) {
	}

	public Object getEmvDataReader() {
		// The STS terminal serves as the EMV data reader.
		return terminal;
	}
}
