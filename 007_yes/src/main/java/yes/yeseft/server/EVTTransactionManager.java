package yes.yeseft.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import com.torbetix.wpk.common.wpkenum.CountryCode;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.common.wpkenum.TerminalDecision;
import com.torbetix.wpk.logic.integration.KernelInterface;
import com.torbetix.wpk.logic.paymentlogic.PaymentLogic;
import com.torbetix.wpk.logic.paymentlogic.objects.InitTransactionResult;
import com.torbetix.wpk.logic.paymentlogic.objects.ContinueTransactionParam;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionEndParam;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartParam;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartResult;
import com.torbetix.wpk.logic.ped.configuration.objects.ApplicationSetting;
import com.torbetix.wpk.logic.ped.configuration.objects.DeviceConfiguration;
import com.torbetix.wpk.logic.ped.configuration.objects.DeviceMessageIndexFiles;
import com.torbetix.wpk.logic.ped.configuration.objects.EmvConfigurationLogic;

import config.Configuration;
import jpos.YESEFT;
import yes.yeseft.server.evtinterface.EVTInterfaceConstants;
import yes.yeseft.server.plugins.interfaces.RequestDispatcher;
import yes.yeseft.server.verifyP2PE.CheckInstanceStatus;
import yes.yeseft.server.verifyP2PE.P2PEDao;
import yes.yeseft.util.AutomaticConfigUpdater;

/**
 * The transaction engine of one payment instance. Its thread keeps the PED connected and
 * configured, fetches the instance's work from the EVT interface server (914 with the instance's
 * id, or with the table that the waiter picks on the PED from the open tables that 901 lists),
 * runs it on the PED through the kernel's payment logic and sends the result block back.
 * <p>
 * No acquirer host is reached from here: a card that asks to go online gets the answer "unable
 * to go online" (Z3), and its second cryptogram decides.
 */
public class EVTTransactionManager implements TransactionRequestHandler, Runnable {

	/**
	 * Sent as the authorisation response code when the card asks to go online, so that the card's
	 * second cryptogram decides the result.
	 */
	static final String UNABLE_TO_GO_ONLINE = "Z3";
	/** The POS's zero-value authorisation, run on the card as a sale of no amount. */
	private static final int ISO_ZERO_AUTH = 58;
	/**
	 * This is the cryptogram information data of a TC, the card's offline approval. After Z3, any
	 * other value declines the sale.
	 */
	private static final String CRYPTOGRAM_TC = "40";
	/**
	 * This is the field of the 901 reply that lists the open tables as
	 * "table;amount|table;amount", with amounts in minor units.
	 */
	private static final int FILTER_TABLES = 76;
	/**
	 * String.split takes a regular expression, so the bar is escaped. A bare "|" would split
	 * between every character.
	 */
	private static final String ENTRY_SEPARATOR = "\\|";
	/**
	 * Separates a table from its amount within an entry. It also separates the options of the PED
	 * menu.
	 */
	private static final String FIELD_SEPARATOR = ";";
	/** How long the instance waits between looks for work, and before it tries the PED again, in ms. */
	static final long POLL_INTERVAL_MS = 1000;
	/** How often a transaction looks whether the intra-message client cancelled it, in ms. */
	static final long CANCEL_CHECK_MS = 200;
	/** How long a sale waits for the POS's answer that the EVT interface keeps for it, in ms. */
	static final long POS_ANSWER_WAIT_MS = 180000;

	public TransactionProgressData transactionProgressData = new TransactionProgressData();
	public TerminalTxnCommands terminalTxnCommandsiPP350 = new TerminalTxnCommands();
	public P2PEDao p2pedao = new P2PEDao();
	/** Hands pay-at-counter requests to this instance; null when the instance takes none. */
	public RequestDispatcher hospitalityRequestDispatcher;
	public AutomaticConfigUpdater configUpdate;
	public PrinterCommand printerCommand;

