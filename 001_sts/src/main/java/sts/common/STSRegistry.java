/*
 * Reads the terminal's key=value settings into a Properties set and answers typed questions about
 * them, falling back to built-in defaults. open() first gets the common set, either by reading the
 * settings file or by reusing a set installed through setCommonProperties. It then applies the
 * directory, time-zone and language-file entries, and loads the language file if one is not
 * already held; close() drops the common set, so the next open() reads the file again. Most
 * getters check the open flag first: some throw STSRegistryException when closed, others return
 * their default. Every lookup goes through getProperty(key, set), which trims the value and turns
 * a blank value into null, so a later first-character test never sees an empty string.
 */
package sts.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

import sts.drivers.common.NoSerialPortMaintainerFactory;
import sts.drivers.common.SerialPortMaintainerFactory;

/**
  * <pre>
  * Class: STSRegistry
  *
  *	Registry class to read a properties file and return
  *	values of various registry settings.
  * </pre>
  */

public class STSRegistry extends BasicRegistry implements STSConstants, LanguageRegistry, BeepRegistry{

	/**
	 * Fixed identification text returned by getVersion; nothing else in this class reads it.
	 */
	private static final String version = "STS Registry 5.70 27/08/2009";

	/**
	 * Default common settings file name. When open() gets no file name it is resolved inside
	 * PROPERTY_FILE_DIR, so the file read is properties/terminal.properties.
	 */
	private static final String PROPERTY_FILE = "terminal.properties";
	private static final String PROPERTY_FILE_DIR = "properties";
        /**
         * True between a successful open() and the next close(). Getters read it to choose between
         * the stored value and their default or an exception. It is set only after both property
         * sets are in place, so a failed open leaves it false.
         */
        boolean state;

        /* Path of the property file directory */
        protected static String propertyFileDirectory = PROPERTY_FILE_DIR;
        /**
         * Per-instance directory used to find the default common file and the language file.
         * open() resets it to PROPERTY_FILE_DIR and properties.directory may override it; the
         * value NONE, in any case, empties it. Only setPropertyFileDirectory() copies it into the
         * static propertyFileDirectory.
         */
        protected String dynamicPropertyFileDirectory = PROPERTY_FILE_DIR;

        /* Property file name */
        private String sPropertyFile = PROPERTY_FILE;
        /**
         * Static alias of this instance's current common set. loadCommonProperties assigns it when
         * it creates a set, and setCommonProperties assigns it too, so code without a registry
         * reference can read the same object. close() nulls only the instance field and leaves
         * this alias pointing at the old set.
         */
        public static Properties commonProperties = null;
        /**
         * Live common settings read by the getters. It is null before the first open and after
         * close(). A non-null value makes open() skip reading the file and reuse this object.
         */
        private Properties dynamicCommonProperties = null;

        /* Language property file */
        private Properties languageProperties = null;

        /* Language file name */
        private String sLanguageFile = "language.properties";

	/* Defaults */
	private Properties defaults = new Properties();

        /* properties */
        protected static final String SNONE = "NONE";

        /**
         * Key for the directory of the language file. When open() reuses a set it removes this key
         * before applying the set, so only a freshly loaded file can change the directory.
         */
        private static final String PROPERTYDIRECTORY = "properties.directory";
        private static final String LANGFILE = "language.file";
        /**
         * The five EMV file keys are read by protected getters that skip the open check and return
         * the trimmed value, or null when the key is unset or blank.
         */
        private static final String EMVFILE1 = "emv.file.1";
        private static final String EMVFILE2 = "emv.file.2";
        private static final String EMVFILE3 = "emv.file.3";
        private static final String EMVFILE4 = "emv.file.4";
        private static final String EMVFILE5 = "emv.file.5";
        /**
         * Logging class, directory, extension and level keys. The last three fall back to
         * LOGDIRECTORY, LOGEXTENSION and LOGLEVEL when unset or blank.
         */
        private static final String LOGGINGCLASS = "logging.class";
        private static final String LOGGINGDIRECTORY = "logging.directory";
        private static final String LOGGINGFILEEXTENSION = "logging.extension";
        private static final String LOGGINGLEVEL = "logging.level";
        protected static final String CARDHOLDERKEYPADCLASS = "cardHolderKeyPad.class";
        protected static final String CARDHOLDERDISPLAYCLASS = "cardHolderDisplay.class";
        protected static final String SMARTCARDREADERCLASS = "smartCardReader.class";
        private static final String SMARTCARDREADERPROTOCOLCLASS = "smartCardReader.protocol.class";
        /**
         * The port and initial baud rate keys may hold comma-separated lists, one entry per
         * reader, picked by index in the indexed getters.
         */
        protected static final String SMARTCARDREADERPORT = "smartCardReader.port";
        protected static final String SMARTCARDREADERBAUDRATEINITIAL = "smartCardReader.baudrate.initial";

        private static final String SMARTCARDREADERTIMEOUT = "smartCardReader.timeout";
        private static final String SMARTCARDREADERPOLLINTERVAL = "smartCardReader.poll.interval";
        private static final String SMARTCARDREADERREPORTING = "smartCardReader.reporting";
        /**
         * Read by getAllowMsrWhileCardIn. The value is lower-cased and then its first character is
         * tested, so any value starting with y or Y enables the setting.
         */
        private static final String ALLOWMSRWHILECARDIN = "allowMsrWhileCardIn";

        protected static final String MAGSTRIPEREADERCLASS = "magStripeReader.class";
        private static final String CARDPAYMENTSYSTEMCLASS = "cardPaymentSystem.class";
        private static final String PINVERIFICATIONCLASS = "pinVerification.class";
        /**
         * Read through the private string helper, so a closed registry or an unset key gives
         * PIN_VERIFICATION_SERVER_CLASS_DEFAULT rather than an exception.
         */
        private static final String PIN_VERIFICATION_SERVER_CLASS = "pinVerification.server.class";
        private static final String PINVERIFICATIONTIMEOUT = "pinVerification.timeout";

        private static final String PINVERIFICATIONCONFIRMAMOUNT = "pinVerification.confirmAmount";
        private static final String PINVERIFICATIONCONFIRMAMOUNTTIMEOUT = "pinVerification.confirmAmount.timeout";
        private static final String ENHANCEDPINVERIFICATIONDELAYBEFOREPIN = "enhancedpinVerification.delayBeforePin";
        private static final String ENHANCEDPINVERIFICATIONDISPLAYAPPNAME = "enhancedpinVerification.displayappname.enabled";
        private static final String PINPROGRESSCLASS = "pinProgress.class";
        
        private static final String CARDHOLDERSELECTIONCLASS = "cardHolderSelection.class";
        private static final String CARDHOLDERSELECTIONTIMEOUT = "cardHolderSelection.timeout";
        private static final String CARDHOLDERSELECTIONPROGRESSCLASS = "cardHolderSelectionProgress.class";
        
        private static final String CARDHOLDERLANGUAGESELECTIONCLASS = "cardHolderLanguageSelection.class";
        private static final String CARDHOLDERLANGUAGESELECTIONTIMEOUT = "cardHolderLanguageSelection.timeout";
        private static final String CARDHOLDERLANGUAGESELECTIONPROGRESSCLASS = "cardHolderLanguageSelectionProgress.class";
        
        private static final String CARDHOLDERACCOUNTSELECTIONCLASS = "cardHolderAccountSelection.class";
        private static final String CARDHOLDERACCOUNTSELECTIONTIMEOUT = "cardHolderAccountSelection.timeout";
        private static final String CARDHOLDERACCOUNTSELECTIONPROGRESSCLASS = "cardHolderAccountSelectionProgress.class";

	private static final String READAPPLICATIONDATAPROGRESSCLASS = "readApplicationDataProgress.class";
	private static final String TERMINALACTIONANALYSISPROGRESSCLASS = "terminalActionAnalysisProgress.class";

        /**
         * Time-zone keys. adjust.timezone defaults to on; when it is on, daylightsaving.auto
         * decides whether the JVM default zone is swapped during open().
         */
        private static final String DAYLIGHTSAVING = "daylightsaving.auto";
        private static final String ADJUSTTIMEZONE = "adjust.timezone";
        private static final boolean ADJUSTTIMEZONEDEFAULT = true;

        /**
         * Page size for cardholder selection lists. Configured values below the default are raised
         * to it.
         */
        private static final String CARDHOLDERDISPLAYSELECTIONSPERPAGE = "cardHolderDisplay.selections.perpage";
        /**
         * Prompt keys consulted only after the language file has no entry for the matching numeric
         * id, so language strings take precedence over these.
         */
        private static final String CARDHOLDERDISPLAYNEXTPAGEPROMPT = "cardHolderDisplay.nextpage.prompt";
        private static final String CARDHOLDERDISPLAYFIRSTPAGEPROMPT = "cardHolderDisplay.firstpage.prompt";
        private static final String CARDHOLDERDISPLAYSELECTPROMPT = "cardHolderDisplay.select.prompt";
		
        private static final String SMARTCARDREADERBEEPFREQUENCYFORCARDREMOVAL = "smartCardReader.beepFrequencyForCardRemoval";
        
        protected static final String SMARTCARDREADERDEBUGGING = "smartCardReader.debugging";
        protected static final String SMARTCARDREADERDEBUGGINGOUTPUT = "smartCardReader.debugging.output";
        protected static final String SMARTCARDREADERDEBUGGINGKEEPFILES = "smartCardReader.debugging.keepfiles";
        protected static final String SMARTCARDREADERBRIDGELOGLEVEL = "smartCardReader.bridge.logLevel";
        
        private static final String CARDHOLDERDISPLAYREFRESHTIME = "cardHolderDisplay.refresh.time";
        
        /**
         * Read as an int through the private helper; it is 0 when the registry is closed, the key
         * is unset, or the value is not a decimal int.
         */
        private static final String MAGSTRIPEREADERDUPLICATEEVENTTIME = "magStripeReader.duplicateEventTime";
        
        private static final String PIN_VERIFICATION_MACRO_NUMBER = "pinVerification.macro.number";
	/**
	 * Returned as text by getPINVerificationMacroNumber when the key is unset, blank or the
	 * registry is closed.
	 */
	private static final String PIN_VERIFICATION_MACRO_NUMBER_DEFAULT = "ff06";
        
	private static final String PIN_VERIFICATION_MACRO_TAGS = "pinVerification.macro.tags";
	/**
	 * The same empty array instance is returned to every caller of getPINVerificationMacroTags
	 * while the key is unset, so writing into it would affect later callers.
	 */
	private static final String[] PIN_VERIFICATION_MACRO_TAGS_DEFAULT = new String[0];
        
        private static final String SMARTCARDREADERTRANSPORTLAYERMAXSENDATTEMPTS = "smartCardReader.transportlayer.max.send.attempts";

        private static final String SHOWTRANSACTIONTIMING = "show.transaction.timing";
        private static final String DUMPEMVDATA = "dump.emv.data";
        private static final String PERSISTENTTRANSACTIONCOUNT = "persistent.transaction.count";
        /**
         * Both spellings are read by getTerminalSupressReset. The suppress spelling is tried first
         * and wins when both keys are present.
         */
        protected static final String TERMINALSUPRESSRESET = "terminal.supress.reset";
	protected static final String TERMINALSUPPRESSRESET = "terminal.suppress.reset";
        protected static final String SMARTCARDREADERIPADDRESS = "smartCardReader.IP.address";
        protected static final String SMARTCARDREADERIPPORT = "smartCardReader.IP.port";
        private static final String PINVERIFICATIONPINTRYCOUNTERCANDECREMENTCHECK = "pinVerification.pinTryCounterCanDecrement.check";
        /**
         * Comma-separated word list returned as a single string by getDisplayBlockedWordList. The
         * separate yes/no key enables its use.
         */
        private static final String DISPLAYBLOCKEDWORDLIST = "display.blocked.word.list";
        private static final String DISPLAYBLOCKED = "display.blocked.word";
        
        private static final String SMARTCARDREADERAUTOEJECTTIMEOUT = "smartCardReader.autoEject.timeout";
        private static final String SMARTCARDREADERAUTOEJECT = "smartCardReader.autoEject";
        private static final String SMARTCARDREADERUSEMENUREADKEYPRESS = "smartCardReader.useMenuReadKeyPress";
        private static final String SMARTCARDREADERMENUREADKEYPRESSPROMPT = "smartCardReader.menuReadKeyPressPrompt";
        private static final String SMARTCARDREADERDELAYBEFORESEND = "smartCardReader.delayBeforeSend";

        private static final String SMARTCARDREADEROFFLINEINTERVAL = "smartCardReader.offline.interval";
        private static final String SMARTCARDREADERALWAYSRESET = "smartCardReader.always.reset";
        private static final String SMARTCARDREADERRESETTIMEOUT = "smartCardReader.reset.timeout";
        /**
         * Key read by getSmartCardReaderPrintOnEject through the open-checked boolean helper.
         */
        protected static final String SMARTCARDREADERPRINTONREJECT = "smartCardReader.print.on.eject";

        private static final String ISPRINTERSUPPORTED = "smartCardReader.isPrinterSupported";
        private static final boolean ISPRINTERSUPPORTEDDEFAULT = false;

        /**
         * TLS settings for the reader connection, each read through the private helpers. They fall
         * back to their defaults both while closed and when unset.
         */
        private static final String SMARTCARDREADERSSL = "smartCardReader.ssl";
        private static final String SMARTCARDREADERSSLTRUSTSTORE = "smartCardReader.ssl.trustStore";
        private static final String SMARTCARDREADERSSLTRUSTSTOREPASSWORD = "smartCardReader.ssl.trustStorePassword";
        private static final String SMARTCARDREADERSSLKEYSTORE = "smartCardReader.ssl.keyStore";
        private static final String SMARTCARDREADERSSLKEYSTOREPASSWORD = "smartCardReader.ssl.keyStorePassword";
        private static final String SMARTCARDREADERSSLAUTHENTICATE = "smartCardReader.ssl.authenticate.client";
        private static final String SMARTCARDREADERSSLALLOWEDDNS = "smartCardReader.ssl.authorised.DN.list";
        private static final String SMARTCARDREADERSSLCRL = "smartCardReader.ssl.revoked.certificates";
        private static final String SMARTCARDREADERSSLCIPHERSUITES = "smartCardReader.ssl.ciphersuites.supported";

        /**
         * Public so that code outside the registry can use the key and its default class name
         * directly.
         */
        public static final String MESSAGEHANDLERCLASS = "terminal.messageHandler.class";
        public static final String MESSAGEHANDLERCLASSDEFAULT = "sts.drivers.common.STSDisplayMessageLanguage";
	
        private static final String CARDHOLDERDISPLAYSUPPORTCODETABLES = "cardHolderDisplay.supportCodeTables";
        
        /**
         * Cardholder language-selection switches. Each getter tests the first character for y/Y,
         * except where its own code inverts the test.
         */
        private static final String TERMINALLANGSELCARDHOLDER = "terminal.langsel.cardholder";
        private static final String TERMINALLANGSELCARDHOLDERBEFORECONFIRM = "terminal.langsel.cardholder.before.confirm";
        private static final String TERMINALLANGSELCARDHOLDERBEFORAPPSEL = "terminal.langsel.cardholder.before.appsel";
        private static final String TERMINALLANGSELCARDHOLDERWITHNOAID = "terminal.langsel.cardholder.with.no.aid";
        
