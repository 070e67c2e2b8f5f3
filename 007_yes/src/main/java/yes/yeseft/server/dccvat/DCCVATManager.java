package yes.yeseft.server.dccvat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Properties;

import jpos.YESEFT;
import yes.yeseft.util.CommonUtil;

/**
 * The dynamic currency conversion (DCC) step of a sale: when the instance takes DCC and its rate
 * table knows the card's currency, the cardholder is offered the amount in that currency on the
 * PED. The table is the instance's properties/dcc.properties: merchantCurrency (ISO 4217 code) and,
 * per card number prefix, rate.&lt;prefix&gt;=&lt;code&gt;;&lt;name&gt;;&lt;units of the card's
 * currency for one unit of the merchant's&gt;. The longest matching prefix wins.
 */
public class DCCVATManager {

	public static final String RATES = "properties/dcc.properties";
	private static final int OFFER_TIMEOUT_MS = 60000;
	/** The decimals of the converted amount, which is kept in major units to the hundredth. */
	public static final String EXPONENT = "2";

	private final YESEFT yeseft;
	private boolean issDccOfferAccepted;
	private String dccCurrencyName;
	private double dccAmount;
	private double exchangeRate;
	private String merchantCurrencyCodes;
	private String transactionAmount;
	private String dccCurrencyCode;

	public DCCVATManager(YESEFT yeseft) {
		this.yeseft = yeseft;
	}

	/**
	 * Makes the offer for the card of the transaction that runs (its number under 5A, the amount in
	 * minor units under 9F02) and keeps the cardholder's answer. No VAT rule is kept, so the VAT
	 * flag changes nothing.
	 */
	public void processDCCAndVATTransaction(boolean dccFlag, boolean vatFlag) throws IOException {
		// Only the flag is reset. The other fields keep the previous offer's values until a new
		// offer sets them.
		issDccOfferAccepted = false;
		if (!dccFlag) {
			return;
		}
		Properties rates = new Properties();
		// DecimalFormat("00") pads to two digits: instance 3 gives INSTANCE_03, and 12 stays
		// INSTANCE_12.
		String instanceDir = CommonUtil.getYesPayhome() + "/INSTANCE_" + new DecimalFormat("00").format(yeseft.getinstanceId());
		// A missing table throws IOException out of this method, with the flag false.
		try (InputStream in = new FileInputStream(instanceDir + "/" + RATES)) {
			rates.load(in);
		}
		String pan = yeseft.getEVTManager().terminalTxnCommandsiPP350.getPopulateDataTable().get("5A");
		String rate = null;
		// Tries the whole card number first, then one digit shorter each time, so rate.4111 wins
		// over rate.41.
		for (int length = pan.length(); rate == null && length > 0; length--) {
			rate = rates.getProperty("rate." + pan.substring(0, length));
		}
		if (rate == null) {
			yeseft.getEVTManager().getLogger().error("DCC: no rate for the card's currency, no offer");
			return;
		}
		// The rate needs three ";"-separated parts: code, name and units per merchant unit.
		String[] currency = rate.split(";");
		long amount = Long.parseLong(yeseft.getEVTManager().terminalTxnCommandsiPP350.getPopulateDataTable().get("9F02"));
		dccCurrencyCode = currency[0].trim();
		dccCurrencyName = currency[1].trim();
		exchangeRate = Double.parseDouble(currency[2].trim());
		// 9F02 of 1000 (10.00) at rate 1.25 gives round(1250.0) / 100.0 = 12.50 in major units.
		dccAmount = Math.round(amount * exchangeRate) / 100.0;
		merchantCurrencyCodes = rates.getProperty("merchantCurrency", "").trim();
		// Kept in minor units, as read from 9F02.
		transactionAmount = String.valueOf(amount);
		DecimalFormat money = new DecimalFormat("0.00");
		// The PED's answer sets the flag, with 60000 ms passed as the timeout.
		issDccOfferAccepted = yeseft.displayMessageBoxOnTerminal(new String[] { "Pay in " + dccCurrencyName + "?",
				dccCurrencyName + " " + money.format(dccAmount), "Rate " + exchangeRate }, OFFER_TIMEOUT_MS);
		// Logged at error level for both answers.
		yeseft.getEVTManager().getLogger().error("DCC offer of " + dccCurrencyName + " " + money.format(dccAmount)
				+ (issDccOfferAccepted ? " accepted" : " declined"));
	}

	public boolean isIssDccOfferAccepted() {
		return issDccOfferAccepted;
	}

	public String getDccCurrencyName() {
		return dccCurrencyName;
	}

	public double getDccAmount() {
		return dccAmount;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public String getMerchantCurrencyCodes() {
		return merchantCurrencyCodes;
	}

	public String getTransactionAmount() {
		return transactionAmount;
	}

	public String getDccCurrencyCode() {
		return dccCurrencyCode;
	}
}