	private final HospitalityServer hospitalityServer;
	private final YESEFT yeseft;
	private final Configuration config;
	private final String instanceDir;
	private final Logger logger;
	private final MessageCallbackImpl messageCallback;
	private final RequestResponseParser parser = new RequestResponseParser();
	/**
	 * Volatile because closeInstance clears it from other threads while run's loop reads it.
	 */
	private volatile boolean running;
	/**
	 * Starts true, so a first successful connect logs nothing and only a first failure is logged.
	 */
	private boolean pedConnected = true;
	/**
	 * Set only when configuring succeeds and never cleared here, so a PED is configured once per
	 * instance.
	 */
	private boolean pedInitialized;
	private boolean checkTxnStatus;
	private boolean transactionInProgress;
	private boolean pinpadSwapped;
	private TransactionRequest transactionRequest;
	private Timer responseTimer;

	public EVTTransactionManager(HospitalityServer hospitalityServer, YESEFT yeseft, Configuration config,
			String instanceDir, Logger logger) {
		this.hospitalityServer = hospitalityServer;
		this.yeseft = yeseft;
		this.config = config;
		this.instanceDir = instanceDir;
		this.logger = logger;
		messageCallback = new MessageCallbackImpl(logger, yeseft);
		transactionProgressData.askGratuity_g = config.askGratuity(false);
		transactionProgressData.intramessage = config.getIntraMessageFlag(false);
		// The setting is in seconds. The default of 120 gives 120000 ms.
		transactionProgressData.responseTimeout = config.getResponseTimerTimeout(120) * 1000;
	}

	public void start() {
		running = true;
		CheckInstanceStatus.setinstanceStatus(yeseft.getinstanceId(), CheckInstanceStatus.Instance_Started);
		new Thread(this, "EVTTransactionManager-" + yeseft.getinstanceId()).start();
	}

	@Override
	public void run() {
		while (running) {
			try {
				TransactionRequest request;
				// the pay-at-counter dispatcher runs its requests on the same PED
				// and the PED upkeep restarts it
				synchronized (this) {
					// While the automatic configuration download runs, the PED is neither checked
					// nor asked for a table menu.
					request = configUpdate != null && configUpdate.isAutoDownloadInProgress() ? null
							: pedReady() ? fetchRequest() : null;
				}
				if (request == null) {
					Thread.sleep(POLL_INTERVAL_MS);
					continue;
				}
				yeseft.setEvtStatus(true);
				setCheckTxnStatus(true);
				TransactionResponse response = handleTransactionRequest(request);
				// A null response comes only from a PED whose serial number does not match. The
				// instance is closed instead of answering, and the loop ends because running is
				// now false.
				if (response == null && isPinpadSwapped()) {
					closeInstance(yeseft.getinstanceId(), CheckInstanceStatus.Serial_NumberChange);
				} else {
					sendToEvt(parser.prepareResponse(response));
				}
			} catch (InterruptedException e) {
				// An interrupt ends the thread without closing the instance.
				return;
			} catch (Exception e) {
				// Any other failure is logged, and the loop goes on to the next poll.
				logger.error("Instance " + yeseft.getinstanceId() + ": " + e, e);
			} finally {
				// This also runs on the idle passes that continue, so both flags are false between
				// transactions.
				yeseft.setEvtStatus(false);
				setCheckTxnStatus(false);
			}
		}
	}

	/**
	 * Connects the PED when it is not, and configures it once connected. A PED that does not
	 * answer leaves the instance offline, and it is tried again at the next look.
	 */
	private boolean pedReady() {
		boolean connected;
		try {
			// connect is tried only when the PED is not connected. An exception from either call
			// counts as not connected.
			connected = yeseft.getHelperCommands().isConnected() || yeseft.getHelperCommands().connect();
		} catch (RuntimeException e) {
			connected = false;
		}
		// Logged only on a change, so a PED that stays down is reported once.
		if (connected != pedConnected) {
			pedConnected = connected;
			logger.error("Instance " + yeseft.getinstanceId() + (connected ? ": PED connected" : ": PED not answering"));
			yeseft.getView().setInformation(connected ? "PED connected" : "PED not answering");
		}
		if (connected && !pedInitialized) {
			pedInitialized = initializePED();
		}
		return connected && pedInitialized;
	}

