/*
 * Holds one instance's settings as a bean that Castor turns into XML and back, and that can also
 * go through Java serialization. Most primitive settings come as a value field paired with a _has_
 * flag. The set method stores the value and raises the flag, the has method reports the flag, the
 * delete method lowers only the flag, and the get method returns the value whatever the flag says.
 * Several String settings have no flag and are simply null until set, and a few set and delete
 * methods act only while a static flag on YESEFTConfig is true, so their effect depends on that
 * global state at call time. unmarshal builds an instance from a Reader, validate and isValid
 * check it, and the two marshal methods write it out.
 */
package config;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;
import org.xml.sax.ContentHandler;

/**
 * Every field is private and keeps its Java default unless an initializer below says otherwise, so
 * every _has_ flag starts false on a new object.
 */
public class InstanceConfiguration implements Serializable{
    
    /**
     * Each _has_ flag records whether its partner was set through its set method; for a boolean or
     * int this is the only way to tell an unset value from a set false or 0.
     */
    private boolean _has_allowSplit, _allowSplit, _allowEqualSplit, _has_allowEqualSplit, _printReceiptFlag,_has_printReceiptFlag;
    private boolean _usePropDir, _has_usePropDir;
    private boolean _Vx670printerFlag, _has_Vx670printerFlag;
    /**
     * _printer stays null until setPrinter runs; with no flag beside it, null is the only sign
     * that it was never set.
     */
    private String _printer;
    /**
     * _EVTPort and _deleteTransAfterMin start at 0, so check hasEVTPort or hasDeleteTransAfterMin
     * before treating 0 as a configured value.
     */
    private int _EVTPort, _deleteTransAfterMin;
    private boolean _has_EVTPort, _has_deleteTransAfterMin;
    private String _EVTHost;
    private int _instanceId;
    private boolean _has_instanceId;
    private String _instanceName;
    private int _timeout;
    private String _classPath;
    private String _propertiesDir;
    /**
     * _language and _country start as "en" and "GB" rather than null and have no flag, so their
     * getters return these until a set method replaces them, even with null.
     */
    private String _language = "en", _country = "GB";
    /**
     * _gratuityOption1 is a String yet still carries a flag of its own, unlike most String fields
     * in this class.
     */
    private boolean _has_timeout, _askGratuity, _has_askGratuity, _preConfigGratuity,_has_preConfigGratuity;
    private String _gratuityOption1, _gratuityOption2, _gratuityOption3;
    private boolean _has_gratuityOption1;
    private String _logoFile;
    private boolean _referralWarning, _has_referralWarning;
    private boolean _debug, _has_debug, _extendedDebug, _has_extendedDebug;
    private String _receiptDir;
    private int _receiptWidth;
    private boolean _has_receiptWidth;
    private boolean _sendReceipt, _has_sendReceipt;
    private int _receiptPort;
    private boolean _has_receiptPort;
    private boolean _fullScreen, _has_fullScreen, _alwaysOnTop, _has_alwaysOnTop;
    /**
     * These five Strings carry no _has_ flag; their set and get methods write and read them
     * directly.
     */
    private String _top, _left, _backGroundColor, _fontName, _watermark;
    private int _interfaceMethod;
    private boolean _has_interfaceMethod;
    private String _inputDir, _outputDir;
    private int _port;
    private boolean _has_port;
    private int _messagePort;
    private boolean _has_messagePort;
    private boolean _useAvsRules, _has_useAvsRules, _avsDetailsMandatory, _has_avsDetailsMandatory;
    private int _avsRuleIndex;
    private boolean _has_avsRuleIndex;
    /**
     * _nextReceiptNumber is only stored here; nothing in this class advances it, so any counting
     * is done by the caller.
     */
    private int _nextReceiptNumber;
    private boolean _has_nextReceiptNumber;
    private boolean _checkUpgrade, _has_checkUpgrade, _autoUpgrade, _has_autoUpgrade;
    private boolean _extendedPinMessage, _has_extendedPinMessage;
    private boolean _showConfirmTxnScreen, _has_showConfirmTxnScreen;
    private int _pinPadPort, _windowsSize;
    private boolean _has_pinPadPort, _has_windowsSize;
    private boolean _OPOSPrinterFlag, _has_OPOSPrinterFlag;
    private String _LDN;
    
     /**
      * The amount-confirm and cash-back settings on this line, and _creditOnly below, change only
      * while YESEFTConfig.Candaflag is true; see their set and delete methods.
      */
     private boolean _amountConfirmRequired, _has_amountConfirmRequired , _askCashBack, _has_askCashBack;
     private boolean _creditOnly, _has_creditOnly ;      //Candaflag
     private boolean  _printMerchantReceipt, _has_printMerchantReceipt;
     /**
      * _custRecepitPrompt starts true while its flag starts false, so getCustRecepitPrompt returns
      * true even when hasCustRecepitPrompt reports it unset.
      */
     private boolean _custRecepitPrompt=true, _has_custRecepitPrompt ;
     /**
      * _printDuplicateReceipt and _presetNoFlag are set to false explicitly, the same as Java's
      * default, so both read false until set.
      */
     private boolean _printDuplicateReceipt=false, _has_printDuplicateReceipt;
     private boolean _presetNoFlag=false, _has_presetNoFlag ;
     private boolean _has_eposReceiptTimeOut;
     private int _eposReceiptTimeOut;
     
