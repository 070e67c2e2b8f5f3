package config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB binds one InstanceConfiguration element to this class, reading and writing fields directly
 * rather than through the getters and setters, so renaming an accessor has no effect on the XML
 * but renaming a field annotation's constant does.
 */
@XmlRootElement(name = "InstanceConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class AutoInstance {

    /**
     * Every element name comes from ConfigConstants, so changing a constant there renames the XML
     * tag and silently stops older files from populating the field.
     */
    @XmlElement(name = ConfigConstants.PROPERTIES_DIR)
    private String propertiesDir;

    /**
     * All values are kept as raw strings exactly as they appear in the file; an absent element
     * leaves the field null, and callers must parse and apply defaults themselves.
     */
    @XmlElement(name = ConfigConstants.PRINT_RECEIPT_FLAG)
    private String printReceiptFlag;

    /**
     * The field is spelled eVTPort while its accessors are getEvtPort and setEvtPort; with field
     * access the spelling does not matter to the XML.
     */
    @XmlElement(name = ConfigConstants.EVT_PORT)
    private String eVTPort;

    /**
     * Read as text; the default in ConfigConstants is DEFAULT_DELETE_TRANS_AFTER_MIN, 30.
     */
    @XmlElement(name = ConfigConstants.DELETE_TRANS_AFTER_MIN)
    private String deleteTransAfterMin;

    @XmlElement(name = ConfigConstants.INSTANCEID)
    private String instanceId;

    @XmlElement(name = ConfigConstants.CLASS_PATH)
    private String classPath;

    @XmlElement(name = ConfigConstants.PRINTER)
    private String printer;

    @XmlElement(name = ConfigConstants.EVT_HOST)
    private String evtHost;

    /**
     * Stored as text; ConfigConstants.DEFAULT_RESPONSE_TIMEOUT is 120 when a caller falls back to
     * a default.
     */
    @XmlElement(name = ConfigConstants.TIMEOUT)
    private String timeout;

    @XmlElement(name = ConfigConstants.LANGUAGE)
    private String language;

    @XmlElement(name = ConfigConstants.COUNTRY)
    private String country;

    @XmlElement(name = ConfigConstants.ASK_GRATUITY)
    private String askGratuity;

    @XmlElement(name = ConfigConstants.PRE_CONFIGURE_GRATUITY)
    private String preConfigureGratuity;

    /**
     * Held as one comma-joined string, matching the shape of
     * DEFAULT_PRE_CONFIGURE_GRATUITY_OPTION, "0,0,0".
     */
    @XmlElement(name = ConfigConstants.GRATUITY_OPTIONS)
    private String gratuityOptions;

    @XmlElement(name = ConfigConstants.DEBUG)
    private String debug;

    @XmlElement(name = ConfigConstants.EXTENDED_DEBUG)
    private String extendedDebug;

    @XmlElement(name = ConfigConstants.RECEIPT_DIRECTORY)
    private String receiptDir;

    /**
     * Numeric text; DEFAULT_RECEIPT_WIDTH is 32.
     */
    @XmlElement(name = ConfigConstants.RECEIPT_WIDTH)
    private String receiptWidth;

    @XmlElement(name = ConfigConstants.SEND_RECEIPT)
    private String sendReceipt;

    @XmlElement(name = ConfigConstants.RECEIPT_PORT)
    private String receiptPort;

    /**
     * Compared with ConfigConstants where SOCKET_INTERFACE is 0 and FILE_INTERFACE is 1, so a
     * caller parsing this gets an int in that pair.
     */
    @XmlElement(name = ConfigConstants.INTERFACE_METHOD)
    private String interfaceMethod;

    @XmlElement(name = ConfigConstants.INPUT_DIR)
    private String inputDir;

    @XmlElement(name = ConfigConstants.OUTPUT_DIR)
    private String outputDir;

    @XmlElement(name = ConfigConstants.INTRA_MESSAGE_PORT)
    private String intraMessagePort;

    @XmlElement(name = ConfigConstants.PORT)
    private String port;

    @XmlElement(name = ConfigConstants.USE_AVS_RULES)
    private String useAvsRules;

    @XmlElement(name = ConfigConstants.AVS_DETAILS_MANDATORY)
    private String avsDetailsMandatory;

    @XmlElement(name = ConfigConstants.AVS_RULE_INDEX)
    private String avsRuleIndex;

    /**
     * Kept as a string, so incrementing the receipt number means parsing, adding one and writing
     * the text back.
     */
    @XmlElement(name = ConfigConstants.NEXT_RECEIPT_NUMBER)
    private String nextReceiptNumber;

    @XmlElement(name = ConfigConstants.AUTO_UPGRADE)
    private String autoUpgrade;

    @XmlElement(name = ConfigConstants.ALLOW_SPLIT)
    private String allowSplit;

    @XmlElement(name = ConfigConstants.ALLOW_EQUAL_SPLIT)
    private String allowEqualSplit;

    @XmlElement(name = ConfigConstants.REMOTE_TABLE_CLOSURE)
    private String remoteTableClosure;

    /**
     * The constant is named CASE_AT_TABLE but its value is the tag "CashAtTable", which is what
     * the XML uses.
     */
    @XmlElement(name = ConfigConstants.CASE_AT_TABLE)
    private String cashAtTable;

    @XmlElement(name = ConfigConstants.SHOW_CONFIRM_TXN_SCREEN)
    private String showConfirmTxnScreen;

    @XmlElement(name = ConfigConstants.PINPAD_PORT)
    private String pinPadPort;

    @XmlElement(name = ConfigConstants.PRESETNO_FLAG)
    private String presetNoFlag;

    @XmlElement(name = ConfigConstants.EPOS_RECEIPT)
    private String eposReceipt;

    @XmlElement(name = ConfigConstants.INTRA_MESSAGE_FLAG)
    private String intraMessageFlag;

    @XmlElement(name = ConfigConstants.EPOS_RECEIPT_DIR)
    private String eposReceiptDir;

    @XmlElement(name = ConfigConstants.EPOS_RECEIPT_PORT)
    private String eposReceiptPort;

    /**
     * Compared with EPOS_RECEIPT_SOCKET_INTERFACE "true" and EPOS_RECEIPT_DIRECTORY_INTERFACE
     * "false", so the text is a boolean word, not an interface name.
     */
    @XmlElement(name = ConfigConstants.EPOS_RECEIPT_INTERFACE)
    private String eposReceiptInterface;

    @XmlElement(name = ConfigConstants.PRINT_DUPLICATE_RECEIPT_TAG)
    private String printDuplicateReceipt;

    /**
     * The field and accessor spell Recepit while the XML tag is "CustReceiptPrompt"; callers must
     * use the accessor spelling.
     */
    @XmlElement(name = ConfigConstants.CUSTOMER_RECEIPT_PROMPT_TAG)
    private String custRecepitPrompt;

    @XmlElement(name = ConfigConstants.PRINT_MERCHANT_RECEIPT_TAG)
    private String printMerchantReceipt;

    @XmlElement(name = ConfigConstants.NUMBER_LOG_FILES)
    private String numberOfLogFiles;

    /**
     * OptWaiterId and WaiterId are separate elements with separate fields; setting one does not
     * change the other.
     */
    @XmlElement(name = ConfigConstants.OPT_WAITERID)
    private String optWaiterId;
    
    @XmlElement(name = ConfigConstants.WAITER_ID)
    private String waiterId;

    @XmlElement(name = ConfigConstants.COM_PORT)
    private String comport;

    @XmlElement(name = ConfigConstants.PRESET_VALUE)
    private String presetValue;
    
    @XmlElement(name = ConfigConstants.IP_ADDRESS)
    private String ipAddress;
    
    @XmlElement(name = ConfigConstants.MERCHANT_ID)
    private String merchantID;
    
    @XmlElement(name = ConfigConstants.TERMINAL_ID)
    private String terminalID;
    
    @XmlElement(name = ConfigConstants.PINPAD_NAME)
    private String pinpadName;
    
    /**
     * @return the classPath
     */
    public String getClassPath() {
        return classPath;
    }

    /**
     * @param classPath the classPath to set
     */
    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    /**
     * @return the printer
     */
    public String getPrinter() {
        return printer;
    }

    /**
     * @param printer the printer to set
     */
    public void setPrinter(String printer) {
        this.printer = printer;
    }

    /**
     * @return the evtPort
     */
    public String getEvtPort() {
        return eVTPort;
    }

    /**
     * @param evtPort the evtPort to set
     */
    public void setEvtPort(String evtPort) {
        this.eVTPort = evtPort;
    }

    /**
     * @return the evtHost
     */
    public String getEvtHost() {
        return evtHost;
    }

    /**
     * @param evtHost the evtHost to set
     */
    public void setEvtHost(String evtHost) {
        this.evtHost = evtHost;
    }

    /**
     * @return the timeout
     */
    public String getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }
    
    
    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @param language the language to set
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * @return the country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @param country the country to set
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * @return the askGratuity
     */
    public String getAskGratuity() {
        return askGratuity;
    }

    /**
     * @param askGratuity the askGratuity to set
     */
    public void setAskGratuity(String askGratuity) {
        this.askGratuity = askGratuity;
    }

    /**
     * @return the preConfigureGratuity
     */
    public String getPreConfigureGratuity() {
        return preConfigureGratuity;
    }

    /**
     * @param preConfigureGratuity the preConfigureGratuity to set
     */
    public void setPreConfigureGratuity(String preConfigureGratuity) {
        this.preConfigureGratuity = preConfigureGratuity;
    }

    /**
     * @return the gratuityOptions
     */
    public String getGratuityOptions() {
        return gratuityOptions;
    }

    /**
     * @param gratuityOptions the gratuityOptions to set
     */
    public void setGratuityOptions(String gratuityOptions) {
        this.gratuityOptions = gratuityOptions;
    }

    /**
     * @return the debug
     */
    public String getDebug() {
        return debug;
    }

    /**
     * @param debug the debug to set
     */
    public void setDebug(String debug) {
        this.debug = debug;
    }

    /**
     * @return the extendedDebug
     */
    public String getExtendedDebug() {
        return extendedDebug;
    }

    /**
     * @param extendedDebug the extendedDebug to set
     */
    public void setExtendedDebug(String extendedDebug) {
        this.extendedDebug = extendedDebug;
    }

    /**
     * @return the receiptDir
     */
    public String getReceiptDir() {
        return receiptDir;
    }

    /**
     * @param receiptDir the receiptDir to set
     */
    public void setReceiptDir(String receiptDir) {
        this.receiptDir = receiptDir;
    }

    /**
     * @return the receiptWidth
     */
    public String getReceiptWidth() {
        return receiptWidth;
    }

    /**
     * @param receiptWidth the receiptWidth to set
     */
    public void setReceiptWidth(String receiptWidth) {
        this.receiptWidth = receiptWidth;
    }

    /**
     * @return the sendReceipt
     */
    public String getSendReceipt() {
        return sendReceipt;
    }

    /**
     * @param sendReceipt the sendReceipt to set
     */
    public void setSendReceipt(String sendReceipt) {
        this.sendReceipt = sendReceipt;
    }

    /**
     * @return the receiptPort
     */
    public String getReceiptPort() {
        return receiptPort;
    }

    /**
     * @param receiptPort the receiptPort to set
     */
    public void setReceiptPort(String receiptPort) {
        this.receiptPort = receiptPort;
    }

    /**
     * @return the interfaceMethod
     */
    public String getInterfaceMethod() {
        return interfaceMethod;
    }

    /**
     * @param interfaceMethod the interfaceMethod to set
     */
    public void setInterfaceMethod(String interfaceMethod) {
        this.interfaceMethod = interfaceMethod;
    }

    /**
     * @return the inputDir
     */
    public String getInputDir() {
        return inputDir;
    }

    /**
     * @param inputDir the inputDir to set
     */
    public void setInputDir(String inputDir) {
        this.inputDir = inputDir;
    }

    /**
     * @return the outputDir
     */
    public String getOutputDir() {
        return outputDir;
    }

    /**
     * @param outputDir the outputDir to set
     */
    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * @return the intraMessagePort
     */
    public String getIntraMessagePort() {
        return intraMessagePort;
    }

    /**
     * @param intraMessagePort the intraMessagePort to set
     */
    public void setIntraMessagePort(String intraMessagePort) {
        this.intraMessagePort = intraMessagePort;
    }

    /**
     * @return the port
     */
    public String getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * @return the useAvsRules
     */
    public String getUseAvsRules() {
        return useAvsRules;
    }

    /**
     * @param useAvsRules the useAvsRules to set
     */
    public void setUseAvsRules(String useAvsRules) {
        this.useAvsRules = useAvsRules;
    }

    /**
     * @return the avsDetailsMandatory
     */
    public String getAvsDetailsMandatory() {
        return avsDetailsMandatory;
    }

    /**
     * @param avsDetailsMandatory the avsDetailsMandatory to set
     */
    public void setAvsDetailsMandatory(String avsDetailsMandatory) {
        this.avsDetailsMandatory = avsDetailsMandatory;
    }

    /**
     * @return the avsRuleIndex
     */
    public String getAvsRuleIndex() {
        return avsRuleIndex;
    }

    /**
     * @param avsRuleIndex the avsRuleIndex to set
     */
    public void setAvsRuleIndex(String avsRuleIndex) {
        this.avsRuleIndex = avsRuleIndex;
    }

    /**
     * @return the nextReceiptNumber
     */
    public String getNextReceiptNumber() {
        return nextReceiptNumber;
    }

    /**
     * @param nextReceiptNumber the nextReceiptNumber to set
     */
    public void setNextReceiptNumber(String nextReceiptNumber) {
        this.nextReceiptNumber = nextReceiptNumber;
    }

    /**
     * @return the autoUpgrade
     */
    public String getAutoUpgrade() {
        return autoUpgrade;
    }

    /**
     * @param autoUpgrade the autoUpgrade to set
     */
    public void setAutoUpgrade(String autoUpgrade) {
        this.autoUpgrade = autoUpgrade;
    }

    /**
     * @return the allowSplit
     */
    public String getAllowSplit() {
        return allowSplit;
    }

    /**
     * @param allowSplit the allowSplit to set
     */
    public void setAllowSplit(String allowSplit) {
        this.allowSplit = allowSplit;
    }

    /**
     * @return the allowEqualSplit
     */
    public String getAllowEqualSplit() {
        return allowEqualSplit;
    }

    /**
     * @param allowEqualSplit the allowEqualSplit to set
     */
    public void setAllowEqualSplit(String allowEqualSplit) {
        this.allowEqualSplit = allowEqualSplit;
    }

    /**
     * @return the remoteTableClosure
     */
    public String getRemoteTableClosure() {
        return remoteTableClosure;
    }

    /**
     * @param remoteTableClosure the remoteTableClosure to set
     */
    public void setRemoteTableClosure(String remoteTableClosure) {
        this.remoteTableClosure = remoteTableClosure;
    }

    /**
     * @return the cashAtTable
     */
    public String getCashAtTable() {
        return cashAtTable;
    }

    /**
     * @param cashAtTable the cashAtTable to set
     */
    public void setCashAtTable(String cashAtTable) {
        this.cashAtTable = cashAtTable;
    }

    /**
     * @return the showConfirmTxnScreen
     */
    public String getShowConfirmTxnScreen() {
        return showConfirmTxnScreen;
    }

    /**
     * @param showConfirmTxnScreen the showConfirmTxnScreen to set
     */
    public void setShowConfirmTxnScreen(String showConfirmTxnScreen) {
        this.showConfirmTxnScreen = showConfirmTxnScreen;
    }

    /**
     * @return the pinPadPort
     */
    public String getPinPadPort() {
        return pinPadPort;
    }

    /**
     * @param pinPadPort the pinPadPort to set
     */
    public void setPinPadPort(String pinPadPort) {
        this.pinPadPort = pinPadPort;
    }

    /**
     * @return the presetNoFlag
     */
    public String getPresetNoFlag() {
        return presetNoFlag;
    }

    /**
     * @param presetNoFlag the presetNoFlag to set
     */
    public void setPresetNoFlag(String presetNoFlag) {
        this.presetNoFlag = presetNoFlag;
    }

    /**
     * @return the eposReceipt
     */
    public String getEposReceipt() {
        return eposReceipt;
    }

    /**
     * @param eposReceipt the eposReceipt to set
     */
    public void setEposReceipt(String eposReceipt) {
        this.eposReceipt = eposReceipt;
    }

    /**
     * @return the intraMessageFlag
     */
    public String getIntraMessageFlag() {
        return intraMessageFlag;
    }

    /**
     * @param intraMessageFlag the intraMessageFlag to set
     */
    public void setIntraMessageFlag(String intraMessageFlag) {
        this.intraMessageFlag = intraMessageFlag;
    }

    /**
     * @return the eposReceiptDir
     */
    public String getEposReceiptDir() {
        return eposReceiptDir;
    }

    /**
     * @param eposReceiptDir the eposReceiptDir to set
     */
    public void setEposReceiptDir(String eposReceiptDir) {
        this.eposReceiptDir = eposReceiptDir;
    }

    /**
     * @return the eposReceiptPort
     */
    public String getEposReceiptPort() {
        return eposReceiptPort;
    }

    /**
     * @param eposReceiptPort the eposReceiptPort to set
     */
    public void setEposReceiptPort(String eposReceiptPort) {
        this.eposReceiptPort = eposReceiptPort;
    }

    /**
     * @return the eposReceiptInterface
     */
    public String getEposReceiptInterface() {
        return eposReceiptInterface;
    }

    /**
     * @param eposReceiptInterface the eposReceiptInterface to set
     */
    public void setEposReceiptInterface(String eposReceiptInterface) {
        this.eposReceiptInterface = eposReceiptInterface;
    }

    /**
     * @return the printDuplicateReceipt
     */
    public String getPrintDuplicateReceipt() {
        return printDuplicateReceipt;
    }

    /**
     * @param printDuplicateReceipt the printDuplicateReceipt to set
     */
    public void setPrintDuplicateReceipt(String printDuplicateReceipt) {
        this.printDuplicateReceipt = printDuplicateReceipt;
    }

    /**
     * @return the custRecepitPrompt
     */
    public String getCustRecepitPrompt() {
        return custRecepitPrompt;
    }

    /**
     * @param custRecepitPrompt the custRecepitPrompt to set
     */
    public void setCustRecepitPrompt(String custRecepitPrompt) {
        this.custRecepitPrompt = custRecepitPrompt;
    }

    /**
     * @return the printMerchantReceipt
     */
    public String getPrintMerchantReceipt() {
        return printMerchantReceipt;
    }

    /**
     * @param printMerchantReceipt the printMerchantReceipt to set
     */
    public void setPrintMerchantReceipt(String printMerchantReceipt) {
        this.printMerchantReceipt = printMerchantReceipt;
    }

    /**
     * @return the numberOfLogFiles
     */
    public String getNumberOfLogFiles() {
        return numberOfLogFiles;
    }

    /**
     * @param numberOfLogFiles the numberOfLogFiles to set
     */
    public void setNumberOfLogFiles(String numberOfLogFiles) {
        this.numberOfLogFiles = numberOfLogFiles;
    }

    /**
     * @return the optWaiterId
     */
    public String getOptWaiterId() {
        return optWaiterId;
    }

    /**
     * @param optWaiterId the optWaiterId to set
     */
    public void setOptWaiterId(String optWaiterId) {
        this.optWaiterId = optWaiterId;
    }

    /**
     * @return the waiterId
     */
    public String getWaiterId() {
        return waiterId;
    }

    /**
     * @param waiterId the waiterId to set
     */
    public void setWaiterId(String waiterId) {
        this.waiterId = waiterId;
    }

    /**
     * @return the comport
     */
    public String getComport() {
        return comport;
    }

    /**
     * @param comport the comport to set
     */
    public void setComport(String comport) {
        this.comport = comport;
    }

    /**
     * @return the instanceId
     */
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * @param instanceId the instanceId to set
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * @return the propertiesDir
     */
    public String getPropertiesDir() {
        return propertiesDir;
    }

    /**
     * @param propertiesDir the propertiesDir to set
     */
    public void setPropertiesDir(String propertiesDir) {
        this.propertiesDir = propertiesDir;
    }

    /**
     * @return the printReceiptFlag
     */
    public String getPrintReceiptFlag() {
        return printReceiptFlag;
    }

    /**
     * @param printReceiptFlag the printReceiptFlag to set
     */
    public void setPrintReceiptFlag(String printReceiptFlag) {
        this.printReceiptFlag = printReceiptFlag;
    }

    /**
     * @return the deleteTransAfterMin
     */
    public String getDeleteTransAfterMin() {
        return deleteTransAfterMin;
    }

    /**
     * @param deleteTransAfterMin the deleteTransAfterMin to set
     */
    public void setDeleteTransAfterMin(String deleteTransAfterMin) {
        this.deleteTransAfterMin = deleteTransAfterMin;
    }

    /**
     * @return the presetValue
     */
    public String getPresetValue() {
        return presetValue;
    }

    /**
     * @param presetValue the presetValue to set
     */
    public void setPresetValue(String presetValue) {
        this.presetValue = presetValue;
    }
    /**
     * Returns the raw IpAddress element text, or null when the element is absent.
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * @param ipAddress the ipAddress to set
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * @return the merchantID
     */
    public String getMerchantID() {
        return merchantID;
    }

    /**
     * @param merchantID the merchantID to set
     */
    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    /**
     * @return the terminalID
     */
    public String getTerminalID() {
        return terminalID;
    }

    /**
     * @param terminalID the terminalID to set
     */
    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    /**
     * @return the pinpadName
     */
    public String getPinpadName() {
        return pinpadName;
    }

    /**
     * @param pinpadName the pinpadName to set
     */
    public void setPinpadName(String pinpadName) {
        this.pinpadName = pinpadName;
    }
}
