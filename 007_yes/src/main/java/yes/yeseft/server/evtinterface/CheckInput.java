/*
 * Validates and filters a request made of numbered "id=value" fields, one per line, before it is
 * passed on. Each static entry point builds a fresh instance, so all flags live for one request
 * only. iterateInputFile splits the text and checks each field with a validator chosen by its id.
 * It rebuilds the accepted fields as an "id=value" string and records which fields were seen.
 * isTxnValid and then checkValidation use those flags to decide whether the transaction type fits
 * with the table reference, polling, no-table and pay-at-counter markers. A rejected request
 * yields an empty string or null.
 */
package yes.yeseft.server.evtinterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import yes.yeseft.server.evtinterface.objects.InputMessage;
import yes.yeseft.util.CommonUtil;

public final class CheckInput {
	
	/**
	 * The logger is named after the path CommonUtil.getYesPayhome returns, or "." when that is
	 * null.
	 */
	private static Logger logger = Logger.getLogger((CommonUtil.getYesPayhome() != null)?CommonUtil.getYesPayhome():".");
	
	private final static String RECORD_SEPARATOR = "\n";
	
	/**
	 * Static, so it is shared by all instances; both entry points reset it to empty after each
	 * parse.
	 */
	private static String residual = "";
	
	/**
	 * Numeric field ids as they appear before '=' on each request line; any id without its own
	 * case falls to the alphanumeric default check.
	 */
	private final static int IN_TXN_REF = 1;
	private final static int IN_TXN_TYPE = 2;
	private final static int IN_TXN_AMOUNT = 3;
	private final static int IN_TXN_CB_AMOUNT = 4;
	private final static int IN_PAN = 5;
	private final static int IN_CARD_EXP_DATE = 6;
	private final static int IN_ADDRESS = 8;
	private final static int IN_PGTR = 13;
	private final static int IN_WALLET_REF_NO = 19;
	private final static int IN_REMOVE_FLAG = 25;
	private final static int IN_EPOS_RECEIPT_DATA = 30;
	public final static int IN_TARGET_REF=97;
	private final static int IN_END = 99;
	
	private final static int IN_CNP = 12;
	
	private final static int IN_KEYED = 18;
	
	/**
	 * Set by any validator on a bad value; once true, the next loop pass returns an empty string,
	 * so later fields are never checked. A few validators assign false on success rather than
	 * leaving it untouched.
	 */
	private boolean validationFailed = false;

	/**
	 * Kept apart from validationFailed because a bad invoice field is only left out of the output.
	 */
	private boolean invoiceValidationFailed = false;
	
	/**
	 * These presence markers record fields 2, 99, 1 and 97; checkValidation requires the first
	 * three and uses the fourth to choose between the table and no-table rules.
	 */
	private boolean txnType = false;
	
	private int txnTypeVal =-1;
	
	private boolean txnEnd = false;
	
	private boolean txnRef = false;
	
	private boolean targetRef =false;
	
	/**
	 * Set by either amount field, 3 or 4; checkValidation rejects it with type 58.
	 */
	private boolean isSaleAmountPresent=false;
	
    /**
     * Set only in the cashback-tolerant parse, when field 4 fails checkAmount but is kept.
     */
    private boolean cashBackAmountInvalid = false;
	
	public boolean isCashBackAmountInvalid() {
		return cashBackAmountInvalid;
	}
	
	/**
	 * Set as a side effect of isTxnTypeSupportedForTable, so it is meaningful only after
	 * isTxnValid has run.
	 */
	private boolean polling =false;
	
	/**
	 * Set by an accepted field 101; isTxnValid rejects a request that also sets payAtCounter
	 * through field 107.
	 */
	private boolean notable=false;
	
	private boolean payAtCounter = false;
	
	/* GCD flags */
	private boolean gcdFlag = false;
	/**
	 * fixedGratuityAmountFlag marks an accepted field 115; the two flags below record a G or C
	 * letter in the accepted field 114 value.
	 */
	private boolean fixedGratuityAmountFlag = false;
	private boolean gcdGratuityFlag = false;
	private boolean gcdCashBackFlag = false;

	/**
	 * Set by field 113 with value U; validateUpdateSale then rejects it for types 3 and 20 and for
	 * no-table or pay-at-counter requests.
	 */
	private boolean updateSaleFlag = false;
	