     /**
      * The read-receipt group keeps four value and flag pairs: an on/off check, a file name, a
      * port and a second on/off switch, each raised by its own setter.
      */
     private boolean _has_checkReadReceipt;
     private boolean _checkReadReceipt;
     private boolean _has_readReceiptFile;
     private String _readReceiptFile;
     private boolean _has_readReceiptPort;
     private int _readReceiptPort;
     private boolean _has_ReadReceipt;
     private boolean _readReceipt;
     /**
      * _optWaiterId and _waiterId are separate booleans with separate flags; the flag for
      * _waiterId is spelled _has_WaiterId.
      */
     private boolean _optWaiterId, _has_optWaiterId;
     private boolean _waiterId, _has_WaiterId;
     /**
      * Explicitly 0, which is also Java's default; hasIntraMessagePort, not this value, shows
      * whether a port was set.
      */
     private int _intraMessagePort=0;
     private boolean _has_intraMessagePort;
     private boolean _intraMessageFlag,_has_intraMessageFlag; 
     /**
      * Starts at 20, so getNumberOfLogFiles returns 20 before any set even though
      * hasNumberOfLogFiles is false; setNumberOfLogFiles(5) followed by deleteNumberOfLogFiles()
      * leaves the getter at 5, not 20.
      */
     private int _numberOfLogFiles = 20;
     private boolean _has_numberOfLogFiles;
     private boolean _remoteTableClosure, _has_remoteTableClosure;
     private boolean _cashAtTable, _has_cashAtTable;
    
     /**
      * _comport, _ip and the String fields below, unlike most Strings here, each carry a flag that
      * their setter raises.
      */
     private String _comport;
     private boolean _has_Comport;
     private String _ip;
     private boolean _has_ip;
     
     /**
      * presetValue lacks the leading underscore the other fields use; its accessors are
      * getPresetValue, setPresetValue and has_PresetValue.
      */
     private String presetValue;
     private boolean _has_PresetValue;
     
     private String _merchantID;
     private boolean _has_merchantID;
     
     private String _terminalID;
     private boolean _has_terminalID;
     
     private String _pinpadName;
     private boolean _has_pinpadName;
    
    
    /**
     * Castor's Unmarshaller needs a public no-argument constructor to create the object, and this
     * is the only constructor declared.
     */
    public InstanceConfiguration() {
        super();
    }

    /**
     * Lowers only the flag; _allowSplit keeps its last value, so getAllowSplit still returns it
     * after this call.
     */
    public void deleteAllowSplit(){
        this._has_allowSplit= false;
    }

    public void deleteAllowEqualSplit(){
        this._has_allowEqualSplit= false;
    }
     
    public void deleteIntraMessagePort(){
        this._has_intraMessagePort= false;
    }
    
    public void deleteAlwaysOnTop(){
        this._has_alwaysOnTop= false;
    }
    
    /**
     * Acts only while YESEFTConfig.Candaflag is true; otherwise the flag stays as it was, so a
     * delete made while that flag is off is lost, not deferred.
     */
    public void deleteAmountConfirmRequired(){
        if(YESEFTConfig.Candaflag)
        {
            this._has_amountConfirmRequired= false;
        }
    }
    
    /**
     * Same Candaflag gate as deleteAmountConfirmRequired; with the flag off, hasAskCashBack keeps
     * its earlier answer.
     */
    public void deleteAskCashBack(){
        if(YESEFTConfig.Candaflag)
        {
        this._has_askCashBack= false;
        }
    }
    
    public void deleteAskGratuity(){
        this._has_askGratuity= false;
    }
    
    public void deletePreConfigGratuity(){
        this._has_preConfigGratuity= false;
    }
    
    public void deleteGratuityOption1(){
        this._has_gratuityOption1= false;
    }
    
    public void deleteAutoUpgrade(){
        this._has_autoUpgrade= false;
    }
    
    public void deleteAvsDetailsMandatory(){
        this._has_avsDetailsMandatory= false;
    }
    
    public void deleteAvsRuleIndex(){
        this._has_avsRuleIndex= false;
    }
    
    public void deleteCheckUpgrade(){
        this._has_checkUpgrade= false;
    }
    
    /**
     * Gated by YESEFTConfig.Candaflag like deleteAmountConfirmRequired; this method leaves
     * _creditOnly itself as it is.
     */
    public void deleteCreditOnly(){
        if(YESEFTConfig.Candaflag)
        {
        this._has_creditOnly= false;
        }
    }
    
    public void deleteDebug(){
        this._has_debug= false;
    }
    
    /**
     * Clears only the presence flag; the minute count stays in _deleteTransAfterMin.
     */
    public void deleteDeleteTransAfterMin(){
        this._has_deleteTransAfterMin= false;
    }
    
    public void deleteEVTPort(){
        this._has_EVTPort= false;
    }
    
    public void deleteExtendedDebug(){
        this._has_extendedDebug= false;
    }
    
    public void deleteExtendedPinMessage(){
        this._has_extendedPinMessage= false;
    }
    
    public void deleteFullScreen(){
        this._has_fullScreen= false;
    }
    
    public void deleteInstanceId(){
        this._has_instanceId= false;
    }
    
    public void deleteInterfaceMethod(){
        this._has_interfaceMethod= false;
    }
    
    public void deleteMessagePort(){
        this._has_messagePort= false;
    }
    
    /**
     * After this, getNextReceiptNumber still returns the last stored number, so a caller that
     * needs a default must check hasNextReceiptNumber first.
     */
    public void deleteNextReceiptNumber(){
        this._has_nextReceiptNumber= false;
    }
    
    public void deleteOPOSPrinterFlag(){
        this._has_OPOSPrinterFlag= false;
    }
    
    public void deletePinPadPort(){
        this._has_pinPadPort= false;
    }
    