	/**
	 * Pushes the instance's settings and EMV configuration (its properties folder) to the PED.
	 */
	public boolean initializePED() {
		try {
			File properties = new File(instanceDir, "properties");
			ApplicationSetting settings = new ApplicationSetting();
			// Seconds to ms: the default of 30 gives "30000".
			settings.setPinTimeOut(String.valueOf(config.getTimeout(30) * 1000));
			settings.setApplicationTimeOut(String.valueOf(config.getCardInactivityTimeout(30) * 1000));
			settings.setCountry(countryCode(config.getCountry("GB")));
			settings.setBundle(yeseft.getResourceBundle());
			DeviceMessageIndexFiles messages = new DeviceMessageIndexFiles();
			messages.setMessageDefinitionFile(new File(properties, "device.messages.properties"));
			messages.setMessageMappingFile(new File(properties, "device.messages.mapping.properties"));
			EmvConfigurationLogic emv = new EmvConfigurationLogic();
			emv.setTerminalProperties(new File(properties, "terminal.properties"));
			emv.setLanguageFile(new File(properties, "language.properties"));
			emv.setTerminalEmvProerpties(new File(properties, "terminal.emv.properties"));
			emv.setTerminalCtlsProperties(new File(properties, "terminal.ctls.properties"));
			DeviceConfiguration configuration = new DeviceConfiguration();
			configuration.setAppsetting(settings);
			configuration.setDeviceMessageIndexFiles(messages);
			configuration.setEmvConfig(emv);
			boolean configured = yeseft.getKernel().getPaymentKernelInterface(KernelInterface.PEDCONFIGURATION)
					.getPedConfiguration().configureDevice(configuration).isResult();
			// The instance is marked idle only once the kernel reports the PED configured. A
			// failure is tried again at the next look.
			if (configured) {
				CheckInstanceStatus.setinstanceStatus(yeseft.getinstanceId(), CheckInstanceStatus.INSTANCE_IDLE);
			}
			return configured;
		} catch (RuntimeException e) {
			logger.error("Instance " + yeseft.getinstanceId() + ": PED not configured: " + e, e);
			return false;
		}
	}

	/**
	 * Matches the configured value case-insensitively against each code's value. An unknown
	 * country falls back to the United Kingdom.
	 */
	private static CountryCode countryCode(String country) {
		for (CountryCode code : CountryCode.values()) {
			if (code.getValue().equalsIgnoreCase(country)) {
				return code;
			}
		}
		return CountryCode.UNITED_KINGDOM;
	}

	/**
	 * The instance's next request: one sent to the instance itself, else one for the table that
	 * the waiter picks on the PED from the open tables; null when there is none.
	 */
	TransactionRequest fetchRequest() throws IOException {
		// Messages are key=value lines, with the type under key 2, ending with "99=0". Here the
		// instance id carries the INST prefix, whereas fetchPosAnswer sends it bare.
		TransactionRequest request = request(sendToEvt("2=" + EVTInterfaceConstants.EVT_REQUEST_FOR_IN_PRCOCESS_TRANS
				+ "\n" + TransactionResponse.INSTANCE_ID + "=INST" + yeseft.getinstanceId() + "\n99=0"));
		if (request != null) {
			return request;
		}
		TransactionRequest tables = request(sendToEvt("2=" + EVTInterfaceConstants.EVT_REQUEST_FOR_ALL_TRANS + "\n99=0"));
		String list = tables != null ? tables.fields.get(FILTER_TABLES) : null;
		// No reply, no field 76 or an empty list all mean no work.
		if (list == null || list.isEmpty()) {
			return null;
		}
		String[] entries = list.split(ENTRY_SEPARATOR);
		StringBuilder options = new StringBuilder();
		for (String entry : entries) {
			String[] table = entry.split(FIELD_SEPARATOR);
			// For example, "12;2550|14;800" gives the menu "12 25.50;14 8.00". An entry without an
			// amount shows as "12 ".
			options.append(options.length() > 0 ? FIELD_SEPARATOR : "").append(table[0]).append(' ')
					.append(table.length > 1 ? formatAmount(table[1]) : "");
		}
		// The choice is 1-based. Anything outside 1 to the number of entries, such as no pick
		// within the response timeout, gives no work.
		int choice = yeseft.displayMenuOnTerminal(options.toString(), transactionProgressData.responseTimeout);
		if (choice < 1 || choice > entries.length) {
			return null;
		}
		// The chosen table's work is asked for by its reference, the text before the first ";".
		return request(sendToEvt("2=" + EVTInterfaceConstants.EVT_REQUEST_FOR_IN_PRCOCESS_TRANS + "\n"
				+ TransactionResponse.TARGET_REFERENCE + "=" + entries[choice - 1].split(FIELD_SEPARATOR)[0] + "\n99=0"));
	}