	/**
	 * The only value accepted for field 103.
	 */
	private static final String VALID_TRANSACTION_PURPOSE = "N";
	
	private List<Integer> AllSupportedTxn_Type = new ArrayList<>();
	
	private static final int IN_INVOICE = 98;
	
	private static final int FILTER_TABLENUMBER = 76;
	
	private static final int INSTANCE_ID = 101;
	
	private final static int TRANSACTION_PURPOSE_KEY = 103;
	
	private static final int PAY_AT_COUNTER = 107;

	private static final int GCD_FLAG = 114;
	private static final int FIXED_GRATUITY_AMOUNT_FLAG = 115;

	/**
	 * Set whenever field 12 is seen; checkValidation then allows the request only on the no-table
	 * or pay-at-counter path.
	 */
	private boolean cnpIndicator = false;
	/**
	 * Trimmed value of field 2, stored only once it passes checkInteger; it stays null when the
	 * request has no valid field 2.
	 */
	private String transactionType;

	private final static int UPDATE_SALE_REQ = 113;
	
	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	
	/**
	 * Returns the filtered "id=value" lines of an accepted request, or an empty string for null,
	 * empty or rejected input.
	 */
	public static String checkInput(String request) {
		
		logger.trace("Start of checkInput");
		String inputstring = "";
		
		if (null != request && !request.equals("")) {
			CheckInput checkInput = new CheckInput();
			try {
                                inputstring = checkInput.iterateInputFile(request, false);
			}
			catch (Exception e) {
				// inputstring was never reassigned, so this returns an empty string.
				return inputstring;
			}
	        residual = "";
	        
			// isTxnValid must run before checkValidation, which the short-circuit || ensures,
			// because it sets the polling flag that checkValidation reads.
			if ((inputstring == null || inputstring.equals("")) || !checkInput.isTxnValid() || !checkInput.checkValidation())
			{
				inputstring = "";
				logger.trace("End of checkInput");
				return inputstring;
			}
			logger.error("Txn is valid");
		 }
		
		return inputstring;
	}
	
        /**
         * Reparses with cashback tolerance. Returns an InputMessage only when the request is
         * otherwise valid, the cashback amount was in fact invalid and parser.parseInput returns
         * 0. Every other outcome, including an exception, yields null.
         */
        public static InputMessage getRequestForInvalidCashbackAmount(String request, InterfaceUtils parser) {
		
		logger.trace("Start of checkInput");
		String inputstring = "";
		
		if (null != request && !request.equals("")) {
			CheckInput checkInput = new CheckInput();
			try {
				inputstring = checkInput.iterateInputFile(request, true);
				residual = "";
				if (!(inputstring == null || inputstring.equals("")) && checkInput.isTxnValid() && checkInput.checkValidation()) {
	                                if (checkInput.isCashBackAmountInvalid()) {
	                                    InputMessage inputData = new InputMessage();
	                                    if (parser.parseInput(inputstring, inputData, true) == 0) {
	                                        return inputData;
	                                    }
	                                    return null;
	                                }
				} else {
					logger.trace("End of checkInput");
				}
			} catch (Exception e) {
                            return null;
			}
                        
		 }
		
            return null;
	}
	
	/**
	 * Rejects at once when validateUpdateSale objects, when both the no-table and pay-at-counter
	 * markers are set, or when the GCD rules fail. Otherwise the type must come from the matching
	 * enum. Example: type 0 with 97=T5 passes the table branch; type 64 with 101=INST1 passes the
	 * no-table branch.
	 */
	private boolean isTxnValid() {
		if (!validateUpdateSale() && (notable == false || payAtCounter == false) && checkGCDValidations()) {
			if (notable && isTxnTypeSupportedForNotable(getTransactionType())) {
					logger.error("notable::" + notable);
					return true;	
			} else if (payAtCounter) {
				logger.error("payAtCounter::" + payAtCounter);
				if (isTxnTypeSupportedForPayAtCounter(getTransactionType())) {
					return true;
				} else {
					logger.error("Transaction type is not supported");
					return false;
				}
			} else {
					// A no-table request whose type is missing from the no-table list also lands
					// here, and the notable test below returns false for it. This call must come
					// before that test because it sets polling.
					if (isTxnTypeSupportedForTable(getTransactionType())) {
							if (!(targetRef || polling) || notable || payAtCounter) {
									logger.error("targetRef 1::" + targetRef + " polling 1::" + polling );
									return false;
							} else {
									logger.error("targetRef::" + targetRef + " polling::" + polling );
									return true;
							}
					} else {
							logger.error("targetRef 2::" + targetRef + " polling 2::" + polling );
							return false;
					}
			}
		} else {
			logger.error("Invalid Request ");
			return false;
		}
	}