    public void deletePort(){
        this._has_port= false;
    }
    
    public void deletePrintReceiptFlag(){
        this._has_printReceiptFlag= false;
    }
    
    public void deleteReceiptWidth(){
        this._has_receiptWidth= false;
    }
    
    public void deleteReferralWarning(){
        this._has_referralWarning= false;
    }
    
    public void deleteSendReceipt(){
        this._has_sendReceipt= false;
    }
    
    public void deleteShowConfirmTxnScreen(){
        this._has_showConfirmTxnScreen= false;
    }
    
    /**
     * Clears the flag only: a timeout set to 30 and then deleted still reads 30 from getTimeout
     * while hasTimeout returns false.
     */
    public void deleteTimeout(){
        this._has_timeout= false;
    }
    
    /**
     * Gated by YESEFTConfig.USAflag rather than Candaflag; with USAflag false the call has no
     * effect.
     */
    public void deleteVx670printerFlag(){
        if(YESEFTConfig.USAflag){
            this._has_Vx670printerFlag= false;
        }
    }
    
    public void deleteUseAvsRules(){
        this._has_useAvsRules= false;
    }
    
    public void deleteUsePropDir(){
        this._has_usePropDir= false;
    }
    
    public void deleteWindowsSize(){
        this._has_windowsSize= false;
    }
    
    public void deleteRemoteTableClosure(){
        this._has_remoteTableClosure = false;
    }
    
    public void deleteCashAtTable(){
        this._has_cashAtTable= false;
    }

    /**
     * Returns the stored value even when hasAllowSplit is false, which for a never-set field is
     * Java's default false.
     */
    public boolean getAllowSplit() {
        return this._allowSplit;
    }

    public boolean getAllowEqualSplit() {
        return this._allowEqualSplit;
    }

    /**
     * Returns 0 both when never set and when set to 0; hasIntraMessagePort tells these two cases
     * apart.
     */
    public int getIntraMessagePort() {
        return this._intraMessagePort;
    }

    public boolean getAlwaysOnTop() {
        return this._alwaysOnTop;
    }

    /**
     * Not gated by Candaflag: it reads the field as is, and the field stays false unless
     * setAmountConfirmRequired ran while that flag was true.
     */
    public boolean getAmountConfirmRequired() {
        return this._amountConfirmRequired;
    }

    /**
     * Can return true only if setVx670printerFlag(true) ran while YESEFTConfig.USAflag was true.
     */
    public boolean getVx670printerFlag() {
        return this._Vx670printerFlag;
    }

    public boolean getAskCashBack() {
        return this._askCashBack;
    }

    public boolean getAskGratuity() {
        return this._askGratuity;
    }

    public boolean getPreConfigGratuity() {
        return this._preConfigGratuity;
    }

    public String getGratuityOption1() {
        return this._gratuityOption1;
    }

    public boolean getAutoUpgrade() {
        return this._autoUpgrade;
    }

    public boolean getAvsDetailsMandatory() {
        return this._avsDetailsMandatory;
    }

    public int getAvsRuleIndex() {
        return this._avsRuleIndex;
    }

    public String getBackGroundColor() {
        return this._backGroundColor;
    }

    public boolean getCheckUpgrade() {
        return this._checkUpgrade;
    }

    public String getClassPath() {
        return this._classPath;
    }

    /**
     * Returns "GB" until setCountry is called, because the field is initialized with that value.
     */
    public String getCountry() {
        return this._country;
    }

    public boolean getCreditOnly() {
        return this._creditOnly;
    }

    public boolean getDebug() {
        return this._debug;
    }

    public int getDeleteTransAfterMin() {
        return this._deleteTransAfterMin;
    }

    public String getEVTHost() {
        return this._EVTHost;
    }

    public int getEVTPort() {
        return this._EVTPort;
    }

    public boolean getExtendedDebug() {
        return this._extendedDebug;
    }

    public boolean getExtendedPinMessage() {
        return this._extendedPinMessage;
    }

    public String getFontName() {
        return this._fontName;
    }

    public boolean getFullScreen() {
        return this._fullScreen;
    }

    public String getInputDir() {
        return this._inputDir;
    }

    public int getInstanceId() {
        return this._instanceId;
    }

    public String getInstanceName() {
        return this._instanceName;
    }

    public int getInterfaceMethod() {
        return this._interfaceMethod;
    }

    public String getLDN() {
        return this._LDN;
    }

    /**
     * Returns "en" until setLanguage replaces it.
     */
    public String getLanguage() {
        return this._language;
    }

    public String getLeft() {
        return this._left;
    }

    public String getLogoFile() {
        return this._logoFile;
    }

    public int getMessagePort() {
        return this._messagePort;
    }

    public int getNextReceiptNumber() {
        return this._nextReceiptNumber;
    }

    public boolean getOPOSPrinterFlag() {
        return this._OPOSPrinterFlag;
    }

    public String getOutputDir() {
        return this._outputDir;
    }

    public int getPinPadPort() {
        return this._pinPadPort;
    }

    public int getPort() {
        return this._port;
    }

    public boolean getPrintReceiptFlag() {
        return this._printReceiptFlag;
    }

    public String getPrinter() {
        return this._printer;
    }

    public String getPropertiesDir() {
        return this._propertiesDir;
    }

    public String getReceiptDir() {
        return this._receiptDir;
    }

    public int getReceiptPort() {
        return this._receiptPort;
    }

    public int getReceiptWidth() {
        return this._receiptWidth;
    }

    public boolean getReferralWarning() {
        return this._referralWarning;
    }