	/**
	 * A reply that does not parse, an empty one included, means no request.
	 */
	private TransactionRequest request(String reply) {
		try {
			return parser.parseRequest(reply);
		} catch (ParseException noRequest) {
			return null;
		}
	}

	private static String formatAmount(String minorUnits) {
		try {
			// For example, "2550" gives "25.50", using the default locale's decimal sign. Text
			// that is not a whole number is shown as it is.
			return String.format("%.2f", Long.parseLong(minorUnits.trim()) / 100.0);
		} catch (NumberFormatException e) {
			return minorUnits;
		}
	}

	/**
	 * Sends one message to the EVT interface server and returns its reply.
	 */
	public String sendToEvt(String message) throws IOException {
		// Each message uses its own connection, by default to localhost:9000.
		try (Socket socket = new Socket(config.getEVTHost("localhost"), config.getEVTPort(9000))) {
			// A reply that stalls for 10 s ends with a SocketTimeoutException, which is an
			// IOException.
			socket.setSoTimeout(10000);
			// Written in the platform's default charset.
			socket.getOutputStream().write(message.getBytes());
			socket.getOutputStream().flush();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[4096];
			// Reads until the server closes the connection, so the server must close it after each
			// reply.
			for (int n; (n = in.read(buffer)) >= 0;) {
				reply.write(buffer, 0, n);
			}
			// CRLF is turned into LF so that the reply's lines split alike.
			return reply.toString().replace("\r\n", "\n");
		}
	}

	/**
	 * Sends the POS, through the EVT interface, the question of the given type (63 cashback, 65
	 * signature) about the request; null when the EVT interface can't be reached.
	 */
	public String askPos(int type, TransactionRequest request) {
		// A LinkedHashMap keeps the fields in the order they are put.
		Map<Integer, String> question = new LinkedHashMap<Integer, String>();
		question.put(1, request.getTxnReference());
		question.put(RequestResponseParser.TXN_TYPE, String.valueOf(type));
		if (type == EVTInterfaceConstants.EVT_REQUEST_FOR_CASHBACKAMOUNT) {
			// the cashback limit: no more cash than the sale's amount
			question.put(RequestResponseParser.AMOUNT, String.valueOf(request.getAmount()));
		}
		if (request.getPayAtCounterInstanceID() != null) {
			question.put(TransactionResponse.PAY_AT_COUNTER_INSTANCE_ID, request.getPayAtCounterInstanceID());
		} else {
			question.put(TransactionResponse.INSTANCE_ID, "INST" + yeseft.getinstanceId());
		}
		try {
			return sendToEvt(parser.prepareResponse(new TransactionResponse(question)));
		} catch (IOException e) {
			logger.error("EVT interface not reached: " + e);
			return null;
		}
	}