        /**
         * Debug prompt switch plus beep count and frequency, read through the private boolean and
         * int helpers.
         */
        private static final String DEBUGPROMPTBEFORETXN = "terminal.debugPromptBeforeTxn";
        private static final String DEBUGPROMPTBEFORETXNBEEPS = "terminal.debugPromptBeforeTxn.numBeeps";
        private static final String DEBUGPROMPTBEFORETXNBEEPFREQUENCY = "terminal.debugPromptBeforeTxn.beepFrequency";
        
        /**
         * Virtual keypad and its display settings. Colour and font values are returned as text,
         * unparsed, for the caller to interpret.
         */
        private static final String VIRTUALKEYPADIMAGEPATH = "virtual.keypad.button.image.directory";
        private static final String VIRTUALKEYPADIMAGESIZE = "virtual.keypad.button.image.size";
        private static final String VIRTUALKEYPADBACKGROUNDRGB = "virtual.keypad.background.RGB";
        private static final String VIRTUALKEYPADRESIZEABLE = "virtual.keypad.resizeable";
        private static final String VIRTUALKEYPADBUTTONSRANDOMIZE = "virtual.keypad.buttons.randomize";
        private static final String VIRTUALKEYPADLOCATIONRANDOMIZE = "virtual.keypad.location.randomize";
        
        private static final String VIRTUALKEYPADDISPLAYROWS = "virtual.keypad.display.rows";
        private static final String VIRTUALKEYPADDISPLAYCOLUMNS = "virtual.keypad.display.columns";
        private static final String VIRTUALKEYPADDISPLAYFOREGROUNDRGB = "virtual.keypad.display.foreground.RGB";
        private static final String VIRTUALKEYPADDISPLAYBACKGROUNDRGB = "virtual.keypad.display.background.RGB";
        private static final String VIRTUALKEYPADDISPLAYFONT = "virtual.keypad.display.font";
        
        
        /**
         * Comma-separated list returned as untrimmed tokens by getSmartCardReaderOptimisers.
         */
        private static final String SMARTCARDREADEROPTIMISERS = "smartCardReader.optimisers";

	/**
	 * Fully qualified class name instantiated by reflection in getSerialPortMaintainerFactory,
	 * plus the delay read as an int and widened to long.
	 */
	private static final String SERIALPORTMAINTAINERCLASS = "smartCardReader.portMaintainer.factory";
	private static final String SERIALPORTMAINTAINERDELAY = "smartCardReader.portMaintainer.delay";

	/**
	 * Comma-separated list returned with each entry trimmed.
	 */
	private static final String SMARTCARDREADERPOWERDOWNRESPONSES = "smartCardReader.workaround.powerDown.onResponse";
	
	/**
	 * Comma-separated list whose entries are each converted to a byte array by
	 * getSmartCardReaderIgnoreAPDUList.
	 */
	private static final String SMARTCARDREADERIGNOREAPDULIST = "smartCardReader.ignore.apdu.list";
	
        /**
         * Fallbacks for the logging directory, extension and level. The level is kept as text so
         * it is parsed exactly like a configured value.
         */
        private static final String LOGDIRECTORY = "logs";
        private static final String LOGEXTENSION = "txt";
        private static final String LOGLEVEL = "0";
	
	
        // Default
        protected static final String SMARTCARDREADERPORTVALUEDEFAULT = "COM1";
        /**
         * Also returned when the requested index lies beyond the configured baud rate list.
         */
        protected static final String SMARTCARDREADERBAUDRATEINITIALVALUEDEFAULT = "9600";
        
        /**
         * Text form of the reader timeout default, paired with the int form below so both getters
         * agree when the key is unset.
         */
        private static final String SMARTCARDREADERTIMEOUTVALUEDEFAULT = "2000";
	/**
	 * Key read only by pinLockedWaitForKey, which has no default constant of its own and answers
	 * false unless the value starts with y/Y.
	 */
	private static final String SMARTCARDREADERPINLOCKEDWAITFORKEY = "smartCardReader.pinLocked.waitForKey";
	
        private static final int SMARTCARDREADERTIMEOUTVALUEINTDEFAULT = 2000;
        /**
         * Returned when the poll interval key is unset or the index is beyond the list. Invalid
         * text at the chosen index raises an exception instead.
         */
        private static final int SMARTCARDREADERPOLLINTERVALDEFAULT = -1;
        private static final boolean SMARTCARDREADERREPORTINGDEFAULT = false;
        private static final boolean ALLOWMSRWHILECARDINDEFAULT = false;

        /**
         * Used for a closed registry, an unset key and non-numeric text alike.
         */
        private static final int PINVERIFICATIONTIMEOUTDEFAULT = 30000;

        private static final boolean PINVERIFICATIONCONFIRMAMOUNTDEFAULT = false;
        private static final int PINVERIFICATIONCONFIRMAMOUNTTIMEOUTDEFAULT = 30000;
        
        /**
         * Default class names for the selection and progress handlers. The getters return them as
         * text only; nothing here checks that the classes exist.
         */
        private static final String CARDHOLDERSELECTIONCLASSDEFAULT = "sts.businesslogic.basicCardHolderSelection";
        private static final String CARDHOLDERSELECTIONPROGRESSCLASSDEFAULT = "sts.businesslogic.noCardHolderSelectionProgress";
        private static final int CARDHOLDERSELECTIONTIMEOUTDEFAULT = 30000;
        
        private static final String CARDHOLDERLANGUAGESELECTIONCLASSDEFAULT = "sts.businesslogic.noCardHolderLanguageSelection";
        private static final String CARDHOLDERLANGUAGESELECTIONPROGRESSCLASSDEFAULT = "sts.businesslogic.noCardHolderLanguageSelectionProgress";
        private static final int CARDHOLDERLANGUAGESELECTIONTIMEOUTDEFAULT = 30000;
        
        private static final String CARDHOLDERACCOUNTSELECTIONCLASSDEFAULT = "sts.businesslogic.NoCardHolderAccountSelection";
        private static final String CARDHOLDERACCOUNTSELECTIONPROGRESSCLASSDEFAULT = "sts.businesslogic.NoCardHolderAccountSelectionProgress";
        private static final int CARDHOLDERACCOUNTSELECTIONTIMEOUTDEFAULT = 30000;
        
	private static final String READAPPLICATIONDATAPROGRESSCLASSDEFAULT = "sts.businesslogic.noReadApplicationDataProgress";
	private static final String TERMINALACTIONANALYSISPROGRESSCLASSDEFAULT = "sts.businesslogic.noTerminalActionAnalysisProgress"; 
        
	/**
	 * Serves both as the fallback and as the minimum. For example, a configured 1 or 0 becomes 2.
	 */
	private static final int CARDHOLDERDISPLAYSELECTIONSPERPAGEDEFAULT = 2;
        
        /**
         * Last-resort prompt texts, used when neither the language file nor the common settings
         * have an entry.
         */
        private static final String CARDHOLDERDISPLAYNEXTPAGEPROMPTDEFAULT = "Next Page...";
        private static final String CARDHOLDERDISPLAYFIRSTPAGEPROMPTDEFAULT = "First Page...";
        private static final String CARDHOLDERDISPLAYSELECTPROMPTDEFAULT = "SELECT";
        /**
         * Also replaces any negative configured value.
         */
        private static final int SMARTCARDREADERBEEPFREQUENCYFORCARDREMOVALDEFAULT = 0;
        protected static final boolean SMARTCARDREADERDEBUGGINGDEFAULT = false;
        /**
         * Returned as the plain text System.out; any interpretation is left to the caller.
         */
        protected static final String SMARTCARDREADERDEBUGGINGOUTPUTDEFAULT = "System.out";
        protected static final boolean SMARTCARDREADERDEBUGGINGKEEPFILESDEFAULT = false;
        protected static final int SMARTCARDREADERBRIDGELOGLEVELDEFAULT = 0;
        /**
         * True by default. Only a value starting with n or N turns transaction timing off.
         */
        private static final boolean SHOWTRANSACTIONTIMINGDEFAULT = true;
        private static final boolean DUMPEMVDATADEFAULT = false;
        private static final boolean PERSISTENTTRANSACTIONCOUNTDEFAULT = false;
        private static final boolean TERMINALSUPRESSRESETDEFAULT = false;
        /**
         * Reader address and port fallbacks. The port default also replaces negative or
         * non-numeric values.
         */
        protected static final String SMARTCARDREADERIPADDRESSDEFAULT = "127.0.0.1";
        protected static final int SMARTCARDREADERIPPORTDEFAULT = 5000;
        /**
         * True by default. Only a value starting with n or N disables the check.
         */
        private static final boolean PINVERIFICATIONPINTRYCOUNTERCANDECREMENTCHECKDEFAULT = true;
        /**
         * Comma-separated default returned as one string when the list key is unset, blank or the
         * registry is closed.
         */
        private static final String DISPLAYBLOCKEDWORDLISTDEFAULT = "pin,p1n,code,c0de";
        private static final boolean DISPLAYBLOCKEDDEFAULT = false;
        
        /**
         * A negative or non-numeric configured timeout also falls back to this value.
         */
        private static final int SMARTCARDREADERAUTOEJECTTIMEOUTDEFAULT = 10;
        private static final boolean SMARTCARDREADERAUTOEJECTDEFAULT = false;
        private static final boolean SMARTCARDREADERUSEMENUREADKEYPRESSDEFAULT = false;
        public static final String SMARTCARDREADERMENUREADKEYPRESSPROMPTDEFAULT = "YES ?|NO ?";
        /**
         * Public, and itself negative, so a configured negative delay maps back to this same
         * value.
         */
        public static final int SMARTCARDREADERDELAYBEFORESENDDEFAULT = -1;

        /**
         * Offline interval and reset timeout fallbacks. Negative or non-numeric values also map to
         * them.
         */
        private static final int SMARTCARDREADEROFFLINEINTERVALDEFAULT = 10000;
        private static final boolean SMARTCARDREADERALWAYSRESETDEFAULT = false;
        private static final int SMARTCARDREADERRESETTIMEOUTDEFAULT = 10000;
        private static final boolean ENHANCEDPINVERIFICATIONDISPLAYAPPNAMEDEFAULT = false;
		private static final int ENHANCEDPINVERIFICATIONDELAYBEFOREPINDEFAULT = 0;

        protected static final boolean SMARTCARDREADERPRINTONREJECTDEFAULT = false;

        private static final int CARDHOLDERDISPLAYREFRESHTIMEDEFAULT = 0;

        private static final int MAGSTRIPEREADERDUPLICATEEVENTTIMEDEFAULT = 0;

        private static final String PIN_VERIFICATION_SERVER_CLASS_DEFAULT = "sts.businesslogic.noPinVerification";

        /**
         * Returned by getSmartCardReaderTransportLayerMaxSendAttemps when the registry is closed,
         * the key is unset or the value is not an int.
         */
        private static final int SMARTCARDREADERTRANSPORTLAYERMAXSENDATTEMPTSDEFAULT = -1;

        private static final boolean SMARTCARDREADERSSLDEFAULT = false;
        /**
         * Relative store paths returned as text. They are resolved against the process working
         * directory by whatever opens them.
         */
        private static final String SMARTCARDREADERSSLTRUSTSTOREDEFAULT = "SSL/certificates/TRUSTSTORE_INCL_STS_ROOT_CA.JavaKeyStore";
        private static final String SMARTCARDREADERSSLTRUSTSTOREPASSWORDDEFAULT = "";
        private static final String SMARTCARDREADERSSLKEYSTOREDEFAULT = "SSL/certificates/STS_SERVER_KEYSTORE.JavaKeyStore";
        private static final String SMARTCARDREADERSSLKEYSTOREPASSWORDDEFAULT = "";
        private static final boolean SMARTCARDREADERSSLAUTHENTICATEDEFAULT = false;
        private static final String SMARTCARDREADERSSLALLOWEDDNSDEFAULT = "";
        private static final String SMARTCARDREADERSSLCRLDEFAULT = "";
        private static final String SMARTCARDREADERSSLCIPHERSUITESDEFAULT = "";
        
        private static final boolean CARDHOLDERDISPLAYSUPPORTCODETABLESDEFAULT = false;
        
        /**
         * Returned only while the registry is closed. When open, a missing key gives false,
         * because that getter returns false directly.
         */
        private static final boolean TERMINALLANGSELCARDHOLDERDEFAULT = true;
        private static final boolean TERMINALLANGSELCARDHOLDERBEFORECONFIRMDEFAULT = false;
        private static final boolean TERMINALLANGSELCARDHOLDERBEFOREAPPSELDEFAULT = true;
        private static final boolean TERMINALLANGSELCARDHOLDERWITHNOAIDDEFAULT = false;
        
        private static final boolean DEBUGPROMPTBEFORETXNDEFAULT = false;
        /**
         * Default beep count and frequency for the debug prompt, used when the key is unset or the
         * value is not an int.
         */
        private static final int DEBUGPROMPTBEFORETXNBEEPSDEFAULT = 4;
        private static final int DEBUGPROMPTBEFORETXNBEEPFREQUENCYDEFAULT = 2;
        
        /**
         * Public keypad defaults. The image directory default ends in a slash so callers can
         * append file names to it.
         */
        public static final String VIRTUALKEYPADIMAGEPATHDEFAULT = "images/";                
        public static final int VIRTUALKEYPADIMAGESIZEDEFAULT = 56;
        public static final String VIRTUALKEYPADBACKGROUNDRGBDEFAULT = "255,255,255";
        public static final boolean VIRTUALKEYPADRESIZEABLEDEFAULT = false;
        public static final boolean VIRTUALKEYPADBUTTONSRANDOMIZEDEFAULT = false;
        public static final boolean VIRTUALKEYPADLOCATIONRANDOMIZEDEFAULT = false;
        
        
        public static final int VIRTUALKEYPADDISPLAYROWSDEFAULT = 4;
        public static final int VIRTUALKEYPADDISPLAYCOLUMNSDEFAULT = 20;
        /**
         * Not final, so other code can replace these display defaults at run time, and the getters
         * return whatever they hold at that moment.
         */
        public static String VIRTUALKEYPADDISPLAYFOREGROUNDRGBDEFAULT = "0,255,0";
        public static String VIRTUALKEYPADDISPLAYBACKGROUNDRGBDEFAULT = "51,51,51";
        public static String VIRTUALKEYPADDISPLAYFONTDEFAULT="Monaco,0,13";
		
	/**
	 * Int default widened to long by getSerialPortMaintenanceDelay.
	 */
	public static final int SERIALPORTMAINTAINERDELAYDEFAULT = 120000;

	/**
	 * Empty default lists. The byte-array getter also falls back to a fresh empty byte[][] on any
	 * conversion failure.
	 */
	private static final String[] SMARTCARDREADERPOWERDOWNRESPONSESDEFAULT = new String[] {};
	
	private static final String[] SMARTCARDREADERIGNOREAPDULISTDEFAULT = new String[] {};