    public boolean getSendReceipt() {
        return this._sendReceipt;
    }

    public boolean getShowConfirmTxnScreen() {
        return this._showConfirmTxnScreen;
    }

    /**
     * Returns the raw int; 0 is both the Java default and a possible set value.
     */
    public int getTimeout() {
        return this._timeout;
    }

    public String getTop() {
        return this._top;
    }

    public boolean getUseAvsRules() {
        return this._useAvsRules;
    }

    public boolean getUsePropDir() {
        return this._usePropDir;
    }

    public String getWatermark() {
        return this._watermark;
    }

    public int getWindowsSize() {
        return this._windowsSize;
    }

    public boolean getRemoteTableClosure() {
        return this._remoteTableClosure;
    }

    public boolean getCashAtTable() {
        return this._cashAtTable;
    }

    /**
     * False until setVx670printerFlag runs with YESEFTConfig.USAflag true, whatever value was
     * passed on earlier calls.
     */
    public boolean hasVx670printerFlag() {
        return this._has_Vx670printerFlag;
    }

    public boolean hasAllowSplit() {
        return this._has_allowSplit;
    }

    public boolean hasAllowEqualSplit() {
        return this._has_allowEqualSplit;
    }

    public boolean hasIntraMessagePort() {
        return this._has_intraMessagePort;
    }

    public boolean hasAlwaysOnTop() {
        return this._has_alwaysOnTop;
    }

    /**
     * Becomes true only through setAmountConfirmRequired under Candaflag, and false again only
     * through deleteAmountConfirmRequired under the same flag.
     */
    public boolean hasAmountConfirmRequired() {
        return this._has_amountConfirmRequired;
    }

    public boolean hasAskCashBack() {
        return this._has_askCashBack;
    }

    public boolean hasAskGratuity() {
        return this._has_askGratuity;
    }

    public boolean hasPreConfigGratuity() {
        return this._has_preConfigGratuity;
    }

    public boolean hasGratuityOption1() {
        return this._has_gratuityOption1;
    }

    public boolean hasAutoUpgrade() {
        return this._has_autoUpgrade;
    }

    public boolean hasAvsDetailsMandatory() {
        return this._has_avsDetailsMandatory;
    }

    public boolean hasAvsRuleIndex() {
        return this._has_avsRuleIndex;
    }

    public boolean hasCheckUpgrade() {
        return this._has_checkUpgrade;
    }

    public boolean hasCreditOnly() {
        return this._has_creditOnly;
    }

    public boolean hasDebug() {
        return this._has_debug;
    }

    public boolean hasDeleteTransAfterMin() {
        return this._has_deleteTransAfterMin;
    }

    public boolean hasEVTPort() {
        return this._has_EVTPort;
    }

    public boolean hasExtendedDebug() {
        return this._has_extendedDebug;
    }

    public boolean hasExtendedPinMessage() {
        return this._has_extendedPinMessage;
    }

    public boolean hasFullScreen() {
        return this._has_fullScreen;
    }

    public boolean hasInstanceId() {
        return this._has_instanceId;
    }

    public boolean hasInterfaceMethod() {
        return this._has_interfaceMethod;
    }

    public boolean hasMessagePort() {
        return this._has_messagePort;
    }

    public boolean hasNextReceiptNumber() {
        return this._has_nextReceiptNumber;
    }

    public boolean hasOPOSPrinterFlag() {
        return this._has_OPOSPrinterFlag;
    }

    public boolean hasPinPadPort() {
        return this._has_pinPadPort;
    }

    public boolean hasPort() {
        return this._has_port;
    }

    public boolean hasPrintReceiptFlag() {
        return this._has_printReceiptFlag;
    }

    /**
     * Raised by setReceiptPort and lowered by deleteReceiptPort, which sits further down among the
     * read-receipt methods.
     */
    public boolean hasReceiptPort() {
        return this._has_receiptPort;
    }

    public boolean hasReceiptWidth() {
        return this._has_receiptWidth;
    }

    public boolean hasReferralWarning() {
        return this._has_referralWarning;
    }

    public boolean hasSendReceipt() {
        return this._has_sendReceipt;
    }

    public boolean hasShowConfirmTxnScreen() {
        return this._has_showConfirmTxnScreen;
    }

    public boolean hasTimeout() {
        return this._has_timeout;
    }

    public boolean hasUseAvsRules() {
        return this._has_useAvsRules;
    }

    public boolean hasUsePropDir() {
        return this._has_usePropDir;
    }

    public boolean hasWindowsSize() {
        return this._has_windowsSize;
    }

    public boolean hasRemoteTableClosure() {
        return this._has_remoteTableClosure;
    }

    public boolean hasCashAtTable() {
        return this._has_cashAtTable;
    }

    /**
     * Turns the ValidationException from validate into false; any unchecked exception thrown
     * during validation still reaches the caller.
     */
    public boolean isValid() {
        try {
            this.validate();
        } catch (ValidationException vex) {
            return false;
        }
        return true;
    }
    
    /**
     * Writes this object as XML to the Writer through Castor's static Marshaller.marshal; the
     * checked Castor exceptions from that call pass through unchanged.
     */
    public void marshal(Writer out) throws MarshalException, ValidationException {
        Marshaller.marshal(this, out);
    }