	/**
	 * The POS's answer to a question about a sale that is not paid at the counter, which the EVT
	 * interface keeps for the instance: asked for with the given type (913 signature) at each poll
	 * interval, for at most 3 minutes; null when none comes.
	 */
	public TransactionRequest fetchPosAnswer(int type) {
		// The cardholder timeout is stopped so that it does not abort the PED during a wait of up
		// to 3 minutes. It is restarted afterwards with the full timeout, not resumed.
		stopResponseTimer();
		try {
			for (long end = System.currentTimeMillis() + POS_ANSWER_WAIT_MS; System.currentTimeMillis() < end;) {
				TransactionRequest answer = request(sendToEvt("2=" + type + "\n" + TransactionResponse.INSTANCE_ID + "="
						+ yeseft.getinstanceId() + "\n99=0"));
				if (answer != null) {
					return answer;
				}
				Thread.sleep(POLL_INTERVAL_MS);
			}
			logger.error("Instance " + yeseft.getinstanceId() + ": no answer from the POS");
		} catch (IOException | InterruptedException e) {
			logger.error("Instance " + yeseft.getinstanceId() + ": no answer from the POS: " + e);
		} finally {
			startResponseTimer(transactionProgressData.responseTimeout);
		}
		return null;
	}

	/**
	 * Runs a sale, a pre-authorisation, a refund or a zero-value authorisation on the PED: the card is read and, but
	 * for a refund, its first cryptogram asked for; a card that asks to go online is told that the
	 * terminal can't. Other types are answered cancelled. The result block carries the result code
	 * (2 approved offline, 5 declined offline, 9 cancelled), the total and the gratuity in minor
	 * units; null when the PED is not the one configured for the instance.
	 */
	@Override
	public synchronized TransactionResponse handleTransactionRequest(TransactionRequest request) {
		// All per-transaction state is cleared first, so nothing from the previous card carries
		// over.
		transactionRequest = request;
		transactionProgressData.reset();
		yeseft.terminal.iccData.clear();
		terminalTxnCommandsiPP350.getPopulateDataTable().clear();
		yeseft.setTransactionType(request.getTxnType());
		// The response timer sets this flag; each transaction starts with it clear.
		yeseft.setTimeout(false);
		CheckInstanceStatus.setinstanceStatus(yeseft.getinstanceId(), CheckInstanceStatus.INSTANCE_RUNNING);
		logger.error("Instance " + yeseft.getinstanceId() + ": " + translateTxnType(request.getTxnType()) + " "
				+ request.getTxnReference() + " for " + request.getAmount());
		// The response is cancelled until a result is set, so every early return answers
		// cancelled.
		TransactionResponse response = new TransactionResponse(request, EVTInterfaceConstants.TRANS_CANCELLED);
		PaymentLogic paymentLogic = yeseft.getPaymentLogic();
		try {
			InitTransactionResult init = paymentLogic.initTransaction();
			if (ResponseCodes.SERIAL_NUMBER_MISMATCH.equals(init.getErrorCode())) {
				setPinpadSwapped(true);
				// The finally block still runs: it stops the timer and marks the instance idle
				// before run closes it.
				return null;
			}
			p2pedao.setP2PE_Flag(init.isSredEnable());
			int type = request.getTxnType();
			if (type != EVTInterfaceConstants.ISO_GOODSnSERVICES && type != EVTInterfaceConstants.ISO_PREAUTH
					&& type != EVTInterfaceConstants.ISO_REFUND && type != ISO_ZERO_AUTH) {
				response.setCancelTxnFlag(true);
				return response;
			}
			// A gratuity is asked for only on a sale, and only when askGratuity is set. For
			// example, 2000 plus 300 gives a total of 2300 minor units.
			int gratuity = transactionProgressData.askGratuity_g && type == EVTInterfaceConstants.ISO_GOODSnSERVICES
					? yeseft.getView().getGratuityAmount(request.getAmount()) : 0;
			int total = request.getAmount() + gratuity;
			TransactionStartParam start = new TransactionStartParam();
			// The kernel is given a zero-value authorisation as a sale.
			start.setTransactionType(String.valueOf(type == ISO_ZERO_AUTH ? EVTInterfaceConstants.ISO_GOODSnSERVICES : type));
			start.setTotalTransactionAmount(String.valueOf(total));
			// Passed in seconds here, whereas initializePED passes ms.
			start.setCardInactivityTimeOut(String.valueOf(config.getCardInactivityTimeout(30)));
			start.setDccTransaction(yeseft.getDCCFlag());
			start.setVatTransaction(yeseft.getVatFlag());
			// The amount authorised (9F02) is held before the card read. keepCardData replaces it
			// with the kernel's total.
			terminalTxnCommandsiPP350.getPopulateDataTable().put("9F02", String.valueOf(total));
			yeseft.getView().getCancelConfirmation(); // a Cancel sent before this sale started is dropped
			// Started just before the card read and stopped in finally, so it covers only this
			// transaction.
			startResponseTimer(transactionProgressData.responseTimeout);
			TransactionStartResult started = paymentLogic.startTransaction(start, messageCallback);
			if (!ResponseCodes.SUCCESS.equals(started.getSuccessfulResponse())) {
				logger.error("Instance " + yeseft.getinstanceId() + ": card not read: " + started.getErrorCode());
				response.setCancelTxnFlag(true);
				return response;
			}
			keepCardData(started);
			boolean approved;
			if (TerminalDecision.GO_ONLINE.equals(started.getTerminalDecision())) {
				ContinueTransactionParam unableToGoOnline = new ContinueTransactionParam();
				unableToGoOnline.setAuthorisationResponseCode(UNABLE_TO_GO_ONLINE);
				approved = CRYPTOGRAM_TC.equals(paymentLogic.continueTransaction(unableToGoOnline).getCryptoInfoData());
			} else {
				// the kernel's refund path asks the card for no cryptogram: the card read approves it
				approved = type == EVTInterfaceConstants.ISO_REFUND
						|| TerminalDecision.GO_OFFLINE.equals(started.getTerminalDecision());
			}
			// Only an approved transaction is checked for a signature. A verification result of 0
			// keeps it approved, and any other value declines it.
			if (approved && signatureRequired(started.getCardHolderVerificationMethodResult())) {
				approved = yeseft.getView().getSignatureVerification() == 0;
			}
			response.setTxnResult(approved ? EVTInterfaceConstants.APPROVED_OFFLINE : EVTInterfaceConstants.DECLINED_OFFLINE);
			// The total and gratuity are sent only on approval.
			if (approved) {
				response.setField(TransactionResponse.TOTAL_AMOUNT, String.valueOf(total));
				response.setField(TransactionResponse.GRATUITY_AMOUNT, String.valueOf(gratuity));
			}
			TransactionEndParam end = new TransactionEndParam();
			end.setDisplayMessage(approved ? "APPROVED" : "DECLINED");
			paymentLogic.endTransaction(end, messageCallback);
			return response;
		} catch (RuntimeException e) {
			logger.error("Instance " + yeseft.getinstanceId() + ": transaction stopped: " + e, e);
			response.setCancelTxnFlag(true);
			return response;
		} finally {
			stopResponseTimer();
			CheckInstanceStatus.setinstanceStatus(yeseft.getinstanceId(), CheckInstanceStatus.INSTANCE_IDLE);
		}
	}