        private static final String[] SMARTCARDREADEROPTIMISERSDEFAULT = new String[] { };
	
	/**
	 * External display switch, language, host and port. All are read through the private helpers,
	 * so a closed registry gives these defaults.
	 */
	private static final String EXTERNALDISPLAY = "terminal.externalDisplay";
	private static final boolean EXTERNALDISPLAYDEFAULT = false;
	
	private static final String EXTERNALDISPLAYUDPSERVERLANGUAGE = "terminal.externalDisplay.language";
	private static final String EXTERNALDISPLAYUDPSERVERLANGUAGEDEFAULT = "";
	
	private static final String EXTERNALDISPLAYUDPSERVERSERVERADDRESS = "terminal.externalDisplay.host";
	private static final String EXTERNALDISPLAYUDPSERVERSERVERADDRESSDEFAULT = "";
	
	private static final String EXTERNALDISPLAYUDPSERVERSERVERPORT = "terminal.externalDisplay.port";
	private static final int EXTERNALDISPLAYUDPSERVERSERVERPORTDEFAULT = 57551;

	// beep settings
	private static final String TERMINAL_BEEP_WHEN_APPLICATION_SELECTED = "terminal.beepWhenApplicationSelected";
	/**
	 * Every beep key is paired with a default of true and read through the private boolean helper.
	 * While closed, unset or blank, all beeps are on; a value whose first character is anything
	 * other than y or Y turns one off.
	 */
	private static final boolean TERMINAL_BEEP_WHEN_APPLICATION_SELECTED_DEFAULT = true;
	
	private static final String TERMINAL_BEEP_WHEN_NO_APPLICATION_SELECTED = "terminal.beepWhenNoApplicationSelected";
	private static final boolean TERMINAL_BEEP_WHEN_NO_APPLICATION_SELECTED_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_AT_LANGUAGE_SELECTION = "terminal.beepAtLanguageSelection";
	private static final boolean TERMINAL_BEEP_AT_LANGUAGE_SELECTION_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_UPON_LANGUAGE_SELECTION_INVALID_KEYPRESS = "terminal.beepUponLanguageSelectionInvalidKeypress";
	private static final boolean TERMINAL_BEEP_UPON_LANGUAGE_SELECTION_INVALID_KEYPRESS_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_BEFORE_APPLICATION_SELECTION = "terminal.beepBeforeApplicationSelection";
	private static final boolean TERMINAL_BEEP_BEFORE_APPLICATION_SELECTION_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_UPON_APPLICATION_SELECTION_INVALID_KEYPRESS = "terminal.beepUponApplicationSelectionInvalidKeypress";
	private static final boolean TERMINAL_BEEP_UPON_APPLICATION_SELECTION_INVALID_KEYPRESS_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_IF_APPLICATION_SELECTION_TRY_AGAIN = "terminal.beepIfApplicationSelectionTryAgain";
	private static final boolean TERMINAL_BEEP_IF_APPLICATION_SELECTION_TRY_AGAIN_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_BEFORE_PIN_VERIFICATION = "terminal.beepBeforePinVerification";
	private static final boolean TERMINAL_BEEP_BEFORE_PIN_VERIFICATION_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_BEFORE_PIN_VERIFICATION_DELAY = "terminal.beepBeforePinVerificationDelay";
	private static final boolean TERMINAL_BEEP_BEFORE_PIN_VERIFICATION_DELAY_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_BEFORE_HOSTLINK_PIN_VERIFICATION = "terminal.beepBeforeHostlinkPinVerification";
	private static final boolean TERMINAL_BEEP_BEFORE_HOSTLINK_PIN_VERIFICATION_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_BEFORE_ACCOUNT_SELECTION = "terminal.beepBeforeAccountSelection";
	private static final boolean TERMINAL_BEEP_BEFORE_ACCOUNT_SELECTION_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_IF_ACCOUNT_SELECTION_TRY_AGAIN = "terminal.beepIfAccountSelectionTryAgain";
	private static final boolean TERMINAL_BEEP_IF_ACCOUNT_SELECTION_TRY_AGAIN_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_UPON_ACCOUNT_SELECTION_INVALID_KEYPRESS = "terminal.beepUponAccountSelectionInvalidKeypress";
	private static final boolean TERMINAL_BEEP_UPON_ACCOUNT_SELECTION_INVALID_KEYPRESS_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_WHEN_HOSTLINK_BILL_COMPLETE = "terminal.beepWhenHostlinkBillComplete";
	private static final boolean TERMINAL_BEEP_WHEN_HOSTLINK_BILL_COMPLETE_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_IF_HOSTLINK_PAYMENT_DECLINED = "terminal.beepIfHostlinkPaymentDeclined";
	private static final boolean TERMINAL_BEEP_IF_HOSTLINK_PAYMENT_DECLINED_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_IF_HOSTLINK_PAYMENT_CANCELLED = "terminal.beepIfHostlinkPaymentCancelled";
	private static final boolean TERMINAL_BEEP_IF_HOSTLINK_PAYMENT_CANCELLED_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_AT_REMOVE_CARD_PROMPT = "terminal.beepAtRemoveCardPrompt";
	private static final boolean TERMINAL_BEEP_AT_REMOVE_CARD_PROMPT_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_AT_PROCESSING_ERROR = "terminal.beepAtProcessingError";
	private static final boolean TERMINAL_BEEP_AT_PROCESSING_ERROR_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_IF_CARD_NOT_ACCEPTED = "terminal.beepIfCardNotAccepted";
	private static final boolean TERMINAL_BEEP_IF_CARD_NOT_ACCEPTED_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_IF_INCORRECT_PIN = "terminal.beepIfIncorrectPin";
	private static final boolean TERMINAL_BEEP_IF_INCORRECT_PIN_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_IF_TRANSACTION_CANCELLED = "terminal.beepIfTransactionCancelled";
	private static final boolean TERMINAL_BEEP_IF_TRANSACTION_CANCELLED_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_IF_PIN_LOCKED_CALL_ISSUER = "terminal.beepIfPinLockedCallIssuer";
	private static final boolean TERMINAL_BEEP_IF_PIN_LOCKED_CALL_ISSUER_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_BEFORE_TRANSACTION_DEBUG = "terminal.beepBeforeTransactionDebug";
	private static final boolean TERMINAL_BEEP_BEFORE_TRANSACTION_DEBUG_DEFAULT = true;
		
	private static final String TERMINAL_BEEP_IF_UNKNOWN_MESSAGE = "terminal.beepIfUnknownMessage";
	private static final boolean TERMINAL_BEEP_IF_UNKNOWN_MESSAGE_DEFAULT = true;
		
	/**
	 * One lock object shared by all instances. It is handed out by getPropertyFileDirectoryLock
	 * for callers that coordinate access to the static directory.
	 */
	private static final Object PROPERTY_FILE_DIRECTORY_LOCK = new Object();
	
	/**
	 * Leaves the registry closed; nothing is read until open().
	 */
	public STSRegistry () {
	
		// constructor
	
		state = false;
	
	} // constructor
	
	
	public static String getVersion () {
	
		return version;
	
	} // getVersion
	
	/**
	 * Reports whether open() has completed with no close() since.
	 */
	public boolean getState () {
	
		return state;
	
	} // getState
	
	/**
	 * Changes only the instance directory, not the static propertyFileDirectory. open() resets it
	 * to PROPERTY_FILE_DIR, so a value set before open() is replaced.
	 */
	public void setPropertyFileDirectory(String dir) {
        	dynamicPropertyFileDirectory = dir;
	} 


	public String getPropertyFileDirectory() {
        	return dynamicPropertyFileDirectory;
	} 


	/**
	 * Loads or reuses the common set, applies its open-time settings, loads the language strings
	 * if none are held, and only then marks the registry open. An empty or null file name selects
	 * the default file inside the default directory.
	 */
	public void open (String commonPropertiesFileName) throws STSRegistryException {
	
		// A second open without close() is refused, so the loaded sets and the open flag stay
		// consistent.
		if (state) throw new STSRegistryException ("Registry already open");

		// setup properties directory
	        
        	dynamicPropertyFileDirectory = PROPERTY_FILE_DIR;
		// The directory and file name go back to their defaults on every open, so an earlier
		// explicit file name or properties.directory value does not carry into this load.
		sPropertyFile = PROPERTY_FILE;

		// set the property directory

		if (dynamicCommonProperties != null){
			// A reused set loses its directory key here, so doCommonProperties leaves the
			// directory at PROPERTY_FILE_DIR for sets installed through setCommonProperties.
			dynamicCommonProperties.remove (PROPERTYDIRECTORY);
		} // if

               // The file is read only when no set is held, which is the case on first open, after
               // close(), or after setCommonProperties(null).
               if (dynamicCommonProperties == null) {
                        try {
                                loadCommonProperties(commonPropertiesFileName);
                        } catch (STSRegistryException e) {
                                // A failed load leaves no half-filled set behind, so the next
                                // open() tries the file again. state stays false because the
                                // exception leaves before it is set.
                                dynamicCommonProperties = null;
                                throw e;
                        } // try
                } // if

		// Must run before the language file is loaded, because it sets the directory and the
		// language file name that loadLanguageProperties uses. It may also replace the JVM default
		// time zone on every open.
		doCommonProperties (dynamicCommonProperties);

                // Language strings are kept across close(). Only the first successful load, or a
                // load after setLanguageProperties(null), reads the language file.
                if (languageProperties == null) {
                        loadLanguageProperties();
                } // if

		doLanguageProperties (languageProperties);

		// Set last, so getters see the registry as open only once both sets are ready.
		state = true;
	
	} // open
	
	
	/**
	 * Drops the common set so the next open() reads the file again. Language strings, defaults and
	 * the static commonProperties alias are kept.
	 */
	public void close () {
	
		state = false;

               dynamicCommonProperties = null;

	} // close
	
       
        /**
         * Central lookup used by nearly every getter. It returns the value with surrounding
         * whitespace removed, or null when the key is absent or the value is blank. Because an
         * empty string never comes back, callers can test charAt(0) without a length check; for
         * example, a value of "yes  " comes back as "yes".
         */
        protected String getProperty (String key, Properties propertySet) {

                // Null if not in set otherwise trimmed

                String property = propertySet.getProperty(key);
                if (property == null)
                        return null;

                property = property.trim();
                if (property.length() == 0)
                        return null;

                return property;
        } // getProperty


	/**
	 * Unlike the private two-argument form, this reads any given set, ignores the open flag and
	 * does not trim. The first raw character decides: "Yes" gives true, "no" or "1" gives false,
	 * and an absent or empty value gives defaultValue.
	 */
	protected boolean getPropertyAsBoolean (String key, Properties propertySet, boolean defaultValue) {
			
                String result = propertySet.getProperty(key);

                if ((result == null) || (result.length() == 0)) {
			return defaultValue;
		} else {
	                switch (result.charAt(0)) {
	                case 'Y':
	                case 'y': return true;

	                default: return false;
	                }
               } // if
        } // getPropertyAsBoolean


       /**
        * Looks up "<language>.<id>" in the language set, untrimmed. For example, language fr with
        * id 22 reads key fr.22, while an empty language reads .22. Returns null when the key is
        * missing.
        */
       public String getLangString (String language, String id) {

               return languageProperties.getProperty(language + "." + id);

       } // getLangString
	

       
       public int getLangCodeTableIndex (String language) {
	
               // check in languageProperties
               
               try {
                       // Reads "<language>.codetable". A missing entry makes parseInt receive null
                       // and throw; that failure, like any other here, falls through to code table
                       // 1.
                       return Integer.parseInt(getLangString(language,"codetable"));
               } catch (Exception e) {}

               // default code table

               return 1;
       
       } // getLangCodeTableIndex


        /**
         * Creates a new set and publishes it in both the instance and static fields before
         * reading, then fills it from the file. With no name, the file is
         * dynamicPropertyFileDirectory/sPropertyFile, which open() has just reset. A given name is
         * used as a path by itself and also becomes sPropertyFile. Open and read errors become
         * STSRegistryException carrying the cause's text.
         */
        private void loadCommonProperties (String commonPropertiesFileName) throws STSRegistryException {

                File fPropertyFile = null;
                FileInputStream fisPropertyFile = null;
		
		dynamicCommonProperties = new Properties ();
		STSRegistry.commonProperties = dynamicCommonProperties;
                
                try {

                        if ((commonPropertiesFileName == null) || commonPropertiesFileName.length() == 0) {
                            
				fPropertyFile = new File (dynamicPropertyFileDirectory, sPropertyFile);

                        } else {

				// Stored so that the close-failure message names the file actually read.
				sPropertyFile = commonPropertiesFileName;
                                fPropertyFile = new File (sPropertyFile);

                        } // if

			fisPropertyFile = new FileInputStream(fPropertyFile);
                        long lx = 0;

			// Properties.load parses the standard key=value format, including continuation lines
			// and escapes. A later duplicate key overwrites an earlier one.
			dynamicCommonProperties.load(fisPropertyFile);

                } catch (FileNotFoundException fnfe) {

                        throw new STSRegistryException (fnfe.toString());

                } catch (IOException ioe) {

                        throw new STSRegistryException (ioe.toString());

                } finally {

                        // The stream is closed on every path. Because the close sits in finally, a
                        // close failure replaces any exception already in flight with its own
                        // STSRegistryException.
                        try {

                                if (fisPropertyFile != null)
                                        fisPropertyFile.close();

                        } catch (IOException ioe) {

                                throw new STSRegistryException ("Could not close: " + sPropertyFile + ": " + ioe.toString());

                        } // try
                } // try
        } // loadCommonProperties
        
        
	/**
	 * Applies the settings that act once at open time rather than on each query: the language
	 * directory, the JVM default time zone and the language file name. The parameter shadows the
	 * static commonProperties field, so every read here uses the set passed in.
	 */
	private void doCommonProperties (Properties commonProperties) {
	
		// set directory from property directory 
                
                String sx = getProperty (PROPERTYDIRECTORY, commonProperties);

                if (sx != null) {

			// NONE in any case clears the directory, making loadLanguageProperties use the
			// language file name as a path by itself. Any other value replaces the directory.
			if (sx.toUpperCase().compareTo(SNONE) == 0)
		
				dynamicPropertyFileDirectory = "";
	
	             	else
	
				dynamicPropertyFileDirectory = sx;
                }

		// adjust timezone

		if (getPropertyAsBoolean (ADJUSTTIMEZONE, commonProperties, ADJUSTTIMEZONEDEFAULT)) {

	                // Reached only when adjust.timezone is unset, empty or starts with y/Y. Any
	                // other first character skips all time-zone changes.
	                sx = getProperty (DAYLIGHTSAVING, commonProperties);

			boolean useDST = false;
		
			// Daylight saving stays in use unless daylightsaving.auto starts with n or N; an
			// absent key also counts as in use. sx cannot be empty here because getProperty
			// returns null for blank values.
			if ((sx == null) || (sx.toLowerCase().charAt(0) != 'n')) {
		                        
				useDST = true;
				
			} // if

                        // Changes made below go through TimeZone.setDefault, so they apply to the
                        // whole JVM and every date calculation in it, not just to this registry.
                        TimeZone tz = TimeZone.getDefault();

			// daylight saving disabled: use a zone without DST
                        if (!useDST && tz.useDaylightTime()) {
				
                                // The replacement zone has raw offset 0 and no daylight rules, and
                                // keeps the old zone's ID. The old zone's own raw offset is not
                                // copied into it.
                                SimpleTimeZone stz = new SimpleTimeZone(0, tz.getID());

                                TimeZone.setDefault(stz);
                        
                        // daylight saving enabled: use a zone with BST rules
			} else if (useDST && !tz.useDaylightTime()) {
			
                                // Reached when daylight saving is wanted but the current default
                                // zone has no daylight rules; a zero-offset zone with rules is
                                // built instead.
                                SimpleTimeZone stz = new SimpleTimeZone(0, tz.getID());

                                // The ID is overwritten, so TimeZone.getDefault().getID() reports
                                // BST from then on.
                                stz.setID("BST");
                                // Day-in-month -1 with SUNDAY means the last Sunday of the month,
                                // and 2 * 60 * 60 * 1000 = 7,200,000 ms is 02:00 wall time.
                                // Daylight saving therefore runs from the last Sunday of March to
                                // the last Sunday of October.
                                stz.setStartRule(Calendar.MARCH,
                                                 -1,
                                                 Calendar.SUNDAY,
                                                 2 * 60 * 60 * 1000);
                                stz.setEndRule(Calendar.OCTOBER,
                                               -1,
                                               Calendar.SUNDAY,
                                               2 * 60 * 60 * 1000);

                                TimeZone.setDefault(stz);

			} // if
		} // if

                // language file
                
                sx = getProperty (LANGFILE, commonProperties);

		if (sx != null) {

			// Only a non-blank value replaces the file name. The name applies to the language load
			// that follows in open(), and the value NONE later makes that load read nothing.
			sLanguageFile = sx;

                } // if

	} // doCommonProperties