    /**
     * Same as the Writer form but delivers the XML as SAX events to the ContentHandler, which adds
     * IOException to what may be thrown.
     */
    public void marshal(ContentHandler handler) throws IOException, MarshalException, ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * Only while YESEFTConfig.USAflag is true does this store the value and raise the flag;
     * otherwise both fields keep their earlier state, so setVx670printerFlag(true) with USAflag
     * false leaves getVx670printerFlag false on a new object.
     */
    public void setVx670printerFlag(boolean Vx670printerFlag) {
        if(YESEFTConfig.USAflag)
        {
            this._Vx670printerFlag = Vx670printerFlag;
            this._has_Vx670printerFlag = true;
        }
    }

    /**
     * Stores the value and raises the flag together, so hasAllowSplit is true even when false is
     * passed.
     */
    public void setAllowSplit(boolean allowSplit) {
        this._allowSplit = allowSplit;
        this._has_allowSplit = true;
    }

    public void setAllowEqualSplit(boolean allowEqualSplit) {
        this._allowEqualSplit = allowEqualSplit;
        this._has_allowEqualSplit = true;
    }

    /**
     * The parameter is spelled intraMesagePort; it is stored as given with no range check, so a
     * negative port or one above 65535 is kept.
     */
    public void setIntraMessagePort(int intraMesagePort) {
        this._intraMessagePort = intraMesagePort;
        this._has_intraMessagePort = true;
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        this._alwaysOnTop = alwaysOnTop;
        this._has_alwaysOnTop = true;
    }

    /**
     * Gated by YESEFTConfig.Candaflag: setAmountConfirmRequired(true) with that flag false leaves
     * both getAmountConfirmRequired and hasAmountConfirmRequired false on a new object.
     */
    public void setAmountConfirmRequired(boolean amountConfirmRequired) {
        if(YESEFTConfig.Candaflag)
        {
            this._amountConfirmRequired = amountConfirmRequired;
            this._has_amountConfirmRequired = true;
        }
    }

    /**
     * Same Candaflag gate as setAmountConfirmRequired; the value is dropped, not queued, when the
     * flag is off.
     */
    public void setAskCashBack(boolean askCashBack) {
        if(YESEFTConfig.Candaflag)
        {
            this._askCashBack = askCashBack;
            this._has_askCashBack = true;
        }
    }

    public void setAskGratuity(boolean askGratuity) {
        this._askGratuity = askGratuity;
        this._has_askGratuity = true;
    }

    public void setPreConfigGratuity(boolean preConfigGratuity) {
        this._preConfigGratuity = preConfigGratuity;
        this._has_preConfigGratuity = true;
    }

    /**
     * Accepts null and still raises the flag, so hasGratuityOption1 can be true while
     * getGratuityOption1 returns null.
     */
    public void setGratuityOption1(String gratuityOption1) {
        this._gratuityOption1 = gratuityOption1;
        this._has_gratuityOption1 = true;
    }

    public void setAutoUpgrade(boolean autoUpgrade) {
        this._autoUpgrade = autoUpgrade;
        this._has_autoUpgrade = true;
    }

    public void setAvsDetailsMandatory(boolean avsDetailsMandatory) {
        this._avsDetailsMandatory = avsDetailsMandatory;
        this._has_avsDetailsMandatory = true;
    }

    public void setAvsRuleIndex(int avsRuleIndex) {
        this._avsRuleIndex = avsRuleIndex;
        this._has_avsRuleIndex = true;
    }

    /**
     * Plain assignment with no flag; passing null makes getBackGroundColor return null again.
     */
    public void setBackGroundColor(String backGroundColor) {
        this._backGroundColor = backGroundColor;
    }

    public void setCheckUpgrade(boolean checkUpgrade) {
        this._checkUpgrade = checkUpgrade;
        this._has_checkUpgrade = true;
    }

    public void setClassPath(String classPath) {
        this._classPath = classPath;
    }

    /**
     * Overwrites the "GB" default; after a null is passed, the only way back to it is to set "GB"
     * again.
     */
    public void setCountry(String country) {
        this._country = country;
    }

    /**
     * Gated by YESEFTConfig.Candaflag like setAmountConfirmRequired and setAskCashBack.
     */
    public void setCreditOnly(boolean creditOnly) {
        if(YESEFTConfig.Candaflag)
        {
            this._creditOnly = creditOnly;
            this._has_creditOnly = true;
        }
    }

    public void setDebug(boolean debug) {
        this._debug = debug;
        this._has_debug = true;
    }

    public void setDeleteTransAfterMin(int deleteTransAfterMin) {
        this._deleteTransAfterMin = deleteTransAfterMin;
        this._has_deleteTransAfterMin = true;
    }

    public void setEVTHost(String EVTHost) {
        this._EVTHost = EVTHost;
    }

    public void setEVTPort(int EVTPort) {
        this._EVTPort = EVTPort;
        this._has_EVTPort = true;
    }

    public void setExtendedDebug(boolean extendedDebug) {
        this._extendedDebug = extendedDebug;
        this._has_extendedDebug = true;
    }

    public void setExtendedPinMessage(boolean extendedPinMessage) {
        this._extendedPinMessage = extendedPinMessage;
        this._has_extendedPinMessage = true;
    }

    public void setFontName(String fontName) {
        this._fontName = fontName;
    }

    public void setFullScreen(boolean fullScreen) {
        this._fullScreen = fullScreen;
        this._has_fullScreen = true;
    }

    public void setInputDir(String inputDir) {
        this._inputDir = inputDir;
    }

    public void setInstanceId(int instanceId) {
        this._instanceId = instanceId;
        this._has_instanceId = true;
    }

    public void setInstanceName(String instanceName) {
        this._instanceName = instanceName;
    }

    public void setInterfaceMethod(int interfaceMethod) {
        this._interfaceMethod = interfaceMethod;
        this._has_interfaceMethod = true;
    }