	/**
	 * The card's verification method (first byte of its CVM result, 9F34) asks for a signature:
	 * signature (1E), or PIN and signature (03, 05).
	 */
	static boolean signatureRequired(String cvmResult) {
		if (cvmResult == null || cvmResult.length() < 2) {
			return false;
		}
		// The low six bits are the method, and the 0x40 bit ("apply the next rule if this one
		// fails") is masked off. For example, "5E0300" gives 0x5E & 0x3F = 0x1E, a signature. Text
		// that is not hex throws NumberFormatException.
		int method = Integer.parseInt(cvmResult.substring(0, 2), 16) & 0x3F;
		return method == 0x1E || method == 0x03 || method == 0x05;
	}

	private void keepCardData(TransactionStartResult started) {
		Map<String, String> data = terminalTxnCommandsiPP350.getPopulateDataTable();
		if (started.getApplicationPrimaryAccountNumber() != null) {
			data.put("5A", started.getApplicationPrimaryAccountNumber());
		}
		if (started.getPosEntryMode() != null) {
			data.put("9F39", started.getPosEntryMode());
			yeseft.terminal.iccData.put("9F39", started.getPosEntryMode());
			try {
				// A non-numeric POS entry mode is only logged. It is still kept under 9F39.
				yeseft.setChipStripeOrKeyed(Integer.parseInt(started.getPosEntryMode()));
			} catch (NumberFormatException e) {
				logger.error("POS entry mode " + started.getPosEntryMode());
			}
		}
		data.put("9F02", started.getTotalTransactionAmount());
	}