        /**
         * Reads the language file into a fresh set. A file name of NONE, in any case, skips
         * reading and installs an empty set, so getLangString then returns null for every key and
         * callers use their fallbacks.
         */
        private void loadLanguageProperties () throws STSRegistryException {

                File fLanguageFile = null;
                FileInputStream fisLanguageFile = null;

                Properties loaded = new Properties ();

                try {

                        if (sLanguageFile.toUpperCase().compareTo(SNONE) == 0) {

				// no language file so don't open anything

                        } else {

                                // An empty directory, produced by properties.directory = NONE,
                                // means the language file name is used as a path by itself.
                                // Otherwise the name is resolved inside the directory.
                                if (dynamicPropertyFileDirectory.length() == 0) {

                                        fLanguageFile = new File (sLanguageFile);

                                } else {

                                        fLanguageFile = new File (dynamicPropertyFileDirectory, sLanguageFile);

                                } // if

                                fisLanguageFile = new FileInputStream(fLanguageFile);
                                long lx = 0;

                                loaded.load(fisLanguageFile);

                        } // if

                } catch (FileNotFoundException fnfe) {

                        throw new STSRegistryException (fnfe.toString());

                } catch (IOException ioe) {

                        throw new STSRegistryException (ioe.toString());

                } finally {

                        // As with the common file, the stream is closed on every path, and a close
                        // failure surfaces as STSRegistryException.
                        try {

                                if (fisLanguageFile != null)
                                        fisLanguageFile.close();

                        } catch (IOException ioe) {

                                throw new STSRegistryException ("Could not close: " + sLanguageFile + ": " + ioe.toString());

                        } // try
                } // try
                // Kept only once loaded whole, so a failed load is tried again at the next open().
                languageProperties = loaded;
        } // loadLanguageProperties



	private void doLanguageProperties (Properties languageProperties) {

	} // doLanguageProperties 

        /**
         * Public lookup with no open check. It tries the common set first, trimmed and with blank
         * values treated as absent, then the defaults filled by setDefaultProperty, whose values
         * come back untrimmed. Returns null when neither has the key.
         */
        public String getProperty (String property) {

		String value;

		// try dynamic properties first
                value = getProperty (property, dynamicCommonProperties);

		if (value == null) {

			// then defaults
			value = defaults.getProperty(property);

			// then null
			
		} // if
		
		return value;

       } // getProperty
	

	/**
	 * Defaults belong to this instance and survive close(). Only getProperty(String) consults
	 * them; the typed getters use their own constants instead.
	 */
	public void setDefaultProperty (String name, String value) {
	
		defaults.put (name, value);
	
	} // setDefaultProperty


	/**
	 * Writes into the live common set, which after a file load is the same object as the static
	 * commonProperties. The change is therefore visible there and to every getter until close()
	 * drops the set.
	 */
	public void setProperty (String name, String value) {
	
		dynamicCommonProperties.put (name, value);
	
	} // setProperty


	/**
	 * Installs a caller's set in both fields. A later open() then uses it instead of reading a
	 * file, after removing properties.directory from that same object.
	 */
	public void setCommonProperties (Properties commonProperties) {
		
		dynamicCommonProperties = commonProperties;
		STSRegistry.commonProperties = commonProperties;
	
	} // setCommonProperties

	
	
       public Properties getCommonProperties () {

               return dynamicCommonProperties;

       } // getCommonProperties

	
	/**
	 * Replaces the language strings. Passing null makes the next open() read the language file
	 * again.
	 */
	public void setLanguageProperties (Properties languageProperties) {

		this.languageProperties = languageProperties;

	} // setLanguageProperties


       public Properties getLanguageProperties () {

		return languageProperties;

       } // getLanguageProperties


       /**
        * The EMV getters skip the open check and read the common set directly. They return the
        * trimmed value, or null when the key is unset or blank.
        */
       protected String getEmvFile1 () throws STSRegistryException {

               return getProperty (EMVFILE1, dynamicCommonProperties);

       } // getEmvFile1


       protected String getEmvFile2 () throws STSRegistryException {

               return getProperty (EMVFILE2, dynamicCommonProperties);

       } // getEmvFile2


       protected String getEmvFile3 () throws STSRegistryException {

               return getProperty (EMVFILE3, dynamicCommonProperties);

       } // getEmvFile3


       protected String getEmvFile4 () throws STSRegistryException {

               return getProperty (EMVFILE4, dynamicCommonProperties);

       } // getEmvFile4


       protected String getEmvFile5 () throws STSRegistryException {

               return getProperty (EMVFILE5, dynamicCommonProperties);

       } // getEmvFile5


	/**
	 * Class-name getters of this form throw when closed instead of defaulting. When open, a
	 * missing or blank key gives null rather than a default class.
	 */
	public String getLoggingClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
		