    public void setLDN(String LDN) {
        this._LDN = LDN;
    }

    /**
     * Overwrites the "en" default with whatever is passed, null included.
     */
    public void setLanguage(String language) {
        this._language = language;
    }

    public void setLeft(String left) {
        this._left = left;
    }

    public void setLogoFile(String logoFile) {
        this._logoFile = logoFile;
    }

    public void setMessagePort(int messagePort) {
        this._messagePort = messagePort;
        this._has_messagePort = true;
    }

    /**
     * Stores the number as given, with no increment or bound check.
     */
    public void setNextReceiptNumber(int nextReceiptNumber) {
        this._nextReceiptNumber = nextReceiptNumber;
        this._has_nextReceiptNumber = true;
    }

    public void setOPOSPrinterFlag(boolean OPOSPrinterFlag) {
        this._OPOSPrinterFlag = OPOSPrinterFlag;
        this._has_OPOSPrinterFlag = true;
    }

    public void setOutputDir(String outputDir) {
        this._outputDir = outputDir;
    }

    public void setPinPadPort(int pinPadPort) {
        this._pinPadPort = pinPadPort;
        this._has_pinPadPort = true;
    }

    public void setPort(int port) {
        this._port = port;
        this._has_port = true;
    }

    public void setPrintReceiptFlag(boolean printReceiptFlag) {
        this._printReceiptFlag = printReceiptFlag;
        this._has_printReceiptFlag = true;
    }

    public void setPrinter(String printer) {
        this._printer = printer;
    }

    public void setPropertiesDir(String propertiesDir) {
        this._propertiesDir = propertiesDir;
    }

    public void setReceiptDir(String receiptDir) {
        this._receiptDir = receiptDir;
    }

    /**
     * The flag raised here is cleared by deleteReceiptPort.
     */
    public void setReceiptPort(int receiptPort) {
        this._receiptPort = receiptPort;
        this._has_receiptPort = true;
    }

    public void setReceiptWidth(int receiptWidth) {
        this._receiptWidth = receiptWidth;
        this._has_receiptWidth = true;
    }

    public void setReferralWarning(boolean referralWarning) {
        this._referralWarning = referralWarning;
        this._has_referralWarning = true;
    }

    public void setSendReceipt(boolean sendReceipt) {
        this._sendReceipt = sendReceipt;
        this._has_sendReceipt = true;
    }

    public void setShowConfirmTxnScreen(boolean showConfirmTxnScreen) {
        this._showConfirmTxnScreen = showConfirmTxnScreen;
        this._has_showConfirmTxnScreen = true;
    }

    public void setTimeout(int timeout) {
        this._timeout = timeout;
        this._has_timeout = true;
    }

    public void setTop(String top) {
        this._top = top;
    }

    public void setUseAvsRules(boolean useAvsRules) {
        this._useAvsRules = useAvsRules;
        this._has_useAvsRules = true;
    }

    public void setUsePropDir(boolean usePropDir) {
        this._usePropDir = usePropDir;
        this._has_usePropDir = true;
    }

    public void setWatermark(String watermark) {
        this._watermark = watermark;
    }

    public void setWindowsSize(int windowsSize) {
        this._windowsSize = windowsSize;
        this._has_windowsSize = true;
    }

    /**
     * Raises the flag even when false is passed, so hasPrintMerchantReceipt then reports true.
     */
    public void setPrintMerchantReceipt(boolean printMerchantReceipt){
        this._printMerchantReceipt = printMerchantReceipt;
        this._has_printMerchantReceipt = true;
    }
    
    public boolean getPrintMerchantReceipt(){
        return this._printMerchantReceipt;
    }
    
    public boolean hasPrintMerchantReceipt(){
        return this._has_printMerchantReceipt;
    }
    
    public void deletePrintMerchantReceipt(){
        this._has_printMerchantReceipt = false;
    }
            
    /**
     * Static factory: Castor builds a new object from the XML read from reader, and the result is
     * cast back to this class; checked Castor exceptions from the read reach the caller.
     */
    public static InstanceConfiguration unmarshal(Reader reader) throws MarshalException, ValidationException {
        return (InstanceConfiguration) Unmarshaller.unmarshal(InstanceConfiguration.class, reader);
    }

    /**
     * Creates a new Castor Validator on each call and checks this object with it, throwing
     * ValidationException when the check fails; isValid relies on this.
     */
    public void validate() throws ValidationException {
        Validator validator = new Validator();
        validator.validate(this);
    }
    
    boolean hasTop() {
        boolean _top= true;
        return _top;
    }
    
    void deleteTop(){
        
    }

    boolean hasLeft() {
        boolean _left= true;
        return _left;
    }
    
    void deleteLeft(){
        throw new UnsupportedOperationException("Not yet implemented");
    }
   
    /**
     * Stores the argument, named printMerchantReceipt, into _intraMessageFlag and raises
     * _has_intraMessageFlag; the merchant-receipt fields are not touched.
     */
    public void setIntraMessageFlag(boolean printMerchantReceipt){
        this._intraMessageFlag = printMerchantReceipt;
        this._has_intraMessageFlag = true;
    }
    
    public boolean getIntraMessageFlag(){
        return this._intraMessageFlag;
    }
    
    public boolean hasIntraMessageFlag(){
        return this._has_intraMessageFlag;
    }
    
    public void deleteIntraMessageFlag(){
        this._has_intraMessageFlag = false;
    } 
    /**
     * Lowers only the flag; getCustRecepitPrompt keeps returning the stored value, which is true
     * on a new object.
     */
    public void deleteCustRecepitPrompt()
    {
        this._has_custRecepitPrompt=false;
    }
    public boolean getCustRecepitPrompt()
    {
        return this._custRecepitPrompt;
    }
    public boolean hasCustRecepitPrompt()
    {
        return this._has_custRecepitPrompt;
    }
    