	/**
	 * Returns true when the request must be rejected. Example: 113=U with 2=20 returns true, while
	 * 113=U with 2=0 and a table reference returns false.
	 */
	private boolean validateUpdateSale() {
		if (updateSaleFlag && (getTransactionType().equals("3") || getTransactionType().equals("20") || notable || payAtCounter)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean checkGCDValidations() {
		// Fixed gratuity needs a GCD flag containing G and no table reference
		if(gcdFlag && fixedGratuityAmountFlag && !gcdGratuityFlag || gcdFlag && fixedGratuityAmountFlag && targetRef){
			return false;
		}
		// GCD cashback is not allowed with a table reference
		if(gcdFlag && gcdCashBackFlag && targetRef){
			return false;
		}
		// Fixed gratuity without a GCD flag
		if(!gcdFlag && fixedGratuityAmountFlag){
			return false;
		}
		return true;
	}

	/**
	 * Clears only the failure, type and end flags; the other presence flags and transactionType
	 * keep their values.
	 */
	private void resetFlag(){
		this.validationFailed = false;
		this.txnType = false;
		this.txnEnd = false;	
	}
	
	/**
	 * Returns true only when no field failed and the GCD, zero-auth, CNP and presence rules below
	 * all hold. Example: 1=R1, 2=0, 97=T5, 99=0 passes. The same request with 101=INST3 instead of
	 * 97 also passes, but with both 97 and 101 present it fails.
	 */
	private boolean checkValidation() {
		logger.trace("Start of checkValidation");
		boolean status=false;
		
		if (validationFailed==false)
		{
	
			/* Transaction level configuration (GCD) is only allowed with a sale and not with CNP */
			if(gcdFlag && !getTransactionType().equals("0")){
				logger.error("Transaction level configuration is only allowed with sale transaction");
				return false;	
			}
			if(gcdFlag && getTransactionType().equals("0") && cnpIndicator){
				logger.error("Transaction level configuration is not allowed with CNP transaction");
				return false;
			} 
			// isSaleAmountPresent is also set by a cashback field 4, so either amount field is
			// rejected with type 58.
			if(isSaleAmountPresent && "58".equals(this.getTransactionType())){
				logger.error("Sale amount field with ZERO auth Request");
				isSaleAmountPresent = false;
				return false;
			}

			// The only CNP case allowed: no target reference, a type other than 3 or 58, and a
			// no-table or pay-at-counter marker. It returns before the presence checks below.
			if(cnpIndicator && !targetRef && !"3".equals(this.getTransactionType()) && !"58".equals(this.getTransactionType()) && (notable||payAtCounter)) {
				logger.info("CNP transaction with no table/PayAtCounter");
				return true;
			} else if(cnpIndicator){
				logger.info("CNP transaction with table no or without no table ");
				return false;	
			}
			// With a target reference the request must be a plain table transaction; a polling,
			// no-table or pay-at-counter marker alongside it is rejected.
			if (txnType && txnEnd && txnRef && targetRef)
			{
				if(polling ==false && notable ==false && payAtCounter ==false){
					status= true;
				}
				else{
					logger.info("Poll Request / Notable / PayAtCounter transaction with table no");
					status = false;
				}	
			} else if(txnType && txnEnd && txnRef && !targetRef && (polling ==true || notable ==true || payAtCounter ==true)){
				logger.info("Poll Request / Notable / PayAtCounter transaction ");
				status= true;
			}
		
		}
		else
		{
			logger.trace("End of checkValidation");
			status = false;
		}
		
		return status;
		
	}
	
        /**
         * Splits the request into fields and validates each by id. The accepted ones are rebuilt
         * as "id=value" lines in input order, while the presence flags are set along the way. The
         * id is written back from its parsed int, so "007=AB" comes out as "7=AB". With
         * ignoreCashbackAmountValidation true, a bad cashback amount is kept instead of failing
         * the parse.
         */
        private String iterateInputFile(String request, boolean ignoreCashbackAmountValidation) {
                logger.trace("Start of iterateInputFile");
		String reqLine = null;

		StringBuffer validInputString = new StringBuffer();

		// Split on line breaks that start a new "id=" field, except inside {} or [] blocks
		String[] arrRequest = request.split("\\h*\\n+\\h*(?=\\d{1,3}=(?![^{}]*})(?![^\\]\\[]*]))");

		// The lookaheads test the text after "=": reaching "}" (or "]") before any other brace
		// means the line lies inside a block. Example: in "98={\n1=a\n}" the break before "1=a" is
		// not a split point.
		for(String reqLineVal :arrRequest){
			reqLine=reqLineVal; 
			// A failure on the previous field ends the parse here.
			if(this.validationFailed)
				return "";
			
			String newLine = "";
			
			newLine = reqLine;
	
			String [] arrkeyValue = newLine.split("=",2);

			try {

				// Lines of one character and lines without '=' are skipped.
				if(newLine.trim().length() == 1)
					continue;
				if(arrkeyValue.length != 2)
					continue; 

				int id = 0;
				String value = null;

				try {
					// A non-numeric id throws here, and the catch below skips the line.
					id = Integer.parseInt(arrkeyValue[0].trim());
					value = arrkeyValue[1].trim();

					// Only the invoice keeps its inner line breaks; every other value loses CR, LF
					// and the literal texts "/r" and "/n".
					if(id != IN_INVOICE){
						value = value.replaceAll("/r","").replaceAll("/n","").replaceAll("\r","").replaceAll("\n","");
					}
					// An empty GCD or fixed-gratuity value fails the request, while other blank
					// fields are only dropped by the check below.
					if(id == GCD_FLAG || id == FIXED_GRATUITY_AMOUNT_FLAG ){
						if(value == null || value.isEmpty()){
							this.validationFailed = true;
						}
					}
					
				} 
				catch (Exception e) {
					continue;
				}

				// Needs an '=' in the raw line and a non-blank value; blank-valued fields are left
				// out of the output.
				if(!(reqLine.indexOf("=") + 1 == 0) && value != null && !value.trim().equals("")){
					switch(id){

						case IN_TXN_REF:
							{
								checkAlphaNumericSpecialCharcter(value);
								if(!this.validationFailed){
									validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
								}
								// Presence is recorded even when the value fails; the failure
								// itself stops the parse at the next field.
								this.txnRef =true;
							}
							break;
							
				case FILTER_TABLENUMBER:
						// Accepts a bracketed list such as [T1,T22]; see checkFilterContent.
						checkFilterContent(value);
						logger.info("In Filter Table Request ");
						if(!this.validationFailed){
	                        validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
						}
					break;
						
						case IN_CNP :
							{
								checkInteger(value);
								if(!this.validationFailed){
									validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
								}
								this.cnpIndicator = true;
							}
							break;
					
						case IN_KEYED :
							{
								checkInteger(value);
								// Any digit string is accepted except exactly "1".
								if(value.equals("1")){
									logger.error("Keyed Request are not allowed");
									this.validationFailed =true;
								}
								if(!this.validationFailed){
									validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
								}
							}
							break;
							
				case UPDATE_SALE_REQ :
						checkUpdateSaleValue(value);
						if(!this.validationFailed){
							validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
							updateSaleFlag = true;
						}
					break;
					
				case GCD_FLAG :
						checkGCDFlag(value);
						if(!this.validationFailed){
							validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
							// A value may carry both letters, e.g. GC sets both flags.
							if(value.contains("G")){
								gcdGratuityFlag =true;
							}
							if(value.contains("C")){
								gcdCashBackFlag =true;
							}
							gcdFlag = true;
						}
					break;
					
				case FIXED_GRATUITY_AMOUNT_FLAG :
						checkFixedGratuityAmount(value);
						if(!this.validationFailed){
							validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
							fixedGratuityAmountFlag = true;
						}
					break;
								
						// These fields are dropped from the request
						case IN_REMOVE_FLAG:
						case IN_ADDRESS:
						case IN_EPOS_RECEIPT_DATA:
                            			break;

                            			case IN_CARD_EXP_DATE: {
								checkInteger(value);
								if(!this.validationFailed){
									validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
								}
							}
							break;

                            			case IN_PGTR:
							{
								checkAlphaNumericString(value);
								if(!this.validationFailed){
									validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
								}
							}
							break;

						case IN_WALLET_REF_NO: {
                        checkAlphaNumericString(value);
                        if(!this.validationFailed){
                            validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
                        }
                    }
                    break;
						
						case TRANSACTION_PURPOSE_KEY :
							checkTransactionPurpose(value);
							if(!this.validationFailed){
								validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
							}
						break;

						// Passed through without validation
						case 106:
							validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
						break;

						case IN_END :
							{
								checkInteger(value);
								if(!this.validationFailed){
									validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
								}
								this.txnEnd = true;
								
							}
							break;
							
						case IN_TXN_CB_AMOUNT:
						case IN_TXN_AMOUNT:
							{
								checkAmount(value);
								isSaleAmountPresent = true;
								if(!this.validationFailed){
									validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
								} else if(ignoreCashbackAmountValidation && id==IN_TXN_CB_AMOUNT) {
                                                                    validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
                                                                    this.cashBackAmountInvalid = true;
                                                                    this.validationFailed = false;
                                                                }
							}
							break;

						case IN_TARGET_REF:
							{
								checkAlphaNumericString(value);
												// A target reference longer than 12 characters is
												// dropped without failing the request, and targetRef
												// stays false.
												if(!this.validationFailed && value.length() <= 12){
													validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
													this.targetRef =true;
								}
							}
							break;

						case IN_TXN_TYPE:
							{
								checkInteger(value);
								if(!this.validationFailed){
									validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
									// Stored trimmed, because the isTxnTypeSupported methods parse
									// this string as an int.
									setTransactionType(value.trim());
								}
								this.txnType = true;
							}
							break;
						case IN_INVOICE :
							{
								// Invoice content must be enclosed in {} and must not contain <>;&!
								checkInvoiceContent(value);
								// A bad invoice only drops this field; it does not set
								// validationFailed.
								if(!this.invoiceValidationFailed && value.contains("{") && value.contains("}")){
									validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
								}
							}
							break;
						
						// Field 101 marks a no-table request and field 107 a pay-at-counter one;
						// both use the INST format.
						case INSTANCE_ID:
							checkInstanceIdFormat(value);
							if(!this.validationFailed){
								validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
								this.notable = true;
							} 
							break;		
						case PAY_AT_COUNTER:
							checkInstanceIdFormat(value);
							if(!this.validationFailed){
								validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
								this.payAtCounter =true;
							}
							break;
						default:

							// Any id without its own case must be purely alphanumeric.
							checkAlphaNumericString(value);

							if(!this.validationFailed){
								validInputString.append(String.valueOf(id)).append("=").append(value).append(RECORD_SEPARATOR);
												}
					}
				}
			} catch(Exception ex) {
				// Any unexpected exception in a validator fails the whole request.
				this.validationFailed = true;
			}
		}
		
		if(this.validationFailed && !this.invoiceValidationFailed)
			return "";
		logger.trace("End of iterateInputFile");
		return validInputString.toString();
	}
	
	/**
	 * Only "N" passes.
	 */
	private void checkTransactionPurpose(String value) {

		if(value != null && !"".equals(value) && !value.equals(VALID_TRANSACTION_PURPOSE)){
			this.validationFailed = true;
		} else {
			this.validationFailed = false;
		}
		
	}

	/**
	 * Accepts INST followed by 1 to 999 with no leading zero: INST12 passes, INST012 and INST0
	 * fail, and a value without the INST prefix fails.
	 */
	private void checkInstanceIdFormat(String value) {  
		logger.trace("Start of checkInstanceIdFormat");
		
		if(value.startsWith("INST")){
			value = value.replace("INST", ""); //remove the string
			validationFailed = Pattern.matches("[1-9]([0-9]{0,2})", value) == false; //ie 1 to 999
		} else {
			this.validationFailed = true;
		}
		logger.trace("End of checkInstanceIdFormat");
	}
	
	
	/**
	 * Passes only the trimmed value U.
	 */
	private void checkUpdateSaleValue(String value) {
		logger.trace("Start of checkUpdateSaleValue");
		
		if(value.trim().equals("U")){
			this.validationFailed = false;
		} else {
			this.validationFailed = true;
		}
		logger.trace("End of checkInstanceIdFormat");
	}
	
	// GCD flag: one of G, D, C, N or up to three distinct letters of G, D, C
	private void checkGCDFlag(String value) {
		if(value != null && !value.trim().isEmpty()){
			// Example: "N" passes alone, "GN" fails because N is allowed only on its own, and "GG"
			// fails the uniqueness test.
			if(value.trim().length() == 1){
				if(!value.trim().matches("^[GDCN]{1}$")){
					this.validationFailed = true;
				}
			}else if(value.trim().length() <= 3){
				if(!value.matches("^[GDC]{1,3}$") || !hasUniqueLetters(value)){
					this.validationFailed = true;
				}
			}else {
				this.validationFailed = true;
			}	
		}else{
			this.validationFailed 	= true;
		}
	}

	/**
	 * Marks each character code in a 256-entry table and returns false on the first repeat; it is
	 * reached only after the [GDC] match, so every index is in range.
	 */
	private boolean hasUniqueLetters(String gcdValue) {
		int maxChar = 256;
		if(gcdValue.length() > maxChar){
			return false;
		}
		boolean[] chars = new boolean[maxChar];
		for(int i = 0; i < gcdValue.length(); i++){
			int index = (int)gcdValue.charAt(i);
			if(chars[index]){
				return false;
			}
			chars[index] = true;
		}
		return true;
	}
	
	/**
	 * The amount must parse, be above zero, contain only digits, '.' and ',', and round to at most
	 * 999999 minor units. Example: "12.5" gives 1250 and passes, "10000" gives 1000000 and fails.
	 * A comma passes the pattern but makes parseDouble throw, leaving the amount at 0, which also
	 * fails.
	 */
	private void checkFixedGratuityAmount(String value) {
		logger.trace("Start of checkFixedGratuityAmount");
		double gratuityAmnt = 0;
		try {
			if(value != null && !value.isEmpty()){
				gratuityAmnt = Double.parseDouble(value.trim());
			}	
		} catch (NumberFormatException e) {
			logger.error("Error in parsing amount for fixed gratuity");
			this.validationFailed = true;
		}
		if(gratuityAmnt > 0){
			Pattern pattern = Pattern.compile(".*[^0-9.,].*");
			long result =Math.round(gratuityAmnt*100);
			if (pattern.matcher(value).matches() || result > 999999) {
				this.validationFailed = true;
			}
		} else {
			logger.error("Invalid amount for fixed gratuity");
			this.validationFailed = true;
		}
		logger.trace("End of checkFixedGratuityAmount");
	}
	
	/**
	 * Consumes tokens into sbRawData until one contains "}", adding a separator after each earlier
	 * token but not after that one. Nothing is read if the buffer already holds "}". Returns the
	 * whole buffer, which the caller's builder also keeps.
	 */
	private String extractRequestBody(StringTokenizer inputTokenizer, StringBuilder sbRawData) {
		logger.trace("Start of extractRequestBody");
		if (!sbRawData.toString().contains("}")) {
			while (inputTokenizer.hasMoreElements()) {				
				String tempVal = inputTokenizer.nextToken();

				if (tempVal.indexOf("}") >= 0) {
					sbRawData.append(tempVal);
					break;
				}
                sbRawData.append(tempVal  + RECORD_SEPARATOR);
				
			}
		}
		logger.trace("end of extractRequestBody");
		return sbRawData.toString();
	}

	/**
	 * Fails on any character outside A-Z, a-z and 0-9.
	 */
	private void checkAlphaNumericString(String value) {
		logger.trace("Start of checkAlphaNumericString");
		Pattern pattern = Pattern.compile(".*[^0-9A-Za-z].*");
		
		if (pattern.matcher(value).matches()) {
			this.validationFailed = true;
		}
		logger.trace("End of checkAlphaNumericString");
	}
	
	/**
	 * Digits only; signs, spaces and decimal points fail.
	 */
	private void checkInteger(String value) {
		logger.trace("Start of checkInteger");
		Pattern pattern = Pattern.compile(".*[^0-9].*");
		if (pattern.matcher(value).matches()) {
			this.validationFailed = true;
		}
		logger.trace("End of checkInteger");
	}
	

	/**
	 * Only digits, '.' and ',' are allowed, and the value times 100, rounded, must stay below
	 * 2147483647. Example: "21474836.46" gives 2147483646 and passes, "21474836.47" fails. A comma
	 * makes parseDouble throw.
	 */
	private void checkAmount(String value) {
		logger.trace("Start of checkAmount");
		
		try {
			Pattern pattern = Pattern.compile(".*[^0-9.,].*");
			long result =Math.round(Double.parseDouble(value.trim())*100);
			if (pattern.matcher(value).matches() || result >= 2147483647 ) {
				this.validationFailed = true;
			}
		} catch (NumberFormatException e) {
			logger.error("Error in parsing amount");
			this.validationFailed = true;
		}
		logger.trace("End of checkAmount");
	}
	/**
	 * Letters, digits, '_' and '-' are allowed, but not two hyphens in a row: "AB-1_2" passes,
	 * "AB--1" fails.
	 */
	private void checkAlphaNumericSpecialCharcter(String value) {
		logger.trace("Start of checkAlphaNumericSpecialCharcter");
		Pattern pattern = Pattern.compile(".*[^0-9A-Za-z_-].*");
		
		if (pattern.matcher(value).matches() || value.contains("--")) {
			this.validationFailed = true;
		}
		logger.trace("End of checkAlphaNumericSpecialCharcter");
		
	}

	/**
	 * Only returns a result and sets no flag; it is true when the value is purely alphanumeric.
	 */
	public static boolean validateTableNumber(String value) {
		logger.trace("Start of validateTableNumber");
		boolean isValidTableNo=true;
		Pattern pattern = Pattern.compile(".*[^0-9A-Za-z].*");
		
		if (pattern.matcher(value).matches() || value.contains("--")) {
			isValidTableNo=false;
		}
		logger.trace("End of validateTableNumber");
		return isValidTableNo;
		
	}
	
	/**
	 * Rejects any of < > ; & !, then requires the trimmed value to start with "{", contain "}" and
	 * hold non-blank text between the first character and the last "}". Example: "{a}" passes, "{
	 * }" and "a{b}" fail. The flag is reset first, so only the latest invoice field counts.
	 */
	private void checkInvoiceContent(String value){
		logger.trace("Start of checkInvoiceContent");
		this.invoiceValidationFailed  = false;
		
		Pattern pattern = Pattern.compile("^[^<>;&!]*$");
		
		if (!pattern.matcher(value).matches()) {
			this.invoiceValidationFailed = true;
		}
		
		if(!this.invoiceValidationFailed){
			if(value.contains("{") && value.contains("}") && value.trim().indexOf("{") == 0){
				this.invoiceValidationFailed = (value.trim().substring(1, value.trim().lastIndexOf("}")).trim().length() > 0 ? false : true);
			}else{
				this.invoiceValidationFailed = true;
			}
		}
		
		logger.trace("End of checkInvoiceContent");
	} 
	
	/**
	 * The value must be a bracketed, comma-separated list of alphanumeric names, each at most 12
	 * characters. Example: "[T1,T22]" passes, "[T1,]" fails the pattern and "[ABCDEFGHIJKLM]"
	 * fails the length test.
	 */
	private void checkFilterContent(String value){
    	logger.trace("Start of checkFilterContent");
    	logger.error("inside checkFilterContent");
    	String regex="^\\[[A-Za-z0-9]+(,[a-zA-Z0-9]+)*\\]";
		Pattern pattern= Pattern.compile(regex);
		String newValue="";
		if(!pattern.matcher(value).matches()){
			this.validationFailed = true;
	    } else {
	      newValue = value.substring(1, value.length()-1);
	    
	      if(value.contains(",")){
	      
	    	List<String> closedTableList = Arrays.asList(newValue.split(","));
	      
	      for(String closeTable: closedTableList){
	    	  if(closeTable.length()>12){
	    	   this.validationFailed=true;  
	    	  }
	      }
	    }  else {
	    	if(newValue.length()>12){
	    		   this.validationFailed=true;  
	    		  }
	    }
     }
	  logger.trace("End of checkFilterContent");
	}

	/**
	 * Type codes allowed for a request with a target reference or polling, matched by number
	 * against field 2.
	 */
	enum TransactionTypeForTable {
		
		ISO_GOODSnSERVICES(0),
		ISO_PREAUTH(1),
		ISO_REFUND(20),
		ISO_COMPLETION(2),
		ISO_CANCEL(3),
		CLOSE_EVT(99),
		POLL_REQUEST(40),
		DELETE_FROM_QUEUE(41),
		POLL_REQUEST_CLOSE_TABLE_CACHE(42),
		CLOSE_TXN_REQUEST(43);
		
		private int tableValue;
		
		private TransactionTypeForTable(int tableValue){
			this.tableValue = tableValue;
		}
		
	}
	/**
	 * Integer.parseInt throws NumberFormatException when the type is null or not numeric. On a
	 * match it also sets polling: true only for
	 * EVTInterfaceConstants.POLL_REQUEST_CLOSE_TABLE_CACHE_WAITERID and false for every other
	 * listed type. An unlisted type leaves polling unchanged.
	 */
	private boolean isTxnTypeSupportedForTable(String transactionType) {
		int txntype=Integer.parseInt(transactionType);
		for (TransactionTypeForTable value : TransactionTypeForTable.values()) {
			if(value.tableValue == txntype){
				if(txntype == EVTInterfaceConstants.POLL_REQUEST_CLOSE_TABLE_CACHE_WAITERID){
					polling = true;
				}
				else
					polling = false;
				
				return true;
			}	
			
		}	    
		return false;
		
	}

	
		
	/**
	 * Type codes allowed when field 101 is present.
	 */
	enum TransactionTypeForNoTable {
		
		ISO_GOODSnSERVICES(0),
		ISO_REFUND(20),
		ISO_CANCEL(3),
		CLOSE_EVT(99),
		POLL_REQUEST(40),
		DELETE_FROM_QUEUE(41),
		CASHBACK_AMOUNT(64),
		ISO_CHARGE_WALLET(12),
		ISO_CHARGE_REFUND_WALLET(13),
		CLOSE_TXN_REQUEST(43),
		ISO_ZERO_AUTH(58),
		AUTHORIZE_SIGNATURE(66);
		
		private int noTableValue;
		
		private TransactionTypeForNoTable(int noTableValue){
			this.noTableValue = noTableValue;
		}
	}
	
	/**
	 * Linear search over the enum by code, with the same parseInt behaviour as the table check.
	 */
	private boolean isTxnTypeSupportedForNotable(String transactionType) {
		int txntype=Integer.parseInt(transactionType);
		for (TransactionTypeForNoTable value : TransactionTypeForNoTable.values()) {
			if(value.noTableValue == txntype){
				return true;
			}	
			
		}	    
		return false;
		
	}
	
	/**
	 * Type codes allowed when field 107 is present; of the three lists, only this one includes 26,
	 * 36 and 37.
	 */
	enum TransactionTypeForPayAtCounter {
		
		ISO_GOODSnSERVICES(0),
		ISO_REFUND(20),
		ISO_CANCEL(3),
		ISO_CHARGE_WALLET(12),
		ISO_CHARGE_REFUND_WALLET(13),
		ISO_ZERO_AUTH(58),
		CASHBACK_AMOUNT(64),
		X_REPORT(36),
		Z_REPORT(37),
		AUTHORIZE_SIGNATURE(66),
		PINPAD_SERIAL_NO(26);
		
		
		private int payAtCounterValue;
		
		private TransactionTypeForPayAtCounter(int payAtCounterValue){
			this.payAtCounterValue = payAtCounterValue;
		}
		
	}

	private boolean isTxnTypeSupportedForPayAtCounter(String transactionType) {
		int txntype=Integer.parseInt(transactionType);
		for (TransactionTypeForPayAtCounter value : TransactionTypeForPayAtCounter.values()) {
			if(value.payAtCounterValue == txntype){
				return true;
			}	
			
		}	    
		return false;
		
	}

}