		return getProperty (LOGGINGCLASS, dynamicCommonProperties);
	
	} // getLoggingClass
	
	
	/**
	 * Unset or blank gives the relative directory logs; a configured value is returned as given
	 * after trimming.
	 */
	public String getLoggingDirectory () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
		
		String result = getProperty (LOGGINGDIRECTORY, dynamicCommonProperties);
		if (result == null) result = LOGDIRECTORY;
		
		return result;
	
	} // getLoggingDirectory
	
	
	/**
	 * Unset or blank gives txt; the value is returned without a leading dot.
	 */
	public String getLoggingFileExtension () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (LOGGINGFILEEXTENSION, dynamicCommonProperties);
		if (result == null) result = LOGEXTENSION;
		
		return result;
	
	} // getLoggingFileExtension
	
	
	/**
	 * A missing level falls back to the text "0", which is then parsed like a configured value.
	 * Non-numeric text such as debug raises STSRegistryException rather than defaulting.
	 */
	public int getLoggingLevel () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String sResult = getProperty (LOGGINGLEVEL, dynamicCommonProperties);
		if (sResult == null) sResult = LOGLEVEL;
		
		try {
			
			return new Integer (sResult);
			
		} catch (NumberFormatException e) {
			
			throw new STSRegistryException ("Invalid Log Level: " + e.toString());
			
		} // try
		
	} // getLoggingLevel

	/**
	 * A missing key returns 0 directly. Non-numeric text raises STSRegistryException, the same way
	 * getLoggingLevel does.
	 */
	public int getSmartCardReaderBridgeLogLevel () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String sResult = getProperty (SMARTCARDREADERBRIDGELOGLEVEL, dynamicCommonProperties);
		if (sResult == null)
			return SMARTCARDREADERBRIDGELOGLEVELDEFAULT;
		
		try {
			
			return new Integer (sResult);
			
		} catch (NumberFormatException e) {
			
			throw new STSRegistryException ("Invalid Log Level: " + e.toString());
			
		}
		
	} // getSmartCardReaderBridgeLogLevel


	public String getCardHolderKeyPadClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		return getProperty (CARDHOLDERKEYPADCLASS, dynamicCommonProperties);
	
	} // getCardHolderKeyPadClass


	public String getCardHolderDisplayClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		return getProperty (CARDHOLDERDISPLAYCLASS, dynamicCommonProperties);
	
	} // getCardHolderDisplayClass


	/**
	 * Returns the configured reader class name, or null when unset; instantiating it is left to
	 * the caller.
	 */
	public String getSmartCardReaderClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		return getProperty (SMARTCARDREADERCLASS, dynamicCommonProperties);
	
	} // getSmartCardReaderClass


	public String getSmartCardReaderProtocolClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		return getProperty (SMARTCARDREADERPROTOCOLCLASS, dynamicCommonProperties);
	
	} // getSmartCardReaderProtocolClass


	/**
	 * Picks the idx-th comma-separated, trimmed entry. For example, "COM3, COM4" gives COM4 for
	 * index 1, while index 2, or any negative index, gives COM1.
	 */
	public String getSmartCardReaderPort (int idx) throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (SMARTCARDREADERPORT, dynamicCommonProperties);
		if (result == null) return SMARTCARDREADERPORTVALUEDEFAULT;
		
		// StringTokenizer skips empty fields, so "COM3,,COM4" has two tokens and index 1 is COM4.
		StringTokenizer tokenizer = new StringTokenizer (result, ",");
		String token;
		int count = tokenizer.countTokens();
		for (int i=0; i<count; i++) {
		
			token = tokenizer.nextToken().trim();
		
			if (i == idx) return token;
		
		} // for
	
		return SMARTCARDREADERPORTVALUEDEFAULT;
	
	} // getSmartCardReaderPort (int idx)
	
	
	/**
	 * Index 0 is the first listed port, or COM1 when the key is unset; the open check happens
	 * inside the indexed form.
	 */
	public String getSmartCardReaderPort () throws STSRegistryException {
	
		return getSmartCardReaderPort(0);
	
	} // getSmartCardReaderPort


	/**
	 * Same list rule as the port getter. For example, "9600, 19200" gives 19200 for index 1, and
	 * any index outside the list gives 9600.
	 */
	public String getSmartCardReaderBaudrateInitial (int idx) throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (SMARTCARDREADERBAUDRATEINITIAL, dynamicCommonProperties);
		if (result == null) return SMARTCARDREADERBAUDRATEINITIALVALUEDEFAULT;
		
		StringTokenizer tokenizer = new StringTokenizer (result, ",");
		String token;
		int count = tokenizer.countTokens();
		for (int i=0; i<count; i++) {
		
			token = tokenizer.nextToken().trim();
		
			if (i == idx) return token;
		
		} // for
	
		return SMARTCARDREADERBAUDRATEINITIALVALUEDEFAULT;
	
	} // getSmartCardReaderBaudrateInitial (int idx)
	
	
	public String getSmartCardReaderBaudrateInitial () throws STSRegistryException {
	
		return getSmartCardReaderBaudrateInitial(0);
	
	} // getSmartCardReaderBaudrateInitial	
	

	/**
	 * Only the token at idx is parsed, so bad text elsewhere in the list does not raise. For
	 * example, "500, 1000" gives 1000 for index 1, "abc" at the chosen index throws, and an index
	 * beyond the list gives -1.
	 */
	public int getSmartCardReaderPollInterval (int idx) throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (SMARTCARDREADERPOLLINTERVAL, dynamicCommonProperties);
		if (result == null) return SMARTCARDREADERPOLLINTERVALDEFAULT;
		
		StringTokenizer tokenizer = new StringTokenizer (result, ",");
		String token;
		int count = tokenizer.countTokens();
		for (int i=0; i<count; i++) {
		
			token = tokenizer.nextToken().trim();
		
			if (i == idx) {
				
				try {
					
					return new Integer (token);
					
				} catch (NumberFormatException e) {
					
					throw new STSRegistryException ("Invalid smart card reader poll interval: " + e.toString());
				
				} // try
			
			} // if
		
		} // for
	
		return SMARTCARDREADERPOLLINTERVALDEFAULT;
	
	} // getSmartCardReaderPollInterval (int idx)
	
	
	public int getSmartCardReaderPollInterval () throws STSRegistryException {
	
		return getSmartCardReaderPollInterval(0);
	
	} // getSmartCardReaderPollInterval			
	
	
	/**
	 * Returns the configured text unvalidated, or "2000" when unset; callers needing a number use
	 * getSmartCardReaderTimeoutInt.
	 */
	public String getSmartCardReaderTimeout () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (SMARTCARDREADERTIMEOUT, dynamicCommonProperties);
		
		if (result == null) {
			
			return SMARTCARDREADERTIMEOUTVALUEDEFAULT;
		
		} else {
			
			return result;
		
		}
	
	} // getSmartCardReaderTimeout


	/**
	 * Never throws. A closed registry, a missing key and non-numeric text all give 2000, the last
	 * because timeout keeps its initial value when parseInt fails.
	 */
	public int getSmartCardReaderTimeoutInt() {
		
		if (!state)
			return SMARTCARDREADERTIMEOUTVALUEINTDEFAULT;
		
		int timeout = SMARTCARDREADERTIMEOUTVALUEINTDEFAULT;
			
		try {
			String result = getProperty (SMARTCARDREADERTIMEOUT, dynamicCommonProperties);
			
			if (result == null) {
				
				return SMARTCARDREADERTIMEOUTVALUEINTDEFAULT;
			
			} else {
				
				timeout = Integer.parseInt(result);
			
			} // if
			
		} catch (NumberFormatException e) {
			
			// intentionally blank
		
		} // try
		
		return timeout;
		
	} // getSmartCardReaderTimeoutInt



	/**
	 * Reads through the private int helper, so a closed registry, an unset key or invalid text
	 * gives -1.
	 */
	public int getSmartCardReaderTransportLayerMaxSendAttemps() {
		return getPropertyAsInt(SMARTCARDREADERTRANSPORTLAYERMAXSENDATTEMPTS, SMARTCARDREADERTRANSPORTLAYERMAXSENDATTEMPTSDEFAULT);
	} // getSmartCardReaderTransportLayerMaxSendAttemps


	/**
	 * Lower-cases, then tests the first character, so Yes and yes both enable it. Any other text
	 * disables it, and a missing key gives false.
	 */
	public boolean getSmartCardInsertionReporting () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (SMARTCARDREADERREPORTING, dynamicCommonProperties);
		
		if (result == null) {
			
			return SMARTCARDREADERREPORTINGDEFAULT;
		
		} else {
			
			return (result.toLowerCase().charAt(0) == 'y');
		
		} // if
	
	} // getSmartCardInsertionReporting
	
	
	public boolean getAllowMsrWhileCardIn () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (ALLOWMSRWHILECARDIN, dynamicCommonProperties);
		
		if (result == null) {
			
			return ALLOWMSRWHILECARDINDEFAULT;
		
		} else {
			
			return (result.toLowerCase().charAt(0) == 'y');
		
		} // if
	
	} // getAllowMsrWhileCardIn
	
	
	public String getMagStripeReaderClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		return getProperty (MAGSTRIPEREADERCLASS, dynamicCommonProperties);
	
	} // getMagStripeReaderClass
	
	
	public String getCardPaymentSystemClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		return getProperty (CARDPAYMENTSYSTEMCLASS, dynamicCommonProperties);
	
	} // getCardPaymentSystemClass
	
	
	public String getPinVerificationClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		return getProperty (PINVERIFICATIONCLASS, dynamicCommonProperties);
	
	} // getPinVerificationClass
	
	
	/**
	 * Never throws. While closed or unset it gives the default class name.
	 */
	public String getPinVerificationServerClass() {
		return getPropertyAsString(PIN_VERIFICATION_SERVER_CLASS, PIN_VERIFICATION_SERVER_CLASS_DEFAULT);
	} // getPinVerificationServerClass

	
	/**
	 * A closed registry, a missing key and non-numeric text all give 30000; for example "45000"
	 * gives 45000.
	 */
	public int getPinVerificationTimeout() {
		
		if (!state)
			return PINVERIFICATIONTIMEOUTDEFAULT;
	
		String result = getProperty (PINVERIFICATIONTIMEOUT, dynamicCommonProperties);
		if (result == null)
			return PINVERIFICATIONTIMEOUTDEFAULT;
	
		try {
			
			return new Integer (result);
			
		} catch (NumberFormatException e) {
			
			return PINVERIFICATIONTIMEOUTDEFAULT;
		
		} // try
	
	} // getPinVerificationTimeout
	
	
	/**
	 * Closed or unset gives false. When set, a value starting with y/Y gives true and anything
	 * else false.
	 */
	public boolean getPinVerificationConfirmAmount() {
		
		if (!state)
			return PINVERIFICATIONCONFIRMAMOUNTDEFAULT;
	
		return getPropertyAsBoolean(PINVERIFICATIONCONFIRMAMOUNT, PINVERIFICATIONCONFIRMAMOUNTDEFAULT);
		
	} // getPinVerificationConfirmAmount
	
	
	public int getPinVerificationConfirmAmountTimeout() {
		
		if (!state)
			return PINVERIFICATIONCONFIRMAMOUNTTIMEOUTDEFAULT;
	
		return getPropertyAsInt(PINVERIFICATIONCONFIRMAMOUNTTIMEOUT, PINVERIFICATIONCONFIRMAMOUNTTIMEOUTDEFAULT);
		
	} // getPinVerificationConfirmAmountTimeout

	
	public boolean getEnhancedPinVerificationDisplayAppNameEnabled() {
		
		if (!state)
			return ENHANCEDPINVERIFICATIONDISPLAYAPPNAMEDEFAULT;
	
		return getPropertyAsBoolean(ENHANCEDPINVERIFICATIONDISPLAYAPPNAME, ENHANCEDPINVERIFICATIONDISPLAYAPPNAMEDEFAULT);
		
	} // getEnhancedPinVerificationDisplayAppNameEnabled


	/**
	 * Closed, unset or invalid gives 0, read through the private int helper.
	 */
	public int getEnhancedPinVerificationDelayBeforePIN() {
		
		if (!state)
			return ENHANCEDPINVERIFICATIONDELAYBEFOREPINDEFAULT;
	
		return getPropertyAsInt(ENHANCEDPINVERIFICATIONDELAYBEFOREPIN, ENHANCEDPINVERIFICATIONDELAYBEFOREPINDEFAULT);
		
	} // getEnhancedPinVerificationDelayBeforePIN
	
	
	public String getPinProgressClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		return getProperty (PINPROGRESSCLASS, dynamicCommonProperties);
	
	} // getPinProgressClass
	
	
	/**
	 * Throws when closed. When open, a missing key gives the default class name instead of null,
	 * unlike the plain class getters above.
	 */
	public String getCardHolderSelectionClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (CARDHOLDERSELECTIONCLASS, dynamicCommonProperties);

		if (result == null)
			return CARDHOLDERSELECTIONCLASSDEFAULT;
		else
			return result;

	} // getCardHolderSelectionClass
	
	
	/**
	 * A closed registry, a missing key and non-numeric text all give 30000.
	 */
	public int getCardHolderSelectionTimeout() {
	
		if (!state)
			return CARDHOLDERSELECTIONTIMEOUTDEFAULT;
	
		String result = getProperty (CARDHOLDERSELECTIONTIMEOUT, dynamicCommonProperties);
		
		if (result == null)
			return CARDHOLDERSELECTIONTIMEOUTDEFAULT;
	
		try {
			
			return new Integer (result);
	
		} catch (NumberFormatException e) {
			
			return CARDHOLDERSELECTIONTIMEOUTDEFAULT;
	
		} // try
	
	} // getCardHolderSelectionTimeout
	
	
	public String getCardHolderSelectionProgressClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (CARDHOLDERSELECTIONPROGRESSCLASS, dynamicCommonProperties);
		if (result == null)
			return CARDHOLDERSELECTIONPROGRESSCLASSDEFAULT;
		else
			return result;
	
	} // getCardHolderSelectionProgressClass
	
	
	public String getCardHolderLanguageSelectionClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (CARDHOLDERLANGUAGESELECTIONCLASS, dynamicCommonProperties);
		if (result == null)
			return CARDHOLDERLANGUAGESELECTIONCLASSDEFAULT;
		else
			return result;
	
	} // getCardHolderLanguageSelectionClass
	
	
	public int getCardHolderLanguageSelectionTimeout() {
	
		if (!state)
			return CARDHOLDERLANGUAGESELECTIONTIMEOUTDEFAULT;
	
		String result = getProperty (CARDHOLDERLANGUAGESELECTIONTIMEOUT, dynamicCommonProperties);
		if (result == null)
			return CARDHOLDERLANGUAGESELECTIONTIMEOUTDEFAULT;
	
		try {
			
			return new Integer (result);
	
		} catch (NumberFormatException e) {
			
			return CARDHOLDERLANGUAGESELECTIONTIMEOUTDEFAULT;
	
		} // try
	
	} // getCardHolderLanguageSelectionTimeout
	
	
	public String getCardHolderLanguageSelectionProgressClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (CARDHOLDERLANGUAGESELECTIONPROGRESSCLASS, dynamicCommonProperties);
		if (result == null)
			return CARDHOLDERLANGUAGESELECTIONPROGRESSCLASSDEFAULT;
		else
			return result;
	
	} // getCardHolderLanguageSelectionProgressClass
	
	
	public String getCardHolderAccountSelectionClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (CARDHOLDERACCOUNTSELECTIONCLASS, dynamicCommonProperties);
		if (result == null)
			return CARDHOLDERACCOUNTSELECTIONCLASSDEFAULT;
		else
			return result;
	
	} // getCardHolderAccountSelectionClass
	
	
	public int getCardHolderAccountSelectionTimeout() {
	
		if (!state)
			return CARDHOLDERACCOUNTSELECTIONTIMEOUTDEFAULT;
	
		String result = getProperty (CARDHOLDERACCOUNTSELECTIONTIMEOUT, dynamicCommonProperties);
		if (result == null)
			return CARDHOLDERACCOUNTSELECTIONTIMEOUTDEFAULT;
	
		try {
			
			return new Integer (result);
	
		} catch (NumberFormatException e) {
			
			return CARDHOLDERACCOUNTSELECTIONTIMEOUTDEFAULT;
	
		} // try
	
	} // getCardHolderAccountSelectionTimeout


	public String getCardHolderAccountSelectionProgressClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");
	
		String result = getProperty (CARDHOLDERACCOUNTSELECTIONPROGRESSCLASS, dynamicCommonProperties);
		if (result == null)
			return CARDHOLDERACCOUNTSELECTIONPROGRESSCLASSDEFAULT;
		else
			return result;
	
	} // getCardHolderAccountSelectionProgressClass


	/**
	 * Same pattern: throw when closed, default class name when unset.
	 */
	public String getReadApplicationDataProgressClass () throws STSRegistryException {

		if (!state) {
			throw new STSRegistryException ("Registry not open");
		} // if

		String result = getProperty (READAPPLICATIONDATAPROGRESSCLASS, dynamicCommonProperties);

		if (result == null) {
			return READAPPLICATIONDATAPROGRESSCLASSDEFAULT;
		} else {
			return result;
		} // if

	} // getReadApplicationDataProgressClass


	public String getTerminalActionAnalysisProgressClass () throws STSRegistryException {
	
		if (!state) throw new STSRegistryException ("Registry not open");

		String result = getProperty (TERMINALACTIONANALYSISPROGRESSCLASS, dynamicCommonProperties);

		if (result == null) {
			return TERMINALACTIONANALYSISPROGRESSCLASSDEFAULT;
        } else {
			return result;
		} // if

	} // getTerminalActionAnalysisProgressClass


	public int getCardHolderDisplaySelectionsPerPage() {
	
		if (!state)
			return CARDHOLDERDISPLAYSELECTIONSPERPAGEDEFAULT;
	
		String result = getProperty (CARDHOLDERDISPLAYSELECTIONSPERPAGE, dynamicCommonProperties);
		if (result == null)
			return CARDHOLDERDISPLAYSELECTIONSPERPAGEDEFAULT;
	
		// For example, "5" gives 5 while "1", "0" or "-3" give 2, because anything below the
		// default is raised to it.
		try {
			
			int returnInt = new Integer (result);
			if (returnInt < CARDHOLDERDISPLAYSELECTIONSPERPAGEDEFAULT) {
				return CARDHOLDERDISPLAYSELECTIONSPERPAGEDEFAULT;
			}
			return returnInt;
	
		} catch (NumberFormatException e) {
			
			return CARDHOLDERDISPLAYSELECTIONSPERPAGEDEFAULT;
	
		} // try
	
	} // getCardHolderDisplaySelectionsPerPage
	
	
	public String getCardHolderDisplayNextPagePrompt() {
		// Passes an empty language, so the language file is searched for key .22 before the common
		// settings.
		return getCardHolderDisplayNextPagePrompt ("");
	} // getCardHolderDisplayNextPagePrompt()
	
	
	/**
	 * Lookup order is the language file ("<language>.22"), then the common settings key, then the
	 * built-in text. A closed registry skips straight to the built-in text.
	 */
	public String getCardHolderDisplayNextPagePrompt (String language) {
	
		if (!state)
			return CARDHOLDERDISPLAYNEXTPAGEPROMPTDEFAULT;
	
		String result = getLangString (language, "22");
		if (result == null) {
			result = getProperty (CARDHOLDERDISPLAYNEXTPAGEPROMPT, dynamicCommonProperties);
		}
		if (result == null)
			return CARDHOLDERDISPLAYNEXTPAGEPROMPTDEFAULT;
		else
			return result;
	
	} // getCardHolderDisplayNextPagePrompt (String language)
	
	
	public String getCardHolderDisplayFirstPagePrompt() {
		return getCardHolderDisplayFirstPagePrompt ("");
	} // getCardHolderDisplayFirstPagePrompt ()
	
	
	/**
	 * Same order as the next-page prompt, but with language id 23.
	 */
	public String getCardHolderDisplayFirstPagePrompt (String language) {
	
		if (!state)
			return CARDHOLDERDISPLAYFIRSTPAGEPROMPTDEFAULT;
	
		String result = getLangString (language, "23");
		if (result == null) {
			result = getProperty (CARDHOLDERDISPLAYFIRSTPAGEPROMPT, dynamicCommonProperties);
		}
		if (result == null)
			return CARDHOLDERDISPLAYFIRSTPAGEPROMPTDEFAULT;
		else
			return result;
	
	} // getCardHolderDisplayFirstPagePrompt (String language)
	

	public String getCardHolderDisplaySelectPrompt() {
		return getCardHolderDisplaySelectPrompt ("");
	} // getCardHolderDisplaySelectPrompt ()
	
	
	/**
	 * Same order again, with language id 20 and the built-in fallback SELECT.
	 */
	public String getCardHolderDisplaySelectPrompt (String language) {
	
		if (!state)
			return CARDHOLDERDISPLAYSELECTPROMPTDEFAULT;

		String result = getLangString (language, "20");
		if (result == null) {
			result = getProperty (CARDHOLDERDISPLAYSELECTPROMPT, dynamicCommonProperties);
		}
		if (result == null)
			return CARDHOLDERDISPLAYSELECTPROMPTDEFAULT;
		else
			return result;
	
	} // getCardHolderDisplaySelectPrompt (String language)
	
	/**
	 * A closed registry, a missing key, non-numeric text or a negative number all give 0; for
	 * example "-4" gives 0.
	 */
	public int getBeepFrequencyForCardRemoval () {
	
		if (!state)
			return SMARTCARDREADERBEEPFREQUENCYFORCARDREMOVALDEFAULT;
	
		String result = getProperty (SMARTCARDREADERBEEPFREQUENCYFORCARDREMOVAL, dynamicCommonProperties);
		if (result == null)
			return SMARTCARDREADERBEEPFREQUENCYFORCARDREMOVALDEFAULT;
	
		try {
			int returnInt = new Integer(result);
			if (returnInt < 0) {
				return SMARTCARDREADERBEEPFREQUENCYFORCARDREMOVALDEFAULT;
			}
			
			return returnInt;
			
		} catch (NumberFormatException e) {

			return SMARTCARDREADERBEEPFREQUENCYFORCARDREMOVALDEFAULT;
	
		} // try
	
	} // getBeepFrequencyForCardRemoval		

	public boolean hasSmartCardReaderDebugging() {
		
		if (!state)
			return SMARTCARDREADERDEBUGGINGDEFAULT;

		String result = getProperty (SMARTCARDREADERDEBUGGING, dynamicCommonProperties);
		
		// The first character y/Y enables it. A missing key or any other first character gives the
		// default of false. Blank values arrive as null, so charAt(0) is safe here.
		if ((result == null) || ((result.charAt(0) != 'y') && (result.charAt(0) != 'Y'))) {
			return SMARTCARDREADERDEBUGGINGDEFAULT;
		}
		
		return true;
		
	} // hasSmartCardReaderDebugging
	
	public boolean hasSmartCardReaderDebuggingKeepFiles() {
		
		if (!state)
			return SMARTCARDREADERDEBUGGINGKEEPFILESDEFAULT;

		String result = getProperty (SMARTCARDREADERDEBUGGINGKEEPFILES, dynamicCommonProperties);
		
		if ((result == null) || ((result.charAt(0) != 'y') && (result.charAt(0) != 'Y'))) {
			return SMARTCARDREADERDEBUGGINGKEEPFILESDEFAULT;
		}
		
		return true;
		
	} // hasSmartCardReaderDebuggingKeepFiles	

	/**
	 * Returns the configured destination text unparsed, or the text System.out when closed or
	 * unset.
	 */
	public String getSmartCardReaderDebuggingOutput() {
		
		if (!state)
			return SMARTCARDREADERDEBUGGINGOUTPUTDEFAULT;

		String result = getProperty (SMARTCARDREADERDEBUGGINGOUTPUT, dynamicCommonProperties);
		
		if ((result == null) || ((result.length() < 1))) {
			return SMARTCARDREADERDEBUGGINGOUTPUTDEFAULT;
		}
		
		return result;
		
	} // getSmartCardReaderDebuggingOutput
			
	public boolean getShowTransactionTiming() {
		
		if (!state)
			return SHOWTRANSACTIONTIMINGDEFAULT;

		String result = getProperty (SHOWTRANSACTIONTIMING, dynamicCommonProperties);
		
		// The test is inverted here: a missing key or any first character other than n/N keeps the
		// default of true. For example, off gives true while no gives false.
		if ((result == null) || ((result.charAt(0) != 'n') && (result.charAt(0) != 'N'))) {
			return SHOWTRANSACTIONTIMINGDEFAULT;
		} else
		
		return false;
		
	} // getShowTransactionTiming	
	
	public boolean getDumpEmvData() {
		
		if (!state)
			return DUMPEMVDATADEFAULT;

		String result = getProperty (DUMPEMVDATA, dynamicCommonProperties);
		
		// Only a first character of y/Y enables the dump; everything else, including closed and
		// unset, gives false.
		if ((result == null) || ((result.charAt(0) != 'y') && (result.charAt(0) != 'Y'))) {
			return DUMPEMVDATADEFAULT;
		} else
		
		return true;
		
	} // getDumpEmvData	
			
	public boolean getPersistentTransactionCount() {
		
		if (!state)
			return PERSISTENTTRANSACTIONCOUNTDEFAULT;

		String result = getProperty (PERSISTENTTRANSACTIONCOUNT, dynamicCommonProperties);
		
		if ((result == null) || ((result.charAt(0) != 'y') && (result.charAt(0) != 'Y'))) {
			return PERSISTENTTRANSACTIONCOUNTDEFAULT;
		} 
		
		return true;
		
	} // getPersistentTransactionCount	
	
	public boolean getTerminalSupressReset() {
		
		if (!state)
			return TERMINALSUPRESSRESETDEFAULT;

		// The suppress spelling is read first and the supress spelling only when the first is
		// absent. The first character y/Y then gives true.
		String result = getProperty (TERMINALSUPPRESSRESET, dynamicCommonProperties);
        
		if (result == null) {
			result = getProperty (TERMINALSUPRESSRESET, dynamicCommonProperties);
		}      
        
		if ((result == null) || ((result.charAt(0) != 'y') && (result.charAt(0) != 'Y'))) {
			return TERMINALSUPRESSRESETDEFAULT;
		} 
		
		return true;
		
	} // getTerminalSupressReset			
	
	public boolean getPinCounterDecrementCheck() {
		if (!state)
			return PINVERIFICATIONPINTRYCOUNTERCANDECREMENTCHECKDEFAULT;

		String result = getProperty (PINVERIFICATIONPINTRYCOUNTERCANDECREMENTCHECK, dynamicCommonProperties);
		
		// Inverted like the timing flag: only a value starting with n/N gives false, and anything
		// else, including unset, keeps the check on.
		if ((result == null) || ((result.charAt(0) != 'n') && (result.charAt(0) != 'N'))) {
			return PINVERIFICATIONPINTRYCOUNTERCANDECREMENTCHECKDEFAULT;
		} else
		
		return false;
	}
	
	/**
	 * Throws when closed. When open, unset or blank gives 127.0.0.1.
	 */
	public String getSmartCardReaderIPAddress () throws STSRegistryException {
		if (!state)
			throw new STSRegistryException ("Registry not open");
            
            String result = getProperty(SMARTCARDREADERIPADDRESS, dynamicCommonProperties);
            
            if ((result == null) || (result.length() < 1)) {
                    return SMARTCARDREADERIPADDRESSDEFAULT;
            }

            return result;
		
	} // getSmartCardReaderIPAddress
	

	/**
	 * Throws when closed. When open, unset, negative or non-numeric values give 5000; for example
	 * "7000" gives 7000.
	 */
	public int getSmartCardReaderIPPort () throws STSRegistryException {
		
		if (!state)
			throw new STSRegistryException ("Registry not open");

		String result = getProperty (SMARTCARDREADERIPPORT, dynamicCommonProperties);
		
		if (result == null) {
			return SMARTCARDREADERIPPORTDEFAULT;
		}
		
		try {
			int returnInt = new Integer(result);
			if (returnInt < 0) {
				return SMARTCARDREADERIPPORTDEFAULT;
			}
			
			return returnInt;
			
		} catch (NumberFormatException e) {

			return SMARTCARDREADERIPPORTDEFAULT;
	
		} // try
		
	} // getSmartCardReaderIPPort
	
	/**
	 * Despite the declared exception, a closed registry returns the default list rather than
	 * throwing.
	 */
	public String getDisplayBlockedWordList () throws STSRegistryException {
		if (!state)
			return DISPLAYBLOCKEDWORDLISTDEFAULT;
            
            String result = getProperty(DISPLAYBLOCKEDWORDLIST, dynamicCommonProperties);
            
            if ((result == null) || (result.length() < 1)) {
                    return DISPLAYBLOCKEDWORDLISTDEFAULT;
            }

            return result;
	} // getDisplayBlockedWordList
	
	public boolean getDisplayBlockedWord() {
		
		if (!state)
			return DISPLAYBLOCKEDDEFAULT;

		String result = getProperty (DISPLAYBLOCKED, dynamicCommonProperties);
		
		// Only a value starting with y/Y turns blocking on; closed, unset or any other value gives
		// false.
		if (result != null && ((result.charAt(0) == 'y') || (result.charAt(0) == 'Y'))) {
			return true;
		}
		return false;
		
	} // getDisplayBlockedWord
	
	/**
	 * Closed, unset, negative or non-numeric values give 10; for example "30" gives 30 and "-1"
	 * gives 10.
	 */
	public int getSmartCardReaderAutoEjectTimeout() {
		
		if (!state)
			return SMARTCARDREADERAUTOEJECTTIMEOUTDEFAULT;
	
		String result = getProperty (SMARTCARDREADERAUTOEJECTTIMEOUT, dynamicCommonProperties);
		if (result == null)
			return SMARTCARDREADERAUTOEJECTTIMEOUTDEFAULT;
	
		try {
			
                        int returnInt = new Integer(result);
                        if (returnInt < 0) {
                                return SMARTCARDREADERAUTOEJECTTIMEOUTDEFAULT;
                        }
                        return returnInt;
	
		} catch (NumberFormatException e) {
			
			return SMARTCARDREADERAUTOEJECTTIMEOUTDEFAULT;
	
		} // try
	
	} // getSmartCardReaderAutoEjectTimeout

	/**
	 * Every fallback path yields -1, the default. For example, "250" gives 250, while "-5" or "x"
	 * give -1.
	 */
	public int getSmartCardReaderDelayBeforeSend() {
		
		if (!state)
			return SMARTCARDREADERDELAYBEFORESENDDEFAULT;
	
		String result = getProperty (SMARTCARDREADERDELAYBEFORESEND, dynamicCommonProperties);
		if (result == null)
			return SMARTCARDREADERDELAYBEFORESENDDEFAULT;
	
		try {
			
                        int returnInt = new Integer(result);
                        if (returnInt < 0) {
                                return SMARTCARDREADERDELAYBEFORESENDDEFAULT;
                        }
                        return returnInt;
	
		} catch (NumberFormatException e) {
			
			return SMARTCARDREADERDELAYBEFORESENDDEFAULT;
	
		} // try
	
	} // getSmartCardReaderDelayBeforeSend
		
	/* pin has been locked and a key press needs to cancel if waiting for callback, so returns true if that behaviour is enabled */
	public boolean pinLockedWaitForKey() {
		// This setting has no default constant: closed, unset, or any first character other than
		// y/Y all give false.
		if (!state)
			return false;

		String result = getProperty (SMARTCARDREADERPINLOCKEDWAITFORKEY, dynamicCommonProperties);
		
		
		if (result != null && ((result.charAt(0) == 'y') || (result.charAt(0) == 'Y'))) {
			return true;
		}
		return false;
	} //pinLockedWaitForKey
	
	/**
	 * Only a value starting with y/Y enables auto-eject; every other case returns the false
	 * default.
	 */
	public boolean isSmartCardReaderAutoEject() {
		
		if (!state)
			return SMARTCARDREADERAUTOEJECTDEFAULT;

		String result = getProperty (SMARTCARDREADERAUTOEJECT, dynamicCommonProperties);
		
		if ((result != null) && ((result.charAt(0) == 'y') || (result.charAt(0) == 'Y'))) {
			return true;
		}
		return SMARTCARDREADERAUTOEJECTDEFAULT;
		
	} // isSmartCardReaderAutoEject

	public boolean isSmartCardReaderMenuReadKeyPress() {
		
		if (!state)
			return SMARTCARDREADERUSEMENUREADKEYPRESSDEFAULT;

		String result = getProperty (SMARTCARDREADERUSEMENUREADKEYPRESS, dynamicCommonProperties);
		
		if ((result != null) && ((result.charAt(0) == 'y') || (result.charAt(0) == 'Y'))) {
			return true;
		}
		return SMARTCARDREADERUSEMENUREADKEYPRESSDEFAULT;
		
	} // isSmartCardReaderMenuReadKeyPress
	

	/**
	 * Returns the whole prompt text, including any | separators, unsplit. Closed, unset or blank
	 * gives the default.
	 */
	public String getSmartCardReaderMenuReadKeyPressPrompt() {
		if (!state)
			return SMARTCARDREADERMENUREADKEYPRESSPROMPTDEFAULT;
            
            String result = getProperty(SMARTCARDREADERMENUREADKEYPRESSPROMPT, dynamicCommonProperties);
            
            if ((result == null) || (result.length() < 1)) {
                    return SMARTCARDREADERMENUREADKEYPRESSPROMPTDEFAULT;
            }

            return result;

	} // getSmartCardReaderMenuReadKeyPressPrompt


	/**
	 * The public form handles the closed case and the private one reads the value, so both share
	 * the same yes/no rule.
	 */
	public boolean isCardHolderDisplaySupportCodeTables () {

		if (!state)
			return CARDHOLDERDISPLAYSUPPORTCODETABLESDEFAULT;
	
		return isCardHolderDisplaySupportCodeTablesInternal();
	
	} // isCardHolderDisplaySupportCodeTables ()
	
	
	private boolean isCardHolderDisplaySupportCodeTablesInternal () {
	
		String result = getProperty (CARDHOLDERDISPLAYSUPPORTCODETABLES, dynamicCommonProperties);
		if ((result == null) || ((result.charAt(0) != 'y') && (result.charAt(0) != 'Y')))
			return CARDHOLDERDISPLAYSUPPORTCODETABLESDEFAULT;
		else
			return true;
	
	} // isCardHolderDisplaySupportCodeTablesInternal ()


	/**
	 * When open, a missing key gives false, not the default of true; true comes back only for a
	 * value starting with y/Y, or while closed.
	 */
	public boolean isCardholderLanguageSelection () {
	
		if (!state)
			return TERMINALLANGSELCARDHOLDERDEFAULT;
	
		String result = getProperty (TERMINALLANGSELCARDHOLDER, dynamicCommonProperties);
		if ((result == null) || ((result.charAt(0) != 'y') && (result.charAt(0) != 'Y')))
			return false;
		else
			return true;
	
	} // isCardholderLanguageSelection()


	/**
	 * Only a value starting with y/Y enables it; closed, unset or any other value gives false.
	 */
	public boolean isCardholderLanguageSelectionBeforeConfirm () {
	
		if (!state)
			return TERMINALLANGSELCARDHOLDERBEFORECONFIRMDEFAULT;
	
		String result = getProperty (TERMINALLANGSELCARDHOLDERBEFORECONFIRM, dynamicCommonProperties);
		if ((result == null) || ((result.charAt(0) != 'y') && (result.charAt(0) != 'Y')))
			return TERMINALLANGSELCARDHOLDERBEFORECONFIRMDEFAULT;
		else
			return true;
	
	} // isCardholderLanguageSelectionBeforeConfirm()


	public boolean isCardholderLanguageSelectionBeforeAppSel () {
        	// Goes through the private boolean helper, so closed or unset gives true, and any
        	// value not starting with y/Y gives false.
        	return getPropertyAsBoolean(TERMINALLANGSELCARDHOLDERBEFORAPPSEL, TERMINALLANGSELCARDHOLDERBEFOREAPPSELDEFAULT);
	} // isCardholderLanguageSelectionBeforeAppSel ()


        /**
         * Only a value starting with y/Y enables it; closed, unset or any other value gives false.
         */
        public boolean isCardholderLanguageSelectionWithNoAID () {
       
		if (!state) {
			return TERMINALLANGSELCARDHOLDERWITHNOAIDDEFAULT;
		}
       
		String result = getProperty (TERMINALLANGSELCARDHOLDERWITHNOAID, dynamicCommonProperties);
		
		if ((result == null) || ((result.charAt(0) != 'y') && (result.charAt(0) != 'Y'))) {
			
			return TERMINALLANGSELCARDHOLDERWITHNOAIDDEFAULT;
		
		} else {
			
			return true;
		
		} // if
		
	} // isCardholderLanguageSelectionWithNoAID
        

        /**
         * Gives any key's trimmed value, or null, with no default applied; throws when closed.
         */
        public String getRawRegistryEntry (String tag) throws STSRegistryException {

                if (!state) throw new STSRegistryException ("Registry not open");

                return getProperty (tag, dynamicCommonProperties);

        } // getRawRegistryEntry


       /**
        * Closed, unset or blank gives images/; a configured directory is returned as given after
        * trimming.
        */
       public String getVirtualKeyPadImageDirectory() {
       
               if (!state) return VIRTUALKEYPADIMAGEPATHDEFAULT;
       
               String result = getProperty (VIRTUALKEYPADIMAGEPATH, dynamicCommonProperties);
               
               if ((result == null) || (result.length() < 1)) {
                       return VIRTUALKEYPADIMAGEPATHDEFAULT;
               }
           return result;
        }	
          

       /**
        * Closed, unset, negative or non-numeric values give 56; for example "64" gives 64.
        */
       public int getVirtualKeyPadImageSize() {
       
               if (!state)
                       return VIRTUALKEYPADIMAGESIZEDEFAULT;
       
               String result = getProperty (VIRTUALKEYPADIMAGESIZE, dynamicCommonProperties);
               if (result == null)
                       return VIRTUALKEYPADIMAGESIZEDEFAULT;
       
               try {
                       
                       int returnInt = new Integer(result);
                       if (returnInt < 0) {
                               return VIRTUALKEYPADIMAGESIZEDEFAULT;
                       }
                       return returnInt;
       
               } catch (NumberFormatException e) {
                       
                       return VIRTUALKEYPADIMAGESIZEDEFAULT;
       
               } // try
       
       } // getVirtualKeyPadImageSize			
       
       /**
        * Colour text is returned unparsed, for example "255,255,255"; splitting it into components
        * is up to the caller.
        */
       public String getVirtualKeyPadBackgroundRGB() {
           if (!state) return VIRTUALKEYPADBACKGROUNDRGBDEFAULT;
           String result = getProperty (VIRTUALKEYPADBACKGROUNDRGB, dynamicCommonProperties);
           if ((result == null) || (result.length() < 1)) return VIRTUALKEYPADBACKGROUNDRGBDEFAULT;
           return result;
       }	       
       
       /**
        * Only a value starting with y/Y enables resizing; everything else gives the false default.
        */
       public boolean isVirtualPinPadResizeable() {
       
               if (!state) return VIRTUALKEYPADRESIZEABLEDEFAULT;
       
               String result = getProperty (VIRTUALKEYPADRESIZEABLE, dynamicCommonProperties);
               
               if ((result != null) && ( ((result.charAt(0) == 'y') || (result.charAt(0) == 'Y')))) {
                       return true;
               }
               return VIRTUALKEYPADRESIZEABLEDEFAULT;
       }
       
       /**
        * Same yes-only rule, here for button randomising, with the false default.
        */
       public boolean isVirtualPinPadButtonsRandomize() {
           if (!state) return VIRTUALKEYPADBUTTONSRANDOMIZEDEFAULT;

           String result = getProperty (VIRTUALKEYPADBUTTONSRANDOMIZE, dynamicCommonProperties);

           if ((result != null) && ( ((result.charAt(0) == 'y') || (result.charAt(0) == 'Y')))) {
                   return true;
           }
           return VIRTUALKEYPADBUTTONSRANDOMIZEDEFAULT;
       }
       
       public boolean isVirtualPinPadLocationRandomize() {
           if (!state) return VIRTUALKEYPADLOCATIONRANDOMIZEDEFAULT;

           String result = getProperty (VIRTUALKEYPADLOCATIONRANDOMIZE, dynamicCommonProperties);

           if ((result != null) && ( ((result.charAt(0) == 'y') || (result.charAt(0) == 'Y')))) {
                   return true;
           }
           return VIRTUALKEYPADLOCATIONRANDOMIZEDEFAULT;
       }
       	
       /**
        * Closed, unset, negative or non-numeric values give 4 rows; zero is accepted as given.
        */
       public int getVirtualKeyPadDisplayRows() {
       
               if (!state)
                       return VIRTUALKEYPADDISPLAYROWSDEFAULT;
       
               String result = getProperty (VIRTUALKEYPADDISPLAYROWS, dynamicCommonProperties);
               if (result == null)
                       return VIRTUALKEYPADDISPLAYROWSDEFAULT;
       
               try {
                       
                       int returnInt = new Integer(result);
                       if (returnInt < 0) {
                               return VIRTUALKEYPADDISPLAYROWSDEFAULT;
                       }
                       return returnInt;
       
               } catch (NumberFormatException e) {
                       
                       return VIRTUALKEYPADDISPLAYROWSDEFAULT;
       
               } // try
       
       } // getVirtualKeyPadDisplayRows			

       /**
        * Closed, unset, negative or non-numeric values give 20 columns; zero is accepted as given.
        */
       public int getVirtualKeyPadDisplayColumns() {
       
               if (!state)
                       return VIRTUALKEYPADDISPLAYCOLUMNSDEFAULT;
       
               String result = getProperty (VIRTUALKEYPADDISPLAYCOLUMNS, dynamicCommonProperties);
               if (result == null)
                       return VIRTUALKEYPADDISPLAYCOLUMNSDEFAULT;
       
               try {
                       
                       int returnInt = new Integer(result);
                       if (returnInt < 0) {
                               return VIRTUALKEYPADDISPLAYCOLUMNSDEFAULT;
                       }
                       return returnInt;
       
               } catch (NumberFormatException e) {
                       
                       return VIRTUALKEYPADDISPLAYCOLUMNSDEFAULT;
       
               } // try
       
       } // getVirtualKeyPadDisplayColumns			
       
       public String getVirtualKeyPadDisplayForegroundRGB() {
           if (!state) return VIRTUALKEYPADDISPLAYFOREGROUNDRGBDEFAULT;
           String result = getProperty (VIRTUALKEYPADDISPLAYFOREGROUNDRGB, dynamicCommonProperties);
           if ((result == null) || (result.length() < 1)) return VIRTUALKEYPADDISPLAYFOREGROUNDRGBDEFAULT;
           return result;
       }	
       
       public String getVirtualKeyPadDisplayBackgroundRGB() {
           if (!state) return VIRTUALKEYPADDISPLAYBACKGROUNDRGBDEFAULT;
           String result = getProperty (VIRTUALKEYPADDISPLAYBACKGROUNDRGB, dynamicCommonProperties);
           if ((result == null) || (result.length() < 1)) return VIRTUALKEYPADDISPLAYBACKGROUNDRGBDEFAULT;
           return result;
       }			
       
       /**
        * Font text such as the default is returned whole; the caller splits and interprets the
        * parts.
        */
       public String getVirtualKeyPadDisplayFont() {
               if (!state) return VIRTUALKEYPADDISPLAYFONTDEFAULT;
               String result = getProperty (VIRTUALKEYPADDISPLAYFONT, dynamicCommonProperties);
               if ((result == null) || (result.length() < 1)) return VIRTUALKEYPADDISPLAYFONTDEFAULT;
               return result;
           }
           
       /**
        * Only a value starting with y/Y forces a reset; everything else gives the false default.
        */
       public boolean isSmartCardReaderAlwaysReset() {
        	
               if (!state)
                       return SMARTCARDREADERALWAYSRESETDEFAULT;
       
               String result = getProperty (SMARTCARDREADERALWAYSRESET, dynamicCommonProperties);
               
               if ((result != null) && ( ((result.charAt(0) == 'y') || (result.charAt(0) == 'Y')))) {
                       return true;
               }
               return SMARTCARDREADERALWAYSRESETDEFAULT;
               
       } // isSmartCardReaderAlwaysReset        
       
       /**
        * Closed, unset, negative or non-numeric values give 10000; for example "5000" gives 5000.
        */
       public int getSmartCardReaderOfflineInterval() {
       
               if (!state)
                       return SMARTCARDREADEROFFLINEINTERVALDEFAULT;
       
               String result = getProperty (SMARTCARDREADEROFFLINEINTERVAL, dynamicCommonProperties);
               if (result == null)
                       return SMARTCARDREADEROFFLINEINTERVALDEFAULT;
       
               try {
                       
                       int returnInt = new Integer(result);
                       if (returnInt < 0) {
                               return SMARTCARDREADEROFFLINEINTERVALDEFAULT;
                       }
                       return returnInt;
       
               } catch (NumberFormatException e) {
                       
                       return SMARTCARDREADEROFFLINEINTERVALDEFAULT;
       
               } // try
       
       } // getSmartCardReaderOfflineInterval			
       
       /**
        * Same fallbacks as the offline interval: 10000 for a closed registry, an unset key, a
        * negative value or non-numeric text.
        */
       public int getSmartCardReaderResetTimeout() {
       
               if (!state)
                       return SMARTCARDREADERRESETTIMEOUTDEFAULT;
       
               String result = getProperty (SMARTCARDREADERRESETTIMEOUT, dynamicCommonProperties);
               if (result == null)
                       return SMARTCARDREADERRESETTIMEOUTDEFAULT;
       
               try {
                       int returnInt = new Integer(result);
                       if (returnInt < 0) return SMARTCARDREADERRESETTIMEOUTDEFAULT;
                       return returnInt;
       
               } catch (NumberFormatException e) {
                       
                       return SMARTCARDREADERRESETTIMEOUTDEFAULT;
       
               } // try
       
       } // getSmartCardReaderResetTimeout
        
	/**
	 * Uses the private boolean helper, so a closed registry gives false without throwing.
	 */
	public boolean getIsPrinterSupported() {
        
               return getPropertyAsBoolean(ISPRINTERSUPPORTED, ISPRINTERSUPPORTEDDEFAULT);  
               
        } // getIsPrinterSupported                        
       
       public boolean getSmartCardReaderPrintOnEject() {
        
               return getPropertyAsBoolean(SMARTCARDREADERPRINTONREJECT, SMARTCARDREADERPRINTONREJECTDEFAULT);  
               
        } // getSmartCardReaderPrintOnEject
       

	/**
	 * Returns the handler class name as text, falling back to STSDisplayMessageLanguage while
	 * closed or unset.
	 */
	public String getTerminalMessageHandlerClass() {
		return getPropertyAsString(MESSAGEHANDLERCLASS, MESSAGEHANDLERCLASSDEFAULT);
	} // getTerminalMessageHandlerClass


	public boolean getTerminalDebugPromptBeforeTxn() {
		return getPropertyAsBoolean(DEBUGPROMPTBEFORETXN, DEBUGPROMPTBEFORETXNDEFAULT);
	} // getTerminalDebugPromptBeforeTxn


	/**
	 * Closed, unset or invalid gives 4 beeps, read through the private int helper.
	 */
	public int getTerminalDebugPromptBeforeTxnBeeps() {
		return getPropertyAsInt(DEBUGPROMPTBEFORETXNBEEPS, DEBUGPROMPTBEFORETXNBEEPSDEFAULT);
	} // getTerminalDebugPromptBeforeTxnBeeps


	public int getTerminalDebugPromptBeforeTxnBeepFrequency() {
		return getPropertyAsInt(DEBUGPROMPTBEFORETXNBEEPFREQUENCY, DEBUGPROMPTBEFORETXNBEEPFREQUENCYDEFAULT);
	} // getTerminalDebugPromptBeforeTxnBeepFrequency


	/**
	 * TLS use is off unless the value starts with y/Y; a closed registry also gives off.
	 */
	public boolean getSmartCardReaderSSL() {
        
               return getPropertyAsBoolean(SMARTCARDREADERSSL, SMARTCARDREADERSSLDEFAULT);  
               
        } // getSmartCardReaderSSL                        
        
	
	/**
	 * Closed or unset gives the default trust store path, returned as text.
	 */
	public String getSmartCardReaderSSLTrustStore() {
        
               return getPropertyAsString(SMARTCARDREADERSSLTRUSTSTORE, SMARTCARDREADERSSLTRUSTSTOREDEFAULT);  
               
        } // getSmartCardReaderSSLTrustStore                        
        

	public String getSmartCardReaderSSLTrustStorePassword() {
        
               return getPropertyAsString(SMARTCARDREADERSSLTRUSTSTOREPASSWORD, SMARTCARDREADERSSLTRUSTSTOREPASSWORDDEFAULT);  
               
        } // getSmartCardReaderSSLTrustStorePassword                        
        

	/**
	 * Closed or unset gives the default key store path, returned as text.
	 */
	public String getSmartCardReaderSSLKeyStore() {
        
               return getPropertyAsString(SMARTCARDREADERSSLKEYSTORE, SMARTCARDREADERSSLKEYSTOREDEFAULT);  
               
        } // getSmartCardReaderSSLKeyStore                        
        

	public String getSmartCardReaderSSLKeyStorePassword() {
        
               return getPropertyAsString(SMARTCARDREADERSSLKEYSTOREPASSWORD, SMARTCARDREADERSSLKEYSTOREPASSWORDDEFAULT);  
               
        } // getSmartCardReaderSSLKeyStorePassword 
        

	public boolean getSmartCardReaderSSLAuthenticate() {
        
               return getPropertyAsBoolean(SMARTCARDREADERSSLAUTHENTICATE, SMARTCARDREADERSSLAUTHENTICATEDEFAULT);  
               
        } // getSmartCardReaderSSLAuthenticate                        

        
	/**
	 * The authorised DN list is returned as one unsplit string; parsing it is left to the caller.
	 */
	public String getSmartCardReaderSSLAuthorisedDNList() {
        
               return getPropertyAsString(SMARTCARDREADERSSLALLOWEDDNS, SMARTCARDREADERSSLALLOWEDDNSDEFAULT);
               
        } // getSmartCardReaderSSLAuthorisedDNList                        
        
                
        public String getSmartCardReaderSSLCRL() {
        
               return getPropertyAsString(SMARTCARDREADERSSLCRL, SMARTCARDREADERSSLCRLDEFAULT);
               
        } // getSmartCardReaderSSLCRL                        
        

        public String getSmartCardReaderSSLCipherSuites() {
        
               return getPropertyAsString(SMARTCARDREADERSSLCIPHERSUITES, SMARTCARDREADERSSLCIPHERSUITESDEFAULT);
               
        } // getSmartCardReaderSSLCipherSuites


	/**
	 * Returned as text, never parsed here; closed or unset gives the default.
	 */
	public String getPINVerificationMacroNumber() {
		return getPropertyAsString(PIN_VERIFICATION_MACRO_NUMBER, PIN_VERIFICATION_MACRO_NUMBER_DEFAULT);
	} // getPINVerificationMacroNumber


	/**
	 * Tokens are split on commas but not trimmed; closed or unset gives the shared empty array.
	 */
	public String[] getPINVerificationMacroTags() {
		return getPropertyAsStrings(PIN_VERIFICATION_MACRO_TAGS, PIN_VERIFICATION_MACRO_TAGS_DEFAULT);
	} // getPINVerificationMacroTags
	
	
	public int getCardHolderDisplayRefreshTime() {
                return getPropertyAsInt(CARDHOLDERDISPLAYREFRESHTIME, CARDHOLDERDISPLAYREFRESHTIMEDEFAULT);
	} // getCardHolderDisplayRefreshTime

        public String[] getSmartCardReaderOptimisers() {
                return getPropertyAsStrings(SMARTCARDREADEROPTIMISERS, SMARTCARDREADEROPTIMISERSDEFAULT);
        } // getSmartCardReaderOptimisers

        
        public int getMagStripeReaderDuplicateEventTime() {
                return getPropertyAsInt(MAGSTRIPEREADERDUPLICATEEVENTTIME, MAGSTRIPEREADERDUPLICATEEVENTTIMEDEFAULT);
        }

	
	/**
	 * Builds a new factory by reflection on every call. A closed registry, an unset key, a class
	 * that is not a SerialPortMaintainerFactory, or a class that cannot be loaded or built all
	 * give a fresh NoSerialPortMaintainerFactory.
	 */
	public SerialPortMaintainerFactory getSerialPortMaintainerFactory() {
		return (SerialPortMaintainerFactory)getPropertyAsObject(SERIALPORTMAINTAINERCLASS, SerialPortMaintainerFactory.class, new NoSerialPortMaintainerFactory());
	} // getSerialPortMaintainerFactory
	
	
	/**
	 * Read as an int and widened to long. Closed, unset or invalid gives 120000.
	 */
	public long getSerialPortMaintenanceDelay() {
		return getPropertyAsInt(SERIALPORTMAINTAINERDELAY, SERIALPORTMAINTAINERDELAYDEFAULT);
	} // getSerialPortMaintenanceDelay


	/**
	 * Entries are trimmed, so "a , b" gives a and b. Closed or unset gives an empty array.
	 */
	public String[] getSmartCardReaderPowerDownResponses() {
		return getPropertyAsTrimmedStrings(SMARTCARDREADERPOWERDOWNRESPONSES, SMARTCARDREADERPOWERDOWNRESPONSESDEFAULT);
	} // getSmartCardReaderPowerDownResponses
	
 	
 	/**
 	 * Each trimmed entry becomes one row of the result. Any conversion failure, or a closed or
 	 * unset key, gives an empty byte[][].
 	 */
 	public byte[][] getSmartCardReaderIgnoreAPDUList() {
 		return getPropertyAsByteArrayList(SMARTCARDREADERIGNOREAPDULIST, SMARTCARDREADERIGNOREAPDULISTDEFAULT);
 	} // getSmartCardReaderIgnoreAPDUList


        /**
         * Off unless the value starts with y/Y; a closed registry also gives off.
         */
        public boolean getExternalDisplayEnabled() {
                return getPropertyAsBoolean(EXTERNALDISPLAY, EXTERNALDISPLAYDEFAULT);
        }


	public String getExternalDisplayUdpServerLanguage() {
		return getPropertyAsString(EXTERNALDISPLAYUDPSERVERLANGUAGE, EXTERNALDISPLAYUDPSERVERLANGUAGEDEFAULT);
	}


        public String getExternalDisplayUdpServerServerAddress() {
                return getPropertyAsString(EXTERNALDISPLAYUDPSERVERSERVERADDRESS, EXTERNALDISPLAYUDPSERVERSERVERADDRESSDEFAULT);
        }


        /**
         * Closed, unset or non-numeric gives 57551; no range check is applied to configured
         * values.
         */
        public int getExternalDisplayUdpServerServerPort() {
                return getPropertyAsInt(EXTERNALDISPLAYUDPSERVERSERVERPORT, EXTERNALDISPLAYUDPSERVERSERVERPORTDEFAULT);
        }
	
	