    /**
     * After setCustRecepitPrompt(false), getCustRecepitPrompt returns false and
     * hasCustRecepitPrompt returns true; the initial true is gone.
     */
    public void setCustRecepitPrompt(boolean custRecepitPrompt)
    {
        this._custRecepitPrompt=custRecepitPrompt;
        this._has_custRecepitPrompt=true;
    }
    public void deletePrintDuplicateReceipt()
    {
        this._has_printDuplicateReceipt = false;
    }
    public boolean getPrintDuplicateReceipt()
    {
        return this._printDuplicateReceipt;
    }
    public boolean hasPrintDuplicateReceipt()
    {
       return this._has_printDuplicateReceipt;
    }
    public void setPrintDuplicateReceipt(boolean printDuplicateReceipt)
    {
        this._printDuplicateReceipt=printDuplicateReceipt;
        this._has_printDuplicateReceipt=true;
    }
  
   public void deletePresetNoFlag()
    {
        this._has_presetNoFlag=false;
    }
    public boolean getPresetNoFlag()
    {
        return this._presetNoFlag;
    }
    public boolean hasPresetNoFlag()
    {
       return this._has_presetNoFlag;
    }
    public void setPresetNoFlag(boolean presetNoFlag)
    {
        this._presetNoFlag=presetNoFlag;
        this._has_presetNoFlag=true;
    }
   
   /**
    * Stores the timeout as given, so zero or negative values are kept, and raises the flag
    * regardless.
    */
   public void setEposReceiptTimeOut(int eposReceiptTimeOut)
   {
       this._eposReceiptTimeOut=eposReceiptTimeOut;
       this._has_eposReceiptTimeOut=true;
   }
   
   public int getEposReceiptTimeOut()
   {
       return this._eposReceiptTimeOut;
   }
   
   public boolean hasEposReceiptTimeOut()
   {
       return this._has_eposReceiptTimeOut;
   }
   /**
    * Spelled deleteEposReceiptTimeout, which differs in case from setEposReceiptTimeOut and
    * hasEposReceiptTimeOut; it clears only the flag.
    */
   public void deleteEposReceiptTimeout()
  {
      this._has_eposReceiptTimeOut=false;
  }
   
   public void setCheckReadReceipt(boolean checkReadReceipt)
   {
       this._checkReadReceipt=checkReadReceipt;
       this._has_checkReadReceipt=true;
   }
   
   public boolean hasCheckReadReceipt()
   {
       return this._has_checkReadReceipt;
   }
   
   public boolean getCheckReadReceipt()
   {
       return this._checkReadReceipt;
   }     
  /**
   * Spelled with a lower-case c; it clears only _has_checkReadReceipt and leaves the stored value.
   */
  public void deletecheckReadReceipt()
  {
      this._has_checkReadReceipt=false;
  }
  
  
  /**
   * A null file name still raises _has_readReceiptFile.
   */
  public void setReadReceiptFile(String readReceiptFile)
  {
      this._readReceiptFile=readReceiptFile;
      this._has_readReceiptFile=true;
  }
  public String getReadReceiptFile()
  {
      return this._readReceiptFile;
  }
  public boolean hasReadReceiptFile()
  {
      return this._has_readReceiptFile;
  }
  /**
   * Spelled deleterReadReceiptFile; it clears the file flag and leaves the name in place.
   */
  public void deleterReadReceiptFile()
  {
      this._has_readReceiptFile=false;
  }
  
  /**
   * Raises _has_readReceiptPort; deleteReceiptPort just below clears _has_receiptPort instead, so
   * it does not change what hasReadReceiptPort returns.
   */
  public void setReadReceiptPort(int readReceiptPort)
  {
      this._readReceiptPort=readReceiptPort;
      this._has_readReceiptPort=true;
  }
  public int getReadReceiptPort()
  {
      return this._readReceiptPort;
  }
  public boolean hasReadReceiptPort()
  {
      return this._has_readReceiptPort;
  }
  /**
   * Clears the flag raised by setReceiptPort, not the one raised by setReadReceiptPort;
   * _receiptPort keeps its value.
   */
  public void deleteReceiptPort()
  {
      this._has_receiptPort=false;
  }
  
  /**
   * Raises _has_ReadReceipt, with a capital R, which hasReadReceipt reads and deleterReadReceipt
   * clears.
   */
  public void setReadReceipt(boolean readReceipt)
  {
      this._readReceipt=readReceipt;
      this._has_ReadReceipt=true;
  }
  
  public boolean getReadReceipt()
  {
      return this._readReceipt;
  }
  
  public boolean hasReadReceipt()
  {
      return this._has_ReadReceipt;
  }
  public void deleterReadReceipt()
  {
      this._has_ReadReceipt=false;
  }
  public void deleteNumberOfLogFiles(){
      this._has_numberOfLogFiles = false;
  }
  public int getNumberOfLogFiles(){
      return this._numberOfLogFiles;
  }
  public boolean hasNumberOfLogFiles(){
      return this._has_numberOfLogFiles;
  }
  /**
   * No lower bound: setNumberOfLogFiles(0) stores 0 and raises the flag, and
   * deleteNumberOfLogFiles does not restore the initial 20.
   */
  public void setNumberOfLogFiles(int numberOfLogFiles){
      this._numberOfLogFiles = numberOfLogFiles;
      this._has_numberOfLogFiles = true;
  }
  /**
   * Raises the flag even for false, so hasRemoteTableClosure then reports true.
   */
  public void setRemoteTableClosure(boolean remoteTableClosure){
      this._remoteTableClosure = remoteTableClosure;
      this._has_remoteTableClosure = true;
  }
  
