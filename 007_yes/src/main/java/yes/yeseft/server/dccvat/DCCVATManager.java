package yes.yeseft.server.dccvat;

import jpos.YESEFT;

/**
 * The dynamic currency conversion (DCC) and VAT step of a sale on an instance. An offer is made
 * only when the instance takes DCC and a rate for the card's currency is known; no rate source is
 * configured here, so no offer is made and the sale goes on in the merchant's currency.
 */
public class DCCVATManager {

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

	public void processDCCAndVATTransaction(boolean dccFlag, boolean vatFlag) {
		issDccOfferAccepted = false;
		if (dccFlag) {
			yeseft.getEVTManager().getLogger().error("DCC: no exchange rate known for the card's currency, no offer");
		}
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