	public TransactionRequest getTransactionRequest() {
		return transactionRequest;
	}

	public boolean isPayAtCounterEnabled() {
		return hospitalityRequestDispatcher != null;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Used for the log line only.
	 */
	public String translateTxnType(int txnType) {
		switch (txnType) {
		case 0:
			return "Sale";
		case 1:
			return "Pre-authorisation";
		case 2:
			return "Completion";
		case 3:
			return "Cancel";
		case 20:
			return "Refund";
		case 36:
			return "X report";
		case 37:
			return "Z report";
		default:
			return "Transaction type " + txnType;
		}
	}

	public void setCheckTxnStatus(boolean checkTxnStatus) {
		this.checkTxnStatus = checkTxnStatus;
	}

	public void setTransactionInProgress(boolean transactionInProgress) {
		this.transactionInProgress = transactionInProgress;
	}

	public boolean isPinpadSwapped() {
		return pinpadSwapped;
	}

	public void setPinpadSwapped(boolean pinpadSwapped) {
		this.pinpadSwapped = pinpadSwapped;
	}

	public HospitalityServer getHospitalityServer() {
		return hospitalityServer;
	}

	/**
	 * After ms without an answer from the cardholder the PED's command is stopped and the
	 * transaction times out.
	 */
	public synchronized void startResponseTimer(int ms) {
		stopResponseTimer();
		if (ms <= 0) {
			return;
		}
		responseTimer = new Timer("ResponseTimer-" + yeseft.getinstanceId(), true);
		responseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				logger.error("Instance " + yeseft.getinstanceId() + ": no answer within " + ms + " ms");
				yeseft.setTimeout(true);
				yeseft.getHelperCommands().abortCommand();
			}
		}, ms);
		responseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (yeseft.getView().getCancelConfirmation()) {
					logger.error("Instance " + yeseft.getinstanceId() + ": cancelled from the intra-message port");
					// This cancels the TimerTask itself: only the cancel check stops, while the
					// timeout task stays due until stopResponseTimer.
					cancel();
					yeseft.getHelperCommands().abortCommand();
				}
			}
		}, CANCEL_CHECK_MS, CANCEL_CHECK_MS);
	}

	/**
	 * Called from handleTransactionRequest's finally, fetchPosAnswer and closeInstance. It is
	 * synchronized with startResponseTimer so a timer is never left running unreferenced.
	 */
	public synchronized void stopResponseTimer() {
		if (responseTimer != null) {
			responseTimer.cancel();
			responseTimer = null;
		}
	}

	/**
	 * Stops the instance: it takes no more work, and its view, terminal and PED connection are
	 * closed.
	 */
	public void closeInstance(int instanceId, String reason) {
		logger.error("Closing instance " + instanceId + ": " + reason);
		// The loop stops after its current pass. The thread is not interrupted.
		running = false;
		CheckInstanceStatus.setinstanceStatus(instanceId, CheckInstanceStatus.Instance_Close);
		stopResponseTimer();
		if (hospitalityRequestDispatcher != null) {
			hospitalityRequestDispatcher.stopListeningForRequest();
		}
		yeseft.getView().close();
		yeseft.close();
		try {
			yeseft.getHelperCommands().disconnect();
		} catch (RuntimeException e) {
			logger.error("PED not disconnected: " + e);
		}
	}
}