  public void setCashAtTable(boolean cashAtTable){
      this._cashAtTable = cashAtTable;
      this._has_cashAtTable = true;
  }
  
    public boolean getOptWaiterId() {
        return this._optWaiterId;
    }

    /**
     * Independent of setWaiterId; setting one leaves the other's value and flag unchanged.
     */
    public void setOptWaiterId(boolean optWaiterId) {
        this._optWaiterId = optWaiterId;
        this._has_optWaiterId = true;
    }
    
    public boolean hasOptWaiterId() {
        return this._has_optWaiterId;
    }
    
    public void deleteOptWaiterId() {
        this._has_optWaiterId = false;
    }
    
     public boolean getWaiterId() {
        return this._waiterId;
    }

    public void setWaiterId(boolean waiterId) {
        this._waiterId = waiterId;
        this._has_WaiterId = true;
    }
    
    public boolean hasWaiterId() {
        return this._has_WaiterId;
    }
    
    public void deleteWaiterId() {
        this._has_WaiterId = false;
    }
    
    public void deleteComport(){
        this._has_Comport = false;
    }
    
    public boolean hasComport(){
        return this._has_Comport;
    }
    
    public String getComport(){
        return this._comport;
    }
    
    /**
     * Stores the name as given, null included, and raises _has_Comport.
     */
    public void setComport(String comport){
        this._comport = comport;
        this._has_Comport = true;
    }
    
    public boolean hasIPAddress(){
        return this._has_ip;
    }
    
     public String getIPAddress(){
        return this._ip;
    }
     
     /**
      * The parameter has the same name as the field _ip, which is why the assignment needs this.
      * to reach the field.
      */
     public void setIPAddress(String _ip){
        this._ip = _ip;
        this._has_ip = true;
    }
     
    public void deleteIPAddress(){
        this._has_ip = false;
    }
    
    public String getPresetValue()
    {
        return this.presetValue;
    }
    
    /**
     * Raises _has_PresetValue, which has_PresetValue reports; that accessor keeps the underscore,
     * unlike most has methods here.
     */
    public void setPresetValue(String presetValue)
    {
        this.presetValue=presetValue;
        this._has_PresetValue=true;
    }

    public boolean has_PresetValue() {
        return _has_PresetValue;
    }
    public void deletePresetValue()
    {
        this._has_PresetValue=false;
    }
    
    public String getMerchantID()
    {
        return this._merchantID;
    }
    
    /**
     * The parameter shares the field's name _merchantID, so this. is needed to reach the field.
     */
    public void setMerchantID(String _merchantID)
    {
        this._merchantID= _merchantID;
        this._has_merchantID=true;
    }

    public boolean has_MerchantID() {
        return _has_merchantID;
    }
    public void deleteMerchantID()
    {
        this._has_merchantID=false;
    }
    
    public String getTerminalID()
    {
        return this._terminalID;
    }
    
    /**
     * Raises _has_terminalID; has_TerminalID reports it, and deleteTerminalID clears it without
     * nulling _terminalID.
     */
    public void setTerminalID(String terminalID)
    {
        this._terminalID=terminalID;
        this._has_terminalID=true;
    }

    public boolean has_TerminalID() {
        return _has_terminalID;
    }
    public void deleteTerminalID()
    {
        this._has_terminalID=false;
    }
    
    public String getPinpadName()
    {
        return this._pinpadName;
    }
    
    /**
     * Raises _has_pinpadName even for null; deletePinpadName later clears only the flag.
     */
    public void setPinpadName(String pinpadName)
    {
        this._pinpadName=pinpadName;
        this._has_pinpadName=true;
    }

    public boolean has_PinpadName() {
        return _has_pinpadName;
    }
    public void deletePinpadName()
    {
        this._has_pinpadName=false;
    }

    /**
     * The EPOS receipt settings of the file (EposReceipt, EposReceiptInterface, EposReceiptDir,
     * EposReceiptPort) as text, as AutoConfig.xml and the export carry them; by default off and
     * blank.
     */
    private String _eposReceipt = "false", _eposReceiptInterface = "", _eposReceiptDir = "", _eposReceiptPort = "";

    /**
     * The value is a String, so callers compare or parse text rather than read a boolean.
     */
    public String getEposReceipt() {
        return _eposReceipt;
    }

    /**
     * No flag: setting null makes getEposReceipt return null rather than the initial text.
     */
    public void setEposReceipt(String eposReceipt) {
        this._eposReceipt = eposReceipt;
    }

    /**
     * Returns the empty string, not null, until set.
     */
    public String getEposReceiptInterface() {
        return _eposReceiptInterface;
    }

    public void setEposReceiptInterface(String eposReceiptInterface) {
        this._eposReceiptInterface = eposReceiptInterface;
    }

    public String getEposReceiptDir() {
        return _eposReceiptDir;
    }

    public void setEposReceiptDir(String eposReceiptDir) {
        this._eposReceiptDir = eposReceiptDir;
    }

    /**
     * The port is kept as text with no numeric check here, so a value that is not a number is
     * stored and returned as it is.
     */
    public String getEposReceiptPort() {
        return _eposReceiptPort;
    }

    public void setEposReceiptPort(String eposReceiptPort) {
        this._eposReceiptPort = eposReceiptPort;
    }
}
