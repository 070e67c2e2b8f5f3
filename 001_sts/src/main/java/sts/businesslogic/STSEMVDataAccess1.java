package sts.businesslogic;

import java.util.Hashtable;

import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSEMVConstants;
import sts.common.STSPacking;

/**
 *  Default implementation of a STSEMVDataAccess :
 *  The constructor expects Hashtables which need to provide String tag
 *  (according to ISO 8825-1) as key and a STSBerTlv object as entry.
 *
 *  @see STSEMVDataAccess          Interface which needs implementation
 */
public class STSEMVDataAccess1 implements STSEMVDataAccess, STSEMVConstants
  {
    // === Inner constants =====================================================
    private static final String version = "STS EMV Data Access #1 1.30 23/03/2005";

    // === Global data =========================================================
    protected Hashtable iccData;
    protected Hashtable issuerData;
    protected Hashtable terminalData;

    // === Constructor =========================================================
    /**
     *  The constructor creates a STSEMVDataAccess class able to
     *  supply data from available repositories.
     *  @param iccData      contains all EMV data objects, which will be read
     *                      and/or updated on the card.
     *  @param issuerData   contains all EMV data objects, which will be read
     *                      and/or updated by the issuer system
     *  @param terminalData contains all EMV data objects, which will be read
     *                      and/or updated from the card acceptor application system
     */
    public STSEMVDataAccess1(Hashtable iccData, Hashtable issuerData, Hashtable terminalData)
      {
        // The references are stored, not copied, so changes made through setters are visible to
        // whoever holds the tables.
        this.iccData = iccData;
        this.issuerData = issuerData;
        this.terminalData = terminalData;
      }//STSEMVDataAccess1

    /**
     *  The constructor creates a STSEMVDataAccess class without any
     *  data repositories; they have to be set later on.
     */
    public STSEMVDataAccess1()
      {
        // Every getter copes with null tables and returns defaults, but setters that write into a
        // table throw until it is set.
        this.iccData = null;
        this.issuerData = null;
        this.terminalData = null;
      }//STSEMVDataAccess1

    // === Getters =============================================================
// ----- Superclass public implementations -------------------------------------
    /**
     *  Gets the reference of the ICC data.
     *  @return A Hashtable object encapsulating all ICC EMV data needed
     *          to perform requested EMV transaction.
     */
    public Hashtable getIccData()
      {
        return this.iccData;
      }//getIccData

    /**
     *  Gets the reference of the issuer data.
     *  @return A Hashtable object encapsulating all issuer response EMV data
     */
    public Hashtable getIssuerData()
      {
        return this.issuerData;
      }//getIssuerData

    /**
     *  Gets the reference of the terminal data.
     *  @return A Hashtable object encapsulating all terminal generated and/or
     *          managed data needed to perform the EMV transaction.
     */
    public Hashtable getTerminalData()
      {
        return this.terminalData;
      }//getTerminalData

    /**
     *  Gets the version of the STS implementation.
     *
     *  @return Version in character format
     */
    public String getVersion()
      {
        return version;
      }//getVersion

    /**
     *  Sets the reference of the ICC data.
     */
    public void setIccData(Hashtable iccData)
      {
        this.iccData = iccData;
      }//setIccData

    /**
     *  Sets the reference of the issuer data.
     */
    public void setIssuerData(Hashtable issuerData)
      {
        this.issuerData = issuerData;
      }//setIssuerData

    /**
     *  Sets the reference of the terminal data.
     */
    public void setTerminalData(Hashtable terminalData)
      {
        this.terminalData = terminalData;
      }//setTerminalData

// ----- Public interface implementations --------------------------------------
    /**
     *  Application Cryptogram.
     *
     *  @see STSEMVConstants.TAG_AC
     */
    public byte[] getAC()
      {
        // A missing table or tag gives a zero-filled array of the expected length, so callers can
        // index it without a null check. A stored value is returned as it is, without a length
        // check.
        if (this.iccData != null && this.iccData.containsKey("9F26"))
            return ((STSBerTlv)(this.iccData.get("9F26"))).getValue(); // A 8-byte-cryptogram
        else
            return new byte[8]; // Hand over always 8 bytes
      }//getAC

    /**
     *  Application Currency Code (Numeric, format N 3).
     *  Indicates the currency code of the card.
     *
     *  @see STSEMVConstants.TAG_APPL_CURRENCY_CODE
     *  @exception STSBusinessLogicException  Is thrown if error occurs in numeric conversion routine
     */
    public int getApplCurrencyCode() throws STSBusinessLogicException
      {
        try
          {
            if (this.iccData != null && this.iccData.containsKey("9F42"))
              return (int) ((STSBerTlv)(this.iccData.get("9F42"))).getValueAsLong();
            else
              return 0;
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getApplCurrencyCode(): ".concat(String.valueOf(ex.toString())));}
      }//getApplCurrencyCode

    /**
     *  Application Currency Exponent (Numeric, format n 1).
     *  Indicates the implied position of the decimal point from the right of theAmount,
     *  Authorized for the Application Currency Code.
     *
     *  @see STSEMVConstants.TAG_APPL_CURRENCY_EXPONENT
     */
    public int getApplCurrencyExponent() throws STSBusinessLogicException
      {
        try
          {
            if (this.iccData != null && this.iccData.containsKey("9F44"))
              return (int) ((STSBerTlv)(this.iccData.get("9F44"))).getValueAsLong();
            else
              return 0;
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getApplCurrencyExponent(): ".concat(String.valueOf(ex.toString())));}
      }//getApplCurrencyExponent

    /**
     *  Application Discretionary Data (Binary, var. 5-32 bytes, format b).
     *
     *  @see STSEMVConstants.TAG_APPL_DISCRETIONARY_DATA
     */
    public byte[] getApplDiscretionaryData()
      {
        if (this.iccData != null && this.iccData.containsKey("9F05"))
          return ((STSBerTlv)(this.iccData.get("9F05"))).getValue();
        else
          return new byte[0]; // Might be optional!
      }//getApplDiscretionaryData

    /**
     *  Application Effective Date (Numeric, format n 6, YYMMDD).
     *
     *  @see STSEMVConstants.TAG_APPL_EFFECTIVE_DATE
     *  @exception STSBusinessLogicException  Is thrown if error occurs in numeric conversion routine
     */
    public int getApplEffectiveDate() throws STSBusinessLogicException
      {
        try
          {
            if (this.iccData != null && this.iccData.containsKey("5F25"))
              return (int) ((STSBerTlv)(this.iccData.get("5F25"))).getValueAsLong();
            else
              return 0;
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getApplEffectiveDate(): ".concat(String.valueOf(ex.toString())));}
      }//getApplEffectiveDate

    /**
     *  Application Expiration Date (Numeric, format n 6, YYMMDD).
     *
     *  @see STSEMVConstants.TAG_APPL_EXPIRATION_DATE
     *  @exception STSBusinessLogicException  Is thrown if error occurs in numeric conversion routine
     */
    public int getApplExpirationDate() throws STSBusinessLogicException
      {
        try
          {
            if (this.iccData != null && this.iccData.containsKey("5F24"))
              return (int) ((STSBerTlv)(this.iccData.get("5F24"))).getValueAsLong();
            else
              return 0;
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getApplExpirationDate(): ".concat(String.valueOf(ex.toString())));}
      }//getApplExpirationDate

    /**
     *  Application Interchange Profile (Binary, 2 bytes, format b).
     *  Indicates the capabilities of the card to support specific functions in the application.
     *
     *  @see STSEMVConstants.TAG_APPL_INTERCHANGE_PROFILE
     */
    public byte[] getApplInterchangeProfile()
      {
        if (this.iccData != null && this.iccData.containsKey("82"))
          return ((STSBerTlv)(this.iccData.get("82"))).getValue(); // A 2-byte-profile
        else
          return new byte[2]; // Hand over always 2 bytes
      }//getApplInterchangeProfile

    /**
     *  Application Label (Character, format an..16-byte, 1-16 chars).
     *  Mnemonic associated with the AID according to ISO/IEC 7816-5.
     *
     *  @see STSEMVConstants.TAG_APPL_LABEL
     */
    public String getApplLabel()
      {
        if (this.iccData != null && this.iccData.containsKey("50"))
          return new String(((STSBerTlv)(this.iccData.get("50"))).getValue());
        else
          return ""; // Always hand back something
      }//getApplLabel

    /**
     *  Application Preferred Name (Character, format ans 1-16).
     *  Preferred mnemonic associated with the AID according to ISO/IEC 7816-5
     *
     *  @see STSEMVConstants.TAG_APPL_PREFERRED_NAME
     */
    public String getApplPreferredName()
      {
        if (this.iccData != null && this.iccData.containsKey("9F12"))
          return new String(((STSBerTlv)(this.iccData.get("9F12"))).getValue());
        else
          return ""; // Always hand back something
      }//getApplPreferredName

    /**
     *  Application Primary Account Number (Numeric, format cn.., var. up to 10 bytes).
     *  Valid cardholder account number.
     *
     *  @see STSEMVConstants.TAG_APPL_PAN
     *  @exception STSBusinessLogicException Is thrown if the PAN could not be unpacked
     */
    public String getApplPAN() throws STSBusinessLogicException
      {
        try
          {
            if (this.iccData != null && this.iccData.containsKey("5A"))
              {
                byte[] bPAN = ((STSBerTlv)(this.iccData.get("5A"))).getValue();
                // Each packed byte gives two digit characters, so the string is twice the byte
                // length and may end in 'F' padding nibbles.
                String sPAN = STSPacking.fromPackedByte(bPAN, 0, bPAN.length);
                // Cut off the 'F' padding behind the PAN
                int endPAN = sPAN.indexOf('F', 10);
                if (endPAN == -1)
                  return  sPAN;
                else
                  return sPAN.substring(0, endPAN);
              }
            else
              return ""; // Always hand back something
          }
        catch (Exception ex)
          {throw new STSBusinessLogicException("getApplPAN(): ".concat(String.valueOf(ex.toString())));}
      }//getApplPAN

    /**
     *  Application Primary Account Number (PAN) Sequence Number (Numeric,
     *  format N 2).
     *  Identifies and differentiates cards with the same PAN.
     *
     *  @see STSEMVConstants.TAG_APPL_PAN_SEQUENCE_NUMBER
     *  @exception STSBusinessLogicException  Is thrown if error occurs in numeric conversion routine
     */
    public int getApplPANSeqNo() throws STSBusinessLogicException
      {
        try
          {
            if (this.iccData != null && this.iccData.containsKey("5F34"))
              return (int) ((STSBerTlv)(this.iccData.get("5F34"))).getValueAsLong();
            else
              return -1;
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getApplPANSeqNo(): ".concat(String.valueOf(ex.toString())));}
      }//getApplPANSeqNo

    /**
     *  Application Reference Currency
     *
     *  @see STSEMVConstants.TAG_APPL_REF_CURRENCY
     */
    public byte[] getApplRefCurrency()
      {
        if (this.iccData != null && this.iccData.containsKey("9F3B"))
          return ((STSBerTlv)(this.iccData.get("9F3B"))).getValue();
        else
          return new byte[0];
      }//getApplRefCurrency

    /**
     *  Application Reference Currency Exponent
     *
     *  @see STSEMVConstants.TAG_APPL_REF_CURRENCY_EXPONENT
     */
    public byte[] getApplRefCurrencyExponent()
      {
        if (this.iccData != null && this.iccData.containsKey("9F43"))
          return ((STSBerTlv)(this.iccData.get("9F43"))).getValue();
        else
          return new byte[0];
      }//getApplRefCurrencyExponent

    /**
     *  Application Transaction Counter
     *
     *  @see STSEMVConstants.TAG_APPL_TRANSACTION_COUNTER
     */
    public byte[] getApplTransactionCounter()
      {
        if (this.iccData != null && this.iccData.containsKey("9F36"))
          return ((STSBerTlv)(this.iccData.get("9F36"))).getValue();
        else
          return new byte[2]; // Hand over always 2 bytes
      }//getApplTransactionCounter

    /**
     *  Application Usage Control (Binary, format b).
     *  Indicates issuer's specified restrictions on the geographic usage and services allowed
     *  for the application.
     *
     *  @see STSEMVConstants.TAG_APPL_USAGE_CONTROL
     */
    public byte[] getApplUsageControl()
      {
        if (this.iccData != null && this.iccData.containsKey("9F07"))
          return ((STSBerTlv)(this.iccData.get("9F07"))).getValue(); // A 2-byte-control mask
        else
          return new byte[2]; // Hand over always 2 bytes
      }//getApplUsageControl

    /**
     *  Application Version Number 1: ICC.
     *  Version number assigned by the payment system for the application.
     *
     *  @see STSEMVConstants.TAG_APPL_VERSION_NUMBER_CARD
     */
    public byte[] getApplVersionNoCard()
      {
        if (this.iccData != null && this.iccData.containsKey("9F08"))
          return ((STSBerTlv)(this.iccData.get("9F08"))).getValue(); // A 2-byte-version
        else
          return new byte[2]; // Hand over always 2 bytes
      }//getApplVersionNoCard

    /**
     *  Cardholder Name (Character, format ans 2..26).
     *  Indicates cardholder name according to ISO 7813.
     *
     *  @see STSEMVConstants.TAG_CARDHOLDER_NAME
     */
    public String getCardholderName()
      {
        if (this.iccData != null && this.iccData.containsKey("5F20"))
          return new String(((STSBerTlv)(this.iccData.get("5F20"))).getValue());
        else
          return ""; // Always hand back something
      }//getCardholderName

    /**
     *  Cardholder Name Extended (Character, format ans 27..39).
     *  Provides an extension to the Cardholder Name (5F20) in order to indicate the full name
     *  according to ISO 7813
     *
     *  @see STSEMVConstants.TAG_CARDHOLDER_NAME_EXTENDED
     */
    public String getCardholderNameExtended()
      {
        if (this.iccData != null && this.iccData.containsKey("9F0B"))
          return new String(((STSBerTlv)(this.iccData.get("9F0B"))).getValue());
        else
          return ""; // Always hand back something
      }//getCardholderNameExtended

    /**
     *  Cryptogram Information Data (Binary, format b, 1 byte).
     *  Indicates the type of cryptogram and the actions to be performed by the terminal.
     *
     *  @see STSEMVConstants.TAG_CI_DATA
     */
    public byte[] getCryptoInfoData()
      {
        // Goes through getData with the plain tag, which has the same effect as the direct
        // containsKey lookup used elsewhere for iccData.
        STSBerTlv entry = this.getData(this.iccData, "9F27", false);
        if (entry == null) 
          return new byte[1]; // Always a byte
        else
          return entry.getValue();
      }//getCryptoInfoData

    /**
     *  Cardholder Verification Method (CVM) Results (Binary, 3 bytes).
     *  Indicates the results of the last CVM performed
     *
     *  @see STSEMVConstants.TAG_CVM_RESULTS
     */
    public byte[] getCvmResults()
      {
        STSBerTlv entry = this.getData(this.terminalData, "9F34", false);
        if (entry == null) 
          return new byte[3];
        else
          return entry.getValue(); // A 3-byte-status
      }//getCvmResults

    /**
     *  Interface Device (IFD) Serial Number (Character, format an 8).
     *  Unique and permanent serial number assigned to the IFD by the manufacturer.
     *
     *  @see STSEMVConstants.TAG_IFD_SERIAL_NUMBER
     */
   public String getInterfaceDeviceID()
      {
        // true selects a lookup through the DF00 data set first. The transaction-specific tags use
        // false and read the plain tag only.
        STSBerTlv entry = this.getData(this.terminalData, "9F1E", true);
        if (entry == null) 
          return "";
        else
          return new String(entry.getValue());
      }//getInterfaceDeviceID

    /**
     *  Issuer Action Code: Default.
     *  Specifies the issuer's conditions that cause a transaction to be denied if the
     *  transaction might have been approved online, but the terminal is unable to process
     *  the transaction online.
     *
     *  @see STSEMVConstants.TAG_ISSUER_ACTION_CODE_DEFAULT
     */
    public byte[] getIssuerActionCodeDefault()
      {
        if (this.iccData != null && this.iccData.containsKey("9F0D"))
          return ((STSBerTlv)(this.iccData.get("9F0D"))).getValue();// Always a 5-byte-control mask
        else
          return new byte[5]; // Is a 5-byte-mask
      }//getIssuerActionCodeDefault

    /**
     *  Issuer Action Code: Denial.
     *  Specifies the issuer's conditions that cause the denial of a transaction without
     *  attempt to go online
     *
     *  @see STSEMVConstants.TAG_ISSUER_ACTION_CODE_DENIAL
     */
    public byte[] getIssuerActionCodeDenial()
      {
        if (this.iccData != null && this.iccData.containsKey("9F0E"))
          return ((STSBerTlv)(this.iccData.get("9F0E"))).getValue(); // Always a 5-byte-control mask
        else
          return new byte[5]; // Is a 5-byte-mask
      }//getIssuerActionCodeDenial

    /**
     *  Issuer Action Code: Online.
     *  Specifies the issuer's conditions that cause a transaction to be transmitted online
     *
     *  @see STSEMVConstants.TAG_ISSUER_ACTION_CODE_ONLINE
     */
    public byte[] getIssuerActionCodeOnline()
      {
        if (this.iccData != null && this.iccData.containsKey("9F0F"))
          return ((STSBerTlv)(this.iccData.get("9F0F"))).getValue(); // Always a 5-byte-control mask
        else
          return new byte[5]; // Is a 5-byte-mask
      }//getIssuerActionCodeOnline

    /**
     *  Issuer Application Data (Binary, var. up to 32 bytes, format b).
     *  Contains proprietary application data for transmission to the issuer in an online
     *  transaction
     *
     *  @see STSEMVConstants.TAG_APPL_ISSUER_APPLICATION_DATA
     */
    public byte[] getIssuerApplData()
      {
        if (this.iccData != null && this.iccData.containsKey("9F10"))
          return ((STSBerTlv)(this.iccData.get("9F10"))).getValue();
        else
          return new byte[0]; // Might be optional!
      }//getIssuerApplData

    /**
     *  Issuer Country Code (Numeric, format N 3).
     *  Indicates the country of the issuer according to ISO 3166
     *
     *  @see STSEMVConstants.TAG_ISSUER_COUNTRY_CODE
     *  @exception STSBusinessLogicException  Is thrown if error occurs in numeric conversion routine
     */
    public int getIssuerCountryCode() throws STSBusinessLogicException
      {
        try
          {
            if (this.iccData != null && this.iccData.containsKey("5F28"))
            return  (int) ((STSBerTlv)(this.iccData.get("5F28"))).getValueAsLong();
            else
            return 0;
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getIssuerCountryCode(): ".concat(String.valueOf(ex.toString())));}
      }//getIssuerCountryCode

    /**
     *  Language Preference (Character, format an 2).
     *  1-8 languages stored in order of preference, each represented by 2 alphabetical
     *  characters according to ISO 639
     *
     *  @see STSEMVConstants.TAG_LANGUAGE_PREFERENCE
     */
   public String getLanguagePreference()
      {
        // Lowercased so that language codes compare the same whatever case the card uses.
        if (this.iccData != null && this.iccData.containsKey("5F2D"))
          return (new String(((STSBerTlv)(this.iccData.get("5F2D"))).getValue())).toLowerCase();
        else
          return ""; // Always hand back something
      }//getLanguagePreference

    /**
     *  Last Application's Transaction Counter
     *
     *  @see STSEMVConstants.TAG_LAST_APPL_TRANSACTION_COUNTER
     */
    public byte[] getLastApplTransactionCounter()
      {
        if (this.iccData != null && this.iccData.containsKey("9F13"))
          return ((STSBerTlv)(this.iccData.get("9F13"))).getValue(); // A 2-byte-state byte[]
        else
          return new byte[2]; // Is a 2-byte-counter
      }//getLastApplTransactionCounter

    /**
     *  PIN Try Counter.
     *  Number of PIN tries remaining
     *
     *  @see STSEMVConstants.TAG_PIN_TRY_COUNTER
     *  @exception STSBusinessLogicException  Is thrown if error occurs in numeric conversion routine
     */
    public int getPINTryCounter() throws STSBusinessLogicException
      {
        try
          {
            if (this.iccData != null && this.iccData.containsKey("9F17"))
              return (int) ((STSBerTlv)(this.iccData.get("9F17"))).getValueAsLong();
            else
              return 0;
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getPINTryCounter(): ".concat(String.valueOf(ex.toString())));}
      }//getPINTryCounter

    /**
     *  Service Code
     *  Service code as defined in ISO/IEC 7813 and ISO/IEC 4909 for track 1 and 2 data.
     *
     *  @see STSEMVConstants.TAG_SERVICE_CODE
     *  @exception STSBusinessLogicException  Is thrown if error occurs in numeric conversion routine
     */
    public int getServiceCode() throws STSBusinessLogicException
      {
        try
          {
            if (this.iccData != null && this.iccData.containsKey("5F30"))
              return (int) ((STSBerTlv)(this.iccData.get("5F30"))).getValueAsLong();
            else
              return 0;
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getServiceCode(): ".concat(String.valueOf(ex.toString())));}
      }//getServiceCode

    /**
     *  Track 1 Discretionary Data (Binary, 73..76 bytes).
     *
     *  @see STSEMVConstants.TAG_TRACK1_DISCRETIONARY_DATA
     */
    public byte[] getTrack1DiscretionaryData()
      {
        if (this.iccData != null && this.iccData.containsKey("9F1F"))
          return ((STSBerTlv)(this.iccData.get("9F1F"))).getValue();
        else
          return new byte[0];
      }//getTrack1DiscretionaryData

    /**
     *  Track 2 Discretionary Data (Binary, 9..17 bytes).
     *
     *  @see STSEMVConstants.TAG_TRACK2_DISCRETIONARY_DATA
     */
    public byte[] getTrack2DiscretionaryData()
      {
        if (this.iccData != null && this.iccData.containsKey("9F20"))
          return ((STSBerTlv)(this.iccData.get("9F20"))).getValue();
        else
          return new byte[0];
      }//getTrack2DiscretionaryData

    /**
     *  Track 2 Equivalent Data (Binary, var, up to 19 bytes).
     *
     *  @see STSEMVConstants.TAG_TRACK2_EQUIVALENT_DATA
     */
    public byte[] getTrack2EquivalentData()
      {
        if (this.iccData != null && this.iccData.containsKey("57"))
          return ((STSBerTlv)(this.iccData.get("57"))).getValue();
        else
          return new byte[0];
      }//getTrack2EquivalentData


    /**
     *  Authorisation Code (Character, format ans 6).
     *  Provides a code (provided online by the issuer, or in response entered to the merchant
     *  in offline approvals) to represent his or her approval of a non-financial transaction.
     *
     *  @see STSEMVConstants.TAG_AUTH_CODE
     */
    public String getAuthCode()
      {
        if (this.issuerData != null && this.issuerData.containsKey("89"))
          return new String(((STSBerTlv)(this.issuerData.get("89"))).getValue());
        else
          return "";
      }//getAuthCode

    /**
     *  Authorisation Response Code (Character, format an 2)
     *  Provides a code to represent the response to an authorisation request.
     *  The value is taken from the issuer data first, then from the terminal data.
     *
     *  @see STSEMVConstants.TAG_AUTH_RESP_CODE
     */
    public String getAuthRespCode() throws STSBusinessLogicException
      {
        // Issuer data takes precedence, so an online response overrides any terminal-set code.
        if (this.issuerData != null && this.issuerData.containsKey("8A"))
          return new String(((STSBerTlv)(this.issuerData.get("8A"))).getValue());
        else
          if (this.terminalData != null && this.terminalData.containsKey("8A"))
            return new String(((STSBerTlv)(this.terminalData.get("8A"))).getValue());
          else
            return "  "; // Two spaces if no response code is available
      }//getAuthRespCode

    /**
     *  Issuer Authentication Data (formerly ARPC data)
     *  Authorisation Response Cryptogram or Signed Issuer Authentication Data
     *
     *  @see STSEMVConstants.TAG_ISSUER_AUTHENTICATION_DATA
     */
    public byte[] getIssuerAuthenticationData()
      {
        if (this.issuerData != null && this.issuerData.containsKey("91"))
          return ((STSBerTlv)(this.issuerData.get("91"))).getValue();
        else
         return new byte[0]; // Is a variable length mask
      }//getIssuerAuthenticationData

    /**
     *  Sets an authorization code of the transaction processed in an offline manner
     *
     *  @param authCode   Authorization code in character format, six chars are allowed.
     *                    The bytes are left justified, the rest is filled with spaces. No
     *                    sanity check for a proper content is done.
     *  @see STSEMVConstants.TAG_AUTH_CODE
     *  @exception STSBusinessLogicException  Is thrown if the parameter is invalid or the entry
     *                                        could not be created
     */
    public void setAuthCode(String authCode) throws STSBusinessLogicException
      {
        if (authCode == null || authCode.length() <= 0)
          throw new STSBusinessLogicException("setAuthCode(): null or missing parameter");
        // Only 1 to 6 characters are allowed. Shorter codes are padded with spaces to six bytes,
        // so "AB1" is stored as "AB1   ".
        if (authCode.length() > 6)
          throw new STSBusinessLogicException("setAuthCode(): length exceeded: ".concat(String.valueOf(authCode.length() )).concat(">6"));
        byte[] bArray = new byte[6];
        for (int ix=0; ix<bArray.length; ix++)
          bArray[ix] = (byte)' ';
        // The copy length is the character count, so a multibyte character under the default
        // charset would cut off the encoded bytes.
        System.arraycopy(authCode.getBytes(), 0, bArray, 0, authCode.length()); // Left justified
        STSBerTlv entry = null;
        try
          {
            entry = new STSBerTlv("89", bArray.length, bArray);
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("setAuthCode(): could not be created: ".concat(String.valueOf(ex.toString())));}
        if (entry == null)
          throw new STSBusinessLogicException("setAuthCode(): could not be created");
        entry.setFormat(2);
        if (this.issuerData == null)
          throw new STSBusinessLogicException("setAuthCode(): missing issuerData");
        // remove before put makes the replace explicit. Hashtable.put would replace the entry
        // anyway.
        this.issuerData.remove("89");
        this.issuerData.put("89", entry);
      }//setAuthCode

    /**
     *  Sets an response code of the transaction processed or denied in an offline or online manner
     *
     *  @param authRespCode   Response code in character format, two chars are allowed.
     *                        No sanity check for a proper content is done.
     *  @see STSEMVConstants.TAG_AUTH_RESP_CODE
     *  @exception STSBusinessLogicException  Is thrown if the parameter is invalid or the entry
     *                                        could not be created
     */
    public void setAuthRespCode(String authRespCode) throws STSBusinessLogicException
      {
        if (authRespCode == null)
          throw new STSBusinessLogicException("authRespCode(): null parameter");
        // The length must be exactly 2. The getter returns two spaces when the code is absent, so
        // the width stays the same.
        if (authRespCode.length() != 2)
          throw new STSBusinessLogicException("setAuthRespCode(): length incorrect: ".concat(String.valueOf(authRespCode.length())).concat("<>2"));
        STSBerTlv entry = null;
        try
          {
            entry = new STSBerTlv("8A",
                                  authRespCode.length(), authRespCode.getBytes());
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("setAuthRespCode(): could not be created: ".concat(String.valueOf(ex.toString())));}
        if (entry == null)
          throw new STSBusinessLogicException("setAuthRespCode(): could not be created");
        entry.setFormat(2);
        if (this.issuerData == null)
          throw new STSBusinessLogicException("setAuthRespCode(): missing issuerData");
        this.issuerData.remove("8A");
        this.issuerData.put("8A", entry);
      }//setAuthRespCode

    /**
     *  Sets the Issuer Authentication Data (formerly ARPC data)
     *  Authorisation Response Cryptogram or Signed Issuer Authentication Data
     *
     *  @param   issuerAuthenticationData   8..16 bytes of the Issuer Authentication data
     *  @see STSEMVConstants.TAG_ISSUER_AUTHENTICATION_DATA
     *  @exception STSBusinessLogicException  Is thrown if the parameter is invalid or the entry
     *                                        could not be created
     */
    public void setIssuerAuthenticationData(byte[] issuerAuthenticationData) throws STSBusinessLogicException
      {
        STSBerTlv entry = null;
        if (issuerAuthenticationData == null)
          throw new STSBusinessLogicException("setIssuerAuthenticationData(): null parameter");
        // Only 8 to 16 bytes are allowed. Anything outside that range is rejected before the entry
        // is built.
        if (issuerAuthenticationData.length < 8 || issuerAuthenticationData.length > 16)
          throw new STSBusinessLogicException("setIssuerAuthenticationData(): length incorrect: ".concat(String.valueOf(issuerAuthenticationData.length)).concat("<>8-16"));
        try
          {
            entry = new STSBerTlv("91",
                                  issuerAuthenticationData.length, 
                                  issuerAuthenticationData);
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("setIssuerAuthenticationData(): could not be created: ".concat(String.valueOf(ex.toString())));}
        if (entry == null)
          throw new STSBusinessLogicException("setIssuerAuthenticationData(): could not be created");
        entry.setFormat(4);
        if (this.issuerData == null)
          throw new STSBusinessLogicException("setIssuerAuthenticationData(): missing issuerData");
        this.issuerData.remove("91");
        this.issuerData.put("91", entry);
      }//setIssuerAuthenticationData

    /**
     *  Sets issuer script data to be transmitted towards the ICC before generation of
     *  the 2nd Generate Application Cryptogram command.
     *
     *  @see STSEMVConstants.TAG_ISSUER_SCRIPT
     *  @exception STSBusinessLogicException  Is thrown if the script could not be stored
     */
    public void setIssuerScriptPre(byte[] script) throws STSBusinessLogicException
      {
        // Pre and post scripts go into the same numbered sequence, because the timing is not
        // stored.
        this.setIssuerScript(script);
      }//setIssuerScriptPre

    /**
     *  Sets issuer script data to be transmitted towards the ICC after generation of
     *  the 2nd Generate Application Cryptogram command.
     *
     *  @see STSEMVConstants.TAG_ISSUER_SCRIPT
     *  @exception STSBusinessLogicException  Is thrown if the script could not be stored
     */
    public void setIssuerScriptPost(byte[] script) throws STSBusinessLogicException
      {
        this.setIssuerScript(script);
      }//setIssuerScriptPost

    /**
     *  Sets issuer script data to be transmitted towards the ICC.
     *  Depending where this script should be transmitted
     *  (before or after gen. app. crypto) is not known here.
     *  Each script is stored under the next free key "FF01" plus a counter.
     *
     *  @see STSEMVConstants.TAG_ISSUER_SCRIPT
     *  @exception STSBusinessLogicException  Is thrown if the script could not be stored
     */
    public void setIssuerScript(byte[] script) throws STSBusinessLogicException
      {
        String scriptKey = "";
        int scriptCount = 0;
        scriptKey = "FF01".concat(String.valueOf(scriptCount));
        if (this.issuerData == null)
          throw new STSBusinessLogicException("setIssuerScriptPost(): missing issuerData");
        // Key search: the first free key of the form "FF01"+n starting at n=0 is taken, for
        // example FF010, FF011 and so on. Scripts are never overwritten and their order is kept in
        // the keys. All of them carry the TLV tag FF01.
        while (this.issuerData.containsKey(scriptKey))
          {// Find the next slot
            scriptCount ++;
            scriptKey = "FF01".concat(String.valueOf(scriptCount));
          }//while
        // The free slot is found before the parameter is checked, so a null or empty script throws
        // without changing anything.
        if (script != null && script.length > 0)
          {// Success, put a new entry
            STSBerTlv scriptTlv = null;
            try
              {
                scriptTlv = new STSBerTlv("FF01", script.length, script);
              }
            catch (STSBerTlvException ex)
              {throw new STSBusinessLogicException("setIssuerScriptPost(): could not be created: ".concat(String.valueOf(ex.toString())));}
            if (scriptTlv == null)
              throw new STSBusinessLogicException("setIssuerScriptPost(): could not be created");
            scriptTlv.setFormat(4);
            this.issuerData.put(scriptKey, scriptTlv);
          }
        else
          throw new STSBusinessLogicException("setIssuerScriptPost(): null or missing parameter");
      }//setIssuerScript


    /**
     *  Acquirer Identifier (Numeric, format n 6).
     *  Uniquely identifies the acquirer within each payment system
     *
     *  @see STSEMVConstants.TAG_ACQUIRER_ID
     *  @exception STSBusinessLogicException  Is thrown if error occurs in numeric conversion routine
     */
    public long getAcquirerID() throws STSBusinessLogicException
      {
        try
        {
          STSBerTlv entry  = null;
          if ((entry = this.getData(this.terminalData, "9F01", true)) == null)
            return 0;
          return entry.getValueAsLong();
        }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getAcquirerID(): ".concat(String.valueOf(ex.toString())));}
      }//getAcquirerID

    /**
     *  Additional Terminal Capabilities (Binary, format b, 5 bytes).
     *  Indicates the data input and output capabilities of the terminal.
     *
     *  @see STSEMVConstants.TAG_ADDITIONAL_TERMINAL_CAP
     */
    public byte[] getAdditionalTerminalCap()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(this.terminalData, "9F40", true)) == null)
          return new byte[5]; // Always len 5
        return entry.getValue();
      }//getAdditionalTerminalCap

    /**
     *  Application Identifier (AID) - Terminal (Binary, format b, var. up to 16 bytes).
     *  Contains the AID of a card application that the terminal can use.
     *
     *  @see STSEMVConstants.TAG_APPL_ID
     */
    public byte[] getApplID()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(this.terminalData, "9F06", false)) == null)
          return new byte[0]; // Might be optional!
        return entry.getValue(); 
      }//getApplID

    /**
     *  Application Version Number 2: Terminal (Binary, format b, 2 bytes).
     *  Version number assigned by the payment system and used by the terminal
     *
     *  @see STSEMVConstants.TAG_APPL_VERSION_NUMBER_TERMINAL
     */
    public byte[] getApplVersionNoTerminal()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(this.terminalData, "9F09", true)) == null)
          return new byte[2]; // Always 2 bytes
        return entry.getValue(); 
      }//getApplVersionNoTerminal

    /**
     *  Merchant Category Code (Numeric, format N4)
     *  Classifies the type of business being done by the merchant, represented according to ISO 8583:1993
     *
     *  @see STSEMVConstants.TAG_MERCHANT_CAT_CODE
     */
    public String getMerchantCatCode()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(this.terminalData, "9F15", true)) == null)
          return ""; // Always hand back something
        return new String(entry.getValue()); 
      }//getMerchantCatCode

    /**
     *  Merchant Identifier (Character, format ans 15)
     *  When concatenated with the Acquirer Identifier, uniquely identifies a given merchant
     *
     *  @see STSEMVConstants.TAG_MERCHANT_ID
     */
    public String getMerchantID()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(this.terminalData, "9F16", true)) == null)
          return ""; // Always hand back something
        return new String(entry.getValue()); 
      }

    /**
     *  Terminal Capabilities (Binary, format b, 3 bytes)
     *  Indicates the card data input, CVM, and security capabilities of the terminal
     *
     *  @see STSEMVConstants.TAG_TERMINAL_CAP
     */
    public byte[] getTerminalCap()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(terminalData, "9F33", true)) == null)
          return new byte[3]; // Always len 3
        return entry.getValue();
      }//getTerminalCap

    /**
     *  Terminal Country Code (Numeric, format N 3, nibble format)
     *  Indicates the country of the terminal, represented according to ISO 3166
     *
     *  @see STSEMVConstants.TAG_TERMINAL_COUNTRY_CODE
     *  @exception STSBusinessLogicException Is thrown if a STSBerTlvException occurs.
     */
    public int getTerminalCountryCode() throws STSBusinessLogicException
      {
        try
        {
          STSBerTlv entry  = null;
          if ((entry = getData(this.terminalData, "9F1A", true)) == null)
            return 0;
          return (int) entry.getValueAsLong();
        }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTerminalCountryCode(): ".concat(String.valueOf(ex.toString())));}
      }//getTerminalCountryCode

    /**
     *  Terminal Floor Limit (Binary, format n 8)
     *  Indicates the floor limit in the terminal in conjunction with the AID
     *
     *  @see STSEMVConstants.TAG_TERMINAL_FLOOR_LIMIT
     *  @exception STSBusinessLogicException Is thrown if a STSBerTlvException occurs which might
     *             be caused by a malformated length.
     */
    public long getTerminalFloorLimit() throws STSBusinessLogicException
      {
        try
        {
          STSBerTlv entry  = null;
          if ((entry = this.getData(this.terminalData, "9F1B", true)) == null)
            return 0;
          return entry.getValueAsLong();
        }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTerminalFloorLimit(): ".concat(String.valueOf(ex.toString())));}
      }//getTerminalFloorLimit

    /**
     *  Terminal Identification (Character, format an 8)
     *  Designates the unique location of a terminal at a merchant
     *
     *  @see STSEMVConstants.TAG_TERMINAL_ID
     */
    public String getTerminalID()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(this.terminalData, "9F1C", true)) == null)
          return ""; // Always hand back something
        return new String(entry.getValue()); 
      }//getTerminalID

    /**
     *  Terminal Type (Numeric, format N2, nibble)
     *  Indicates the environment of the terminal, its communications capability, and its operational control
     *
     *  @see STSEMVConstants.TAG_APPL_TERMINAL_TYPE
     *  @exception STSBusinessLogicException Is thrown if the read access fails caused by nonnumeric
     *                                       character errors.
     */
    public int getTerminalType() throws STSBusinessLogicException
      {
        try
        {
          STSBerTlv entry  = null;
          if ((entry = this.getData(this.terminalData, "9F35", true)) == null)
            return 0; // Always hand back something
          return (int) entry.getValueAsLong();
        }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTerminalType(): ".concat(String.valueOf(ex.toString())));}
      }//getTerminalType

    /**
     *  Terminal Verification Results (Binary, 5 bytes)
     *  Status of the different functions as seen from the terminal
     *
     *  @see STSEMVConstants.TAG_TERMINAL_VERIFICATION_RESULTS
     */
    public byte[] getTerminalVerificationResults()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(this.terminalData, "95", false)) == null)
          return new byte[5]; // Is a 5-byte-status
        return entry.getValue(); // Value is a binary array
      }//getTerminalVerificationResults

    /**
     *  Transaction Date (Numeric, format n 6, YYMMDD)
     *  Local date that the transaction was authorized
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_DATE
     *  @see STSEMVDataAccess.getTransactionDate()
     */
    public int getTransactionDate() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(this.terminalData, "9A", false)) == null)
              return 0;
            else return (int) entry.getValueAsLong();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTransactionDate(): ".concat(String.valueOf(ex.toString())));}
      }//getTransactionDate

    /**
     *  Transaction Reference Currency Code (Numeric, format N3)
     *  Code defining the common currency used by the terminal in case of Transaction Currency Code
     *  is different from the Application Currency Code.
     */
    public int getTransactRefCurrencyCode() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(this.terminalData, "9F3C", true)) == null)
              return 0;
            return (int) entry.getValueAsLong();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTransactRefCurrencyCode(): ".concat(String.valueOf(ex.toString())));}
      }//getTransactRefCurrencyCode

    /**
     *  Transaction Reference Currency Exponent (Numeric, format n1)
     *  Indicates the implied position of the decimal point from the right of the transaction amount
     *  represented according to ISO 4217 for the Transaction Reference Currency Code
     */
    public int getTransactRefCurrencyExp() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(this.terminalData, "9F3D", true)) == null)
              return 0; // Default, no exponent
            return (int) entry.getValueAsLong();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTransactRefCurrencyExp(): ".concat(String.valueOf(ex.toString())));}
      }//getTransactRefCurrencyExp

    /**
     *  Transaction Result.
     *  Indicates the result of the last transaction performed
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_RESULT
     *  @see STSEMVDataAccess.getTransactionResult()
     */
    public int getTransactionResult() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(this.terminalData, "DF07", false)) == null)
              return 0; // Default
            else    return (int) entry.getValueAsLong();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTransactionResult(): ".concat(String.valueOf(ex.toString())));}
      }//getTransactionResult

    /**
     *  Transaction Sequence Counter
     *  Counts the number of transactions performed
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_SEQ_COUNTER
     *  @see STSEMVDataAccess.getTransactSeqCounter()
     */
    public int getTransactSeqCounter() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(this.terminalData, "9F41", false)) == null)
              return 0; // Default
            else    return (int) entry.getValueAsLong();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTransactSeqCounter(): ".concat(String.valueOf(ex.toString())));}
      }//getTransactSeqCounter

    /**
     *  Transaction Status Information
     *  Indicates the functions performed in a transaction
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_STATUS
     */
    public byte[] getTransactStatusInformation()
      {
        STSBerTlv entry  = null;
        if((entry = this.getData(this.terminalData, "9B", false)) == null)
          return new byte[2]; // Is a 2-byte-status
        return entry.getValue(); 
      }//getTransactStatusInformation

    /**
     *  Transaction Time (Numeric, format n6, HHMMSS)
     *  Local time that the transaction was authorized
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_TIME
     *  @see STSEMVDataAccess.getTransactionTime()
     */
    public int getTransactionTime() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(this.terminalData, "9F21", false)) == null)
              return 0;
            else  return (int)entry.getValueAsLong();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTransactionTime(): ".concat(String.valueOf(ex.toString())));}
      }//getTransactionTime

    /**
     *  Unpredictable Number
     *  Value to provide variability and unpredictability to the ICC cryptogram
     *
     *  @see STSEMVConstants.TAG_UNPREDICTABLE_NUMBER
     */
    public byte[] getUnpredictableNumber()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(this.terminalData, "9F37", false)) == null)
          return new byte[4]; 
        return entry.getValue();
      }//getUnpredictableNumber


    /**
     * This TAG represents the amount as sent from the terminal towards the ICC.
     *
     *  @see STSEMVConstants.TAG_AMOUNT
     *  @see STSEMVDataAccess.getAmount()
     *  @see STSEMVDataAccess.setAmount()
     *  @exception STSBusinessLogicException Is thrown if an exception occurs in general
     *             object access.
     */
    public long getAmount() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(terminalData, "81", false)) == null)
              return 0;
            else    return entry.getValueAsLong();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getAmount(): ".concat(String.valueOf(ex.toString())));}
      }//getAmount

    /**
     * This TAG represents a secondary amount as sent from the terminal towards the ICC.
     *
     *  @see STSEMVConstants.TAG_AMOUNT_OTHER
     *  @see STSEMVDataAccess.getAmountOther()
     *  @see STSEMVDataAccess.setAmountOther()
     */
    public long getAmountOther() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(terminalData, "9F04", false)) == null)
              return 0;
            else    return entry.getValueAsLong();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getAmountOther(): ".concat(String.valueOf(ex.toString())));}
      }//getAmountOther

    /**
     * Just a shortcut for easier access to the MSD flag of the TVR.
     *
     *  @see STSEMVConstants.TAG_TERMINAL_VERIFICATION_RESULTS
     *  @see STSEMVDataAccess.getMerchantSuspicious()
     *  @see STSEMVDataAccess.setMerchantSuspicious()
     */
    public boolean getMerchantSuspicious()
      {
        byte[] values = null;
        STSBerTlv entry  = null;
        if ((entry = this.getData(terminalData, "95", false)) == null)
          return false;
        else    values = entry.getValue();
        // This reads byte 4 of the TVR, bit 0x08. It assumes the stored value has at least four
        // bytes, and a shorter one throws ArrayIndexOutOfBoundsException.
        return ((values[3] &0x08) ==0x08); // This is the flag stored
      }//getMerchantSuspicious


    /**
     * This TAG represents the position where the PAN info has read by the
     * terminal card reader.
     *
     *  @see STSEMVConstants.TAG_POS_ENTRY_MODE
     *  @see STSEMVDataAccess.getPosEntryMode()
     */
    public int getPosEntryMode() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(terminalData, "9F39", false)) == null)
              return 0;
            else    return (int)entry.getValueAsLong();
          }
        catch (STSBerTlvException ex) 
          {throw new STSBusinessLogicException("getPosEntryMode(): ".concat(String.valueOf(ex.toString())));}
      }//getPosEntryMode

    /**
     * This TAG represents the current currency of the terminal as numeric value.
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_CURRENCY
     *  @see STSEMVDataAccess.getTransactionCurrencyCode()
     *  @see STSEMVDataAccess.setTransactionCurrencyCode()
     */
    public int getTransactionCurrencyCode() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(terminalData, "5F2A", false)) == null)
              return 0;
            else    return (int)entry.getValueAsLong();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTransactionCurrencyCode(): ".concat(String.valueOf(ex.toString())));}
      }//getTransactionCurrencyCode

    /**
     * This TAG represents the current exponent of the currency of the processed transaction
     * as nibble number.
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_CURRENCY_EXPONENT
     *  @see STSEMVDataAccess.getTransactionCurrencyExp()
     *  @see STSEMVDataAccess.setTransactionCurrencyExp()
     */
    public int getTransactionCurrencyExp() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(terminalData, "5F36", false)) == null)
              return 0;
            else    return (int)entry.getValueAsLong();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTransactionCurrencyExp(): ".concat(String.valueOf(ex.toString())));}
      }//getTransactionCurrencyExp

    /**
     * This Data Object holds the transaction PIN data kept in the terminal data.
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_PIN_DATA
     */
    public byte[] getTransactionPINData()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(terminalData, "99", false)) == null)
          return new byte[0];
        else
          return entry.getValue();
      }//getTransactionPINData

    /**
     *  This Data Object represents a terminal transaction reference like
     *  a system trace audit number (STAN) [ISO 8583].
     *  The value will be kept in the terminalData hash table
     *
     *  @see STSEMVDataAccess.getTransactionReference()
     *  @see STSEMVDataAccess.setTransactionReference()
     */
    public String getTransactionReference()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(terminalData, "DF08", false)) == null)
          return "";
        else
          return new String(entry.getValue());
      }//getTransactionReference

    /**
     * This TAG represents information about what kind of transaction has to be processed.
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_TYPE
     *  @see STSEMVDataAccess.getTransactionType()
     *  @see STSEMVDataAccess.setTransactionType()
     *  @exception STSBusinessLogicException Is thrown if the read or write access fails caused by  
     *             nonnumeric character errors.
     */
    public int getTransactionType() throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(terminalData, "9C", false)) == null)
              return 0;
            else    return (int)entry.getValueAsLong();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("getTransactionType(): ".concat(String.valueOf(ex.toString())));}
      }//getTransactionType

    /**
     * User defined/reserved for future use ASCII string depending on the application
     *
     *  @see STSEMVConstants.TAG_USER_STRING_1
     *  @see STSEMVDataAccess.getUserString1()
     *  @see STSEMVDataAccess.setUserString1()
     */
    public String getUserString1()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(terminalData, "DF10", false)) == null)
          return "";
        else
          return new String(entry.getValue());
      }// getUserString1

    /**
     * User defined/reserved for future use ASCII string depending on the application
     *
     *  @see STSEMVConstants.TAG_USER_STRING_2
     *  @see STSEMVDataAccess.getUserString2()
     *  @see STSEMVDataAccess.setUserString2()
     */
    public String getUserString2()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(terminalData, "DF11", false)) == null)
          return "";
        else
          return new String(entry.getValue());
      }// getUserString2

    /**
     * User defined/reserved for future use ASCII string depending on the application
     *
     *  @see STSEMVConstants.TAG_USER_STRING_3
     *  @see STSEMVDataAccess.getUserString3()
     *  @see STSEMVDataAccess.setUserString3()
     */
    public String getUserString3()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(terminalData, "DF12", false)) == null)
          return "";
        else
          return new String(entry.getValue());
      }// getUserString3

    /**
     * User defined/reserved for future use ASCII string depending on the application
     *
     *  @see STSEMVConstants.TAG_USER_STRING_4
     *  @see STSEMVDataAccess.getUserString4()
     *  @see STSEMVDataAccess.setUserString4()
     */
    public String getUserString4()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(terminalData, "DF13", false)) == null)
          return "";
        else
          return new String(entry.getValue());
      }// getUserString4

    /**
     * User defined/reserved for future use ASCII string depending on the application
     *
     *  @see STSEMVConstants.TAG_USER_STRING_5
     *  @see STSEMVDataAccess.getUserString5()
     *  @see STSEMVDataAccess.setUserString5()
     */
    public String getUserString5()
      {
        STSBerTlv entry  = null;
        if ((entry = this.getData(terminalData, "DF14", false)) == null)
          return "";
        else
          return new String(entry.getValue());
      }// getUserString5

    // === Setters =============================================================
    /**
     * This TAG represents the amount as sent from the terminal towards the ICC.
     * The binary (81) and the numeric (9F02) amount entries of the terminal data
     * are updated, the 9F3A entry as well if it is present.
     *
     *  @see STSEMVConstants.TAG_AMOUNT
     *  @see STSEMVDataAccess.getAmount()
     *  @see STSEMVDataAccess.setAmount()
     *  @exception STSBusinessLogicException Is thrown if a target entry is missing or an
     *             exception occurs in general object access.
     */
    public void setAmount(long amount) throws STSBusinessLogicException
      {
        // Order matters: 81 and 9F02 must both exist or the method throws. If 9F02 is missing, 81
        // has already been updated by then. 9F3A is optional and is skipped quietly.
        try
        {
          STSBerTlv entry  = null;
          if ((entry = this.getData(terminalData, "81", false)) == null)
            throw new STSBusinessLogicException("setAmount(): target binary data missing");
          // Entries are switched to read-write only around setValue and then locked again, so the
          // same pattern is needed wherever an entry is changed.
          entry.setReadWrite();
          entry.setValue(amount);
          entry.setReadOnly();
          if ((entry = this.getData(terminalData, "9F02", false)) == null)
            throw new STSBusinessLogicException("setAmount(): target numeric data missing");
          entry.setReadWrite();
          entry.setValue(amount);
          entry.setReadOnly();
          if ((entry = this.getData(terminalData, "9F3A", false)) == null)
            return;
          entry.setReadWrite();
          entry.setValue(amount);
          entry.setReadOnly();
        }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("setAmount(): ".concat(String.valueOf(ex.toString())));}
      }//setAmount

    /**
     * This TAG represents the secondary amount as sent from the terminal towards the ICC.
     * The binary (9F04) and the numeric (9F03) entries of the terminal data are updated.
     *
     *  @see STSEMVConstants.TAG_AMOUNT_OTHER
     *  @see STSEMVDataAccess.getAmountOther()
     *  @see STSEMVDataAccess.setAmountOther()
     */
    public void setAmountOther(long amountOther) throws STSBusinessLogicException
      {
      // As in setAmount, 9F04 is written before 9F03 is checked, so a missing 9F03 leaves a
      // partial update.
      try
        {
          STSBerTlv entry  = null;
          if ((entry = this.getData(terminalData, "9F04", false)) == null)
            throw new STSBusinessLogicException("setAmountOther(): target binary data missing");
          entry.setReadWrite();
          entry.setValue(amountOther);
          entry.setReadOnly();
          if ((entry = this.getData(terminalData, "9F03", false)) == null)
            throw new STSBusinessLogicException("setAmountOther(): target numeric data missing");
          entry.setReadWrite();
          entry.setValue(amountOther);
          entry.setReadOnly();
        }
      catch (STSBerTlvException ex)
        {throw new STSBusinessLogicException("setAmountOther(): ".concat(String.valueOf(ex.toString())));}
      }// setAmountOther

    /**
     * Just a shortcut for easier access to the MSD flag of the TVR.
     *
     *  @see STSEMVConstants.TAG_TERMINAL_VERIFICATION_RESULTS
     *  @see STSEMVDataAccess.getMerchantSuspicious()
     *  @see STSEMVDataAccess.setMerchantSuspicious()
     */
    public void setMerchantSuspicious(boolean merchantSuspicious) throws STSBusinessLogicException
      {
        byte[] values = null;
        STSBerTlv entry  = null;
        if ((entry = this.getData(terminalData, "95", false)) == null)
          throw new STSBusinessLogicException("setMerchantSuspicious(): target data missing");
        // The array from getValue is changed in place, with no setValue afterwards, so the change
        // only takes effect if getValue returns the internal array. The entry is left read-write.
        entry.setReadWrite();
        values = entry.getValue();
        if (merchantSuspicious)
          values[3] = (byte)(values[3] | 0x08); // Set MSPD
        else
          values[3] = (byte)(values[3] & 0xF7); // clear MSPD
      }// setMerchantSuspicious

    /**
     * This TAG represents the position where the PAN info has read by the
     * terminal card reader.
     *
     *  @see STSEMVConstants.TAG_POS_ENTRY_MODE
     *  @see STSEMVDataAccess.getPosEntryMode()
     *  @see STSEMVDataAccess.setPosEntryMode()
     */
    public void setPOSEntryMode(int posEntryMode) throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(terminalData, "9F39", false)) == null)
              throw new STSBusinessLogicException("setPOSEntryMode(): target data missing");
            entry.setReadWrite();
            entry.setValue(posEntryMode);
            entry.setReadOnly();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("setPOSEntryMode(): ".concat(String.valueOf(ex.toString())));}
      }//setPOSEntryMode

    /**
     * This TAG represents the current currency of the terminal as numeric value.
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_CURRENCY
     *  @see STSEMVDataAccess.getTransactionCurrencyCode()
     *  @see STSEMVDataAccess.setTransactionCurrencyCode()
     */
    public void setTransactionCurrencyCode(int transactionCurrencyCode) throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(terminalData, "5F2A", false)) == null)
              throw new STSBusinessLogicException("setTransactionCurrencyCode(): target data missing");
            entry.setReadWrite();
            entry.setValue(transactionCurrencyCode);
            entry.setReadOnly();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("setTransactionCurrencyCode(): ".concat(String.valueOf(ex.toString())));}
      }//setTransactionCurrencyCode

    /**
     * This TAG represents the current exponent of the currency of the processed transaction
     * as nibble number.
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_CURRENCY_EXPONENT
     *  @see STSEMVDataAccess.getTransactionCurrencyExp()
     *  @see STSEMVDataAccess.setTransactionCurrencyExp()
     */
    public void setTransactionCurrencyExp(int transactionCurrencyExp) throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(terminalData, "5F36", false)) == null)
              throw new STSBusinessLogicException("setTransactionCurrencyExp(): target data missing");
            entry.setReadWrite();
            entry.setValue(transactionCurrencyExp);
            entry.setReadOnly();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("setTransactionCurrencyExp(): ".concat(String.valueOf(ex.toString())));}
      }//setTransactionCurrencyExp

    /**
     * This TAG represents some PIN data suitable to deliver the transaction PIN data
     * to the back end.
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_PIN_DATA
     *  @see STSEMVDataAccess.getTransactionPINData()
     *  @see STSEMVDataAccess.setTransactionPINData()
     */
    public void setTransactionPINData(byte transactionPINData[]) throws STSBusinessLogicException
      {
        STSBerTlv entry = null;
        // Null and empty input is rejected, and the whole entry in "99" is replaced rather than
        // updated.
        if (transactionPINData != null && transactionPINData.length > 0)
          {// Success, put a new entry
            try
              {
                entry = new STSBerTlv("99", transactionPINData.length, transactionPINData);
              }
            catch (STSBerTlvException ex)
              {throw new STSBusinessLogicException("setTransactionPINData(): could not be created: ".concat(String.valueOf(ex.toString())));}
            if (entry == null)
              throw new STSBusinessLogicException("setTransactionPINData(): could not be created");
            entry.setFormat(4);
            if (this.terminalData == null)
              throw new STSBusinessLogicException("setTransactionPINData(): missing terminalData");
            this.terminalData.remove("99");
            this.terminalData.put("99", entry);
          }
        else
          throw new STSBusinessLogicException("setTransactionPINData(): null or missing parameter");
      }//setTransactionPINData

    /**
     *  This Data Object represents a terminal transaction reference like
     *  a system trace audit number (STAN) [ISO 8583] or some record
     *  number and date pointing to a local store of receipts and/or recorded
     *  transactions in the terminal unit.
     *  An existing transaction reference is replaced.
     *  The value will be kept in the terminalData hash table
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_REFERENCE
     *  @see STSEMVDataAccess.getTransactionReference()
     *  @see STSEMVDataAccess.setTransactionReference()
     *  @exception STSBusinessLogicException Is thrown if the parameter is missing or the entry
     *             could not be created
     */
    public void setTransactionReference(String transactionReference) throws STSBusinessLogicException
      {
        STSBerTlv entry = null;

        // The whole DF08 entry is replaced. The length is the character count, so non-ASCII text
        // can make it differ from the byte count.
        if (transactionReference != null && transactionReference.length() > 0)
          {// Success, put a new entry
            try
              {
                entry = new STSBerTlv("DF08", transactionReference.length(), transactionReference.getBytes());
              }
            catch (STSBerTlvException ex)
              {throw new STSBusinessLogicException("setTransactionReference(): could not be created: ".concat(String.valueOf(ex.toString())));}
            if (entry == null)
              throw new STSBusinessLogicException("setTransactionReference(): could not be created");
            entry.setFormat(2);
            if (this.terminalData == null)
              throw new STSBusinessLogicException("setTransactionReference(): missing terminalData");
            this.terminalData.remove("DF08");
            this.terminalData.put("DF08", entry);
          }
        else
          throw new STSBusinessLogicException("setTransactionReference(): null or missing parameter");
      }//setTransactionReference

    /**
     * This TAG represents information about what kind of transaction has to be processed.
     *
     *  @see STSEMVConstants.TAG_TRANSACTION_TYPE
     *  @see STSEMVDataAccess.getTransactionType()
     *  @see STSEMVDataAccess.setTransactionType()
     *  @exception STSBusinessLogicException Is thrown if the read or write access fails caused by  
     *             nonnumeric character errors.
     */
    public void setTransactionType(int transactionType) throws STSBusinessLogicException
      {
        try
          {
            STSBerTlv entry  = null;
            if ((entry = this.getData(terminalData, "9C", false)) == null)
              throw new STSBusinessLogicException("setTransactionType(): target data missing");
            entry.setReadWrite();
            entry.setValue(transactionType);
            entry.setReadOnly();
          }
        catch (STSBerTlvException ex)
          {throw new STSBusinessLogicException("setTransactionType(): ".concat(String.valueOf(ex.toString())));}
      }// setTransactionType

    /**
     * User defined/reserved for future use ASCII string depending on the application
     *
     *  @see STSEMVConstants.TAG_USER_STRING_1
     *  @see STSEMVDataAccess.getUserString1()
     *  @see STSEMVDataAccess.setUserString1()
     */
    public void setUserString1(String userData) throws STSBusinessLogicException
      {
        STSBerTlv entry = null;

        // The user strings DF10 to DF14 follow the same rule: they must not be empty, they replace
        // the existing entry, and their format is 2.
        if (userData != null && userData.length() > 0)
          {// Success
            try
              {
                entry = new STSBerTlv("DF10", userData.length(), userData.getBytes());
              }
            catch (STSBerTlvException ex)
              {throw new STSBusinessLogicException("setUserString1(): could not be created: ".concat(String.valueOf(ex.toString())));}
            if (entry == null)
              throw new STSBusinessLogicException("setUserString1(): could not be created");
            entry.setFormat(2);
            if (this.terminalData == null)
              throw new STSBusinessLogicException("setUserString1(): missing terminalData");
            this.terminalData.remove("DF10");
            this.terminalData.put("DF10", entry);
          }
        else
          throw new STSBusinessLogicException("setUserString1(): null or missing parameter");
      }//setUserString1

    /**
     * User defined/reserved for future use ASCII string depending on the application
     *
     *  @see STSEMVConstants.TAG_USER_STRING_2
     *  @see STSEMVDataAccess.getUserString2()
     *  @see STSEMVDataAccess.setUserString2()
     */
    public void setUserString2(String userData) throws STSBusinessLogicException
      {
        STSBerTlv entry = null;

        if (userData != null && userData.length() > 0)
          {// Success
            try
              {
                entry = new STSBerTlv("DF11", userData.length(), userData.getBytes());
              }
            catch (STSBerTlvException ex)
              {throw new STSBusinessLogicException("setUserString2(): could not be created: ".concat(String.valueOf(ex.toString())));}
            if (entry == null)
              throw new STSBusinessLogicException("setUserString2(): could not be created");
            entry.setFormat(2);
            if (this.terminalData == null)
              throw new STSBusinessLogicException("setUserString2(): missing terminalData");
            this.terminalData.remove("DF11");
            this.terminalData.put("DF11", entry);
          }
        else
          throw new STSBusinessLogicException("setUserString2(): null or missing parameter");
      }//setUserString2

    /**
     * User defined/reserved for future use ASCII string depending on the application
     *
     *  @see STSEMVConstants.TAG_USER_STRING_3
     *  @see STSEMVDataAccess.getUserString3()
     *  @see STSEMVDataAccess.setUserString3()
     */
    public void setUserString3(String userData) throws STSBusinessLogicException
      {
        STSBerTlv entry = null;

        if (userData != null && userData.length() > 0)
          {// Success
            try
              {
                entry = new STSBerTlv("DF12", userData.length(), userData.getBytes());
              }
            catch (STSBerTlvException ex)
              {throw new STSBusinessLogicException("setUserString3(): could not be created: ".concat(String.valueOf(ex.toString())));}
            if (entry == null)
              throw new STSBusinessLogicException("setUserString3(): could not be created");
            entry.setFormat(2);
            if (this.terminalData == null)
              throw new STSBusinessLogicException("setUserString3(): missing terminalData");
            this.terminalData.remove("DF12");
            this.terminalData.put("DF12", entry);
          }
        else
          throw new STSBusinessLogicException("setUserString3(): null or missing parameter");
      }//setUserString3

    /**
     * User defined/reserved for future use ASCII string depending on the application
     *
     *  @see STSEMVConstants.TAG_USER_STRING_4
     *  @see STSEMVDataAccess.getUserString4()
     *  @see STSEMVDataAccess.setUserString4()
     */
    public void setUserString4(String userData) throws STSBusinessLogicException
      {
        STSBerTlv entry = null;

        if (userData != null && userData.length() > 0)
          {// Success
            try
              {
                entry = new STSBerTlv("DF13", userData.length(), userData.getBytes());
              }
            catch (STSBerTlvException ex)
              {throw new STSBusinessLogicException("setUserString4(): could not be created: ".concat(String.valueOf(ex.toString())));}
            if (entry == null)
              throw new STSBusinessLogicException("setUserString4(): could not be created");
            entry.setFormat(2);
            if (this.terminalData == null)
              throw new STSBusinessLogicException("setUserString4(): missing terminalData");
            this.terminalData.remove("DF13");
            this.terminalData.put("DF13", entry);
          }
        else
          throw new STSBusinessLogicException("setUserString4(): null or missing parameter");
      }//setUserString4

    /**
     * User defined/reserved for future use ASCII string depending on the application
     *
     *  @see STSEMVConstants.TAG_USER_STRING_5
     *  @see STSEMVDataAccess.getUserString5()
     *  @see STSEMVDataAccess.setUserString5()
     */
    public void setUserString5(String userData) throws STSBusinessLogicException
      {
        STSBerTlv entry = null;

        if (userData != null && userData.length() > 0)
          {// Success
            try
              {
                entry = new STSBerTlv("DF14", userData.length(), userData.getBytes());
              }
            catch (STSBerTlvException ex)
              {throw new STSBusinessLogicException("setUserString5(): could not be created: ".concat(String.valueOf(ex.toString())));}
            if (entry == null)
              throw new STSBusinessLogicException("setUserString5(): could not be created");
            entry.setFormat(2);
            if (this.terminalData == null)
              throw new STSBusinessLogicException("setUserString5(): missing terminalData");
            this.terminalData.remove("DF14");
            this.terminalData.put("DF14", entry);
          }
        else
          throw new STSBusinessLogicException("setUserString5(): null or missing parameter");
      }//setUserString5


    // === Helpers =============================================================
   /**
     *  Helper to adjust to the special card memory organization, if needed.
     *  @param  data       The Hashtable, containing all EMV data, in which the
     *                     matching token can be found.
     *  @param  tag        The key or tag of the STSBerTlv entry we are looking for.
     *  @param  takeDflt   true  = look up the entry of the data set selected by DF00 first
     *                     false = look up the plain tag only
     *  @return            The object, containing the requested information; we hand back a 
     *                     a null reference if the tag was not found, which may require
     *                     fallback invocations for several possible TAGs.
     */
    protected STSBerTlv getData(Hashtable data, String tag, boolean takeDflt)
      {
        // Lookup order: when takeDflt is set and a DF00 entry exists, "<tag>.<dataset>" is tried
        // first, then the plain tag. Example: DF00 holding the characters "2" and tag "9F1B" make
        // the first key "9F1B.2".
        String dataset = null;
        STSBerTlv value = null;

        // A null table or a null or empty tag yields null and never throws, so callers only have
        // to handle null.
        if (data != null && tag!= null && tag.length() >0)
          {// May need a helper lookup
            if (takeDflt && data.containsKey("DF00"))
              {// Entries of the selected data set are stored as "<tag>.<dataset>"
                // The DF00 value is turned into text with the platform default charset, so the
                // suffix is its character form and not a binary number.
                dataset = new String(
                      ((STSBerTlv)data.get("DF00")).getValue()); // Get the number of the data set
                value   = (STSBerTlv)data.get(
                                              tag.concat(".").concat(dataset)
                                               );
              }//if
            // The plain tag is also used when the data set entry is missing, so a half-filled data
            // set falls back entry by entry.
            if (value == null)
              {// Fall back to the plain tag
                value = (STSBerTlv)data.get(tag);
              }//if
          }//if
        return value;
      }//getData

  }//STSEMVDataAccess1

// === Eof =====================================================================