// beep settings
	public boolean isBeepAtLanguageSelectionSet () {
		// Each beep getter below is a one-line call to the private boolean helper with its own key
		// and a default of true.
		return getPropertyAsBoolean(TERMINAL_BEEP_AT_LANGUAGE_SELECTION, TERMINAL_BEEP_AT_LANGUAGE_SELECTION_DEFAULT);
	} // isBeepAtLanguageSelectionSet
	
	public boolean isBeepBeforeAccountSelectionSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_BEFORE_ACCOUNT_SELECTION, TERMINAL_BEEP_BEFORE_ACCOUNT_SELECTION_DEFAULT);
	} // isBeepBeforeAccountSelectionSet
	
	public boolean isBeepBeforeApplicationSelectionSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_BEFORE_APPLICATION_SELECTION, TERMINAL_BEEP_BEFORE_APPLICATION_SELECTION_DEFAULT);
	} // isBeepBeforeApplicationSelectionSet
	
	public boolean isBeepBeforeHostlinkPinVerificationSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_BEFORE_HOSTLINK_PIN_VERIFICATION, TERMINAL_BEEP_BEFORE_HOSTLINK_PIN_VERIFICATION_DEFAULT);
	} // isBeepBeforeHostlinkPinVerificationSet
	
	public boolean isBeepBeforePinVerificationDelaySet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_BEFORE_PIN_VERIFICATION_DELAY, TERMINAL_BEEP_BEFORE_PIN_VERIFICATION_DELAY_DEFAULT);
	} // isBeepBeforePinVerificationDelaySet
	
	public boolean isBeepIfAccountSelectionTryAgainSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_IF_ACCOUNT_SELECTION_TRY_AGAIN, TERMINAL_BEEP_IF_ACCOUNT_SELECTION_TRY_AGAIN_DEFAULT);
	} // isBeepIfAccountSelectionTryAgainSet
	
	public boolean isBeepIfApplicationSelectionTryAgainSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_IF_APPLICATION_SELECTION_TRY_AGAIN, TERMINAL_BEEP_IF_APPLICATION_SELECTION_TRY_AGAIN_DEFAULT);
	} // isBeepIfApplicationSelectionTryAgainSet
	
	public boolean isBeepIfHostlinkPaymentCancelledSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_IF_HOSTLINK_PAYMENT_CANCELLED, TERMINAL_BEEP_IF_HOSTLINK_PAYMENT_CANCELLED_DEFAULT);
	} // isBeepIfHostlinkPaymentCancelledSet
	
	public boolean isBeepIfHostlinkPaymentDeclinedSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_IF_HOSTLINK_PAYMENT_DECLINED, TERMINAL_BEEP_IF_HOSTLINK_PAYMENT_DECLINED_DEFAULT);
	} // isBeepIfHostlinkPaymentDeclinedSet
	
	public boolean isBeepBeforePinVerificationSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_BEFORE_PIN_VERIFICATION, TERMINAL_BEEP_BEFORE_PIN_VERIFICATION_DEFAULT);
	} // isBeepBeforePinVerificationSet
	
	public boolean isBeepUponAccountSelectionInvalidKeypressSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_UPON_ACCOUNT_SELECTION_INVALID_KEYPRESS, TERMINAL_BEEP_UPON_ACCOUNT_SELECTION_INVALID_KEYPRESS_DEFAULT);
	} // isBeepUponAccountSelectionInvalidKeypressSet
	
	public boolean isBeepUponApplicationSelectionInvalidKeypressSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_UPON_APPLICATION_SELECTION_INVALID_KEYPRESS, TERMINAL_BEEP_UPON_APPLICATION_SELECTION_INVALID_KEYPRESS_DEFAULT);
	} // isBeepUponApplicationSelectionInvalidKeypressSet
	
	public boolean isBeepUponLanguageSelectionInvalidKeypressSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_UPON_LANGUAGE_SELECTION_INVALID_KEYPRESS, TERMINAL_BEEP_UPON_LANGUAGE_SELECTION_INVALID_KEYPRESS_DEFAULT);
	} // isBeepUponLanguageSelectionInvalidKeypressSet
	
	public boolean isBeepWhenApplicationSelectedSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_WHEN_APPLICATION_SELECTED, TERMINAL_BEEP_WHEN_APPLICATION_SELECTED_DEFAULT);
	} // isBeepWhenApplicationSelectedSet
	
	public boolean isBeepWhenHostlinkBillCompleteSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_WHEN_HOSTLINK_BILL_COMPLETE, TERMINAL_BEEP_WHEN_HOSTLINK_BILL_COMPLETE_DEFAULT);
	} // isBeepWhenHostlinkBillCompleteSet
	
	public boolean isBeepWhenNoApplicationSelectedSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_WHEN_NO_APPLICATION_SELECTED, TERMINAL_BEEP_WHEN_NO_APPLICATION_SELECTED_DEFAULT);
	} // isBeepWhenNoApplicationSelectedSet
	
	public boolean isBeepIfAtRemoveCardPromptSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_AT_REMOVE_CARD_PROMPT, TERMINAL_BEEP_AT_REMOVE_CARD_PROMPT_DEFAULT);
	} // isBeepIfAtRemoveCardPromptSet 
	
	public boolean isBeepAtProcessingErrorSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_AT_PROCESSING_ERROR, TERMINAL_BEEP_AT_PROCESSING_ERROR_DEFAULT);
	} // isBeepAtProcessingErrorSet
	
	public boolean isBeepIfCardNotAcceptedSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_IF_CARD_NOT_ACCEPTED, TERMINAL_BEEP_IF_CARD_NOT_ACCEPTED_DEFAULT);
	} // isBeepIfCardNotAcceptedSet
	
	public boolean isBeepIfIncorrectPinSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_IF_INCORRECT_PIN, TERMINAL_BEEP_IF_INCORRECT_PIN_DEFAULT);
	} // isBeepIfIncorrectPinSet
	
	public boolean isBeepIfTransactionCancelledSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_IF_TRANSACTION_CANCELLED, TERMINAL_BEEP_IF_TRANSACTION_CANCELLED_DEFAULT);
	} // isBeepIfTransactionCancelledSet
	
	public boolean isBeepIfPinLockedCallIssuerSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_IF_PIN_LOCKED_CALL_ISSUER, TERMINAL_BEEP_IF_PIN_LOCKED_CALL_ISSUER_DEFAULT);
	} // isBeepIfPinLockedCallIssuerSet
	
	public boolean isBeepIfUnknownMessageSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_IF_UNKNOWN_MESSAGE, TERMINAL_BEEP_IF_UNKNOWN_MESSAGE_DEFAULT);
	} // isBeepIfUnknownMessageSet

	public boolean isBeepBeforeTransactionDebugSet () {
		return getPropertyAsBoolean(TERMINAL_BEEP_BEFORE_TRANSACTION_DEBUG, TERMINAL_BEEP_BEFORE_TRANSACTION_DEBUG_DEFAULT);
	} // isBeepBeforeTransactionDebugSet
	
	/********************************************************************/
	/** getPropertyAsObject:                                          
  	A property is fetched and the class name is checked. If it is not a class that 
  	extends superClass, the defaultValue is returned. 
  	null is never returned provided that a non-null default value has been passed.
		@param key the property to fetch
		@param superClass the class from which all required objects must extend
		@param defaultValue the default if the property is invalid or unavailable
		@return the equivalent object in the property file or the default, which may be null
		                                                               */
	/********************************************************************/
	
	private Object getPropertyAsObject (String key, Class superClass, Object defaultValue) {
		// A closed registry returns the default without loading any class.
		if (!state) return defaultValue;
		
		String value = getPropertyAsString(key, null);
		
		if (value == null) { return defaultValue; }
		
		try {
			// Class.forName here uses this class's loader and runs the named class's static
			// initialisers. newInstance then calls its no-argument constructor, building a new
			// object on each call.
			Class clazz = Class.forName(value);
			
			// isAssignableFrom accepts the type itself, its subclasses and, for an interface,
			// implementing classes. For example, a class that does not implement
			// SerialPortMaintainerFactory gets the default instead of causing a ClassCastException
			// in the caller.
			if (superClass.isAssignableFrom(clazz)) {
				return clazz.newInstance();
			} else {
				return defaultValue;
			}
			
		} catch (ClassNotFoundException ex) {
			// Only these three failures fall back to the default. Anything else thrown while
			// loading or constructing, such as an exception from the constructor, reaches the
			// caller.
			return defaultValue;
			
		} catch (IllegalAccessException ex) {
			return defaultValue;
			
		} catch (InstantiationException ex) {
			return defaultValue;
		}
	} // getPropertyAsObject
	
	/********************************************************************/
	/** getPropertyAsStrings:                                              
		@param key the property to fetch
		@param defaultValue the default of the property
		@return array of matching entries split by ','
		                                                               */
	/********************************************************************/
	
	private String[] getPropertyAsStrings (String key, String[] defaultValue) {
		if (!state) return defaultValue;
		
		String value = getPropertyAsString(key, null);
		
		if (value == null) {
			return defaultValue;
		}
		
		// Tokens are not trimmed and empty fields are skipped, so "a, b,,c" gives a, " b" and c. A
		// value made only of commas gives a zero-length array rather than the default.
		StringTokenizer tokens = new StringTokenizer (value, ",", false);
		
		String[] result = new String[tokens.countTokens()];
		for (int i=0; i<result.length; i++) {
			result[i] = tokens.nextToken();
        } // for
        
        return result;
        
    } // getPropertyAsStrings
    
    
    private byte[][] getPropertyAsByteArrayList(String key, String[] defaultValue) {
		// A fresh empty array per call, returned for an empty list and for any failure.
		byte[][] defaultByte = new byte[][] { };
		
		try {
	        	// Entries are trimmed before conversion, so spaces around the commas do not reach
	        	// the converter.
	        	String[] entries = getPropertyAsTrimmedStrings(key, defaultValue);
	        	
	        	if (entries == null || entries.length == 0) {
	        		return defaultByte;
	        	}
	        		
	        	byte[][] response = new byte[entries.length][];
	        	
	        	for (int i=0; i<entries.length; i++) {
	        		// If any entry fails to convert, the catch below discards all entries
	        		// converted so far and returns the empty array.
	        		response[i] = ImmutableByteArray.getInstanceFromHexSpaced(entries[i]).getArray();
	        	}
	        	
	        	return response;
	        	
	        } catch (Exception e) {
			return defaultByte;
	        }
    } // getPropertyAsByteArrayList    


	/**
	 * Both callers here pass a non-null empty array as the default, so untrimmed is an array for
	 * them in every case, including a closed registry.
	 */
	private String[] getPropertyAsTrimmedStrings(String key, String[] defaultValue) {
		String[] untrimmed = getPropertyAsStrings(key, defaultValue);
        	
        	String[] trimmed = new String[untrimmed.length];
        	
        	for (int i=0; i<untrimmed.length; i++) {
        		trimmed[i] = untrimmed[i].trim();
        	}
		
		return trimmed;
	} // getPropertyAsTrimmedStrings


    /**
     * A closed registry, a missing key or a blank value all give defaultValue. getPropertyAsObject
     * and getPropertyAsStrings pass null so they can tell "unset" apart.
     */
    private String getPropertyAsString(String key, String defaultValue) {
		if (!state) return defaultValue;
		
		String result = getProperty (key, dynamicCommonProperties);
		
		if (result == null) {
			return defaultValue;
		}
		
		return result;
		
    } // getPropertyAsString
    
    
    /**
     * The open-checked twin of the protected helper. It reads the live common set through the
     * trimming lookup, so only the first character of the trimmed value decides: "Yes" gives true,
     * "no" or "1" gives false.
     */
    private boolean getPropertyAsBoolean(String key, boolean defaultValue) {
		if (!state)
			return defaultValue;
			
		String result = getProperty (key, dynamicCommonProperties);
		
		if ((result == null) || (result.length() == 0)) {
			return defaultValue;
		
		} else {
			
			switch (result.charAt(0)) {
			
			case 'Y':
			case 'y':
				return true;
					
			default:
				return false;
			
			} // switch
		
		} // if
		
    } // getPropertyAsBoolean
    
    
    /**
     * Integer.parseInt accepts an optional sign and decimal digits only. So "250" gives 250 and
     * "-1" gives -1, while "0x10", "1.5" or a value beyond int range fall back to defaultValue.
     */
    private int getPropertyAsInt(String key, int defaultValue) {
		if (!state)
			return defaultValue;
			
		String result = getProperty (key, dynamicCommonProperties);
		
		if ((result == null) || (result.length() == 0)) {
			return defaultValue;
		
		} else {
			
			try {
				return Integer.parseInt(result);
				
			} catch (NumberFormatException e) {
				// intentionally blank
			}
				
			return defaultValue;
					
		} // if
    } // getPropertyAsInt

	
	/**
	 * Returns the one lock shared by every registry instance. This class never synchronizes on it
	 * itself, so callers that read or change the static directory coordinate through it.
	 */
	public Object getPropertyFileDirectoryLock () {
		return PROPERTY_FILE_DIRECTORY_LOCK;
    } // getPropertyFileDirectoryLock
    
    
    /**
     * Publishes this instance's directory, after open() has applied properties.directory, into the
     * static field that code without a registry reference reads.
     */
    public void setPropertyFileDirectory() {
		propertyFileDirectory = dynamicPropertyFileDirectory;
    } // setPropertyFileDirectory

} // class STSRegistry
