package sts.msginterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import sts.businesslogic.STSEmvelinkServer;
import sts.common.STSConstants;

/**
 * The STS Msg Registry loads the message properties file and gives access to the server settings held in it.
 * Each getter returns its default value if the registry is not open or the property is not set.
 */
public class STSMsgRegistry implements STSMsgConstants, STSConstants {
    /** The version of this class. It is in the form:<br>
     * name major.minor dd/mm/yyyy */
    private static final String version = "STS Msg Registry 1.80 25/06/2009";

    /** true if the registry is open, false if closed */
    private boolean state = false;

    /** The properties object */
    private Properties msgProperties;
    
    /** The property name for the server start up script filename */
    private final static String SERVERSTARTUPSCRIPTFILENAME =		"server.startup.script.filename";
    
    /** The property name for the server start up script arguments */
    private final static String SERVERSTARTUPSCRIPTARGUMENTS =		"server.startup.script.arguments";
    
    /** The property name for the server port */
    private final static String SERVERPORT =			 			    "server.port";
    
    /** The property name for server debugging */
    private final static String SERVERDEBUGGING =					"server.debugging";
    
    /** The property name for server debugging output */
    private final static String SERVERDEBUGGINGOUTPUT =				"server.debugging.output";
    
    /** The property name for server SSL */
    private final static String SERVERSLL =							"server.ssl";
    
    /** The property name for the javax.net.ssl.trustStore */
    private final static String JAVAXNETSLLTRUSTSTORE =				"javax.net.ssl.trustStore";
    
    /** The property name for the javax.net.ssl.trustStorePassword */
    private final static String JAVAXNETSLLTRUSTSTOREPASSWORD =				"javax.net.ssl.trustStorePassword";
    
    /** The property name for the javax.net.ssl.keyStore */
    private final static String JAVAXNETSSLKEYSTORE =				"javax.net.ssl.keyStore";
    
    /** The property name for the javax.net.ssl.keyStorePassword */
    private final static String JAVAXNETSSLKEYSTOREPASSWORD =				"javax.net.ssl.keyStorePassword";
    
    /** The property name for the ssl.revoked.certificates */
    private final static String SSLREVOKEDCERTIFICATES =			"ssl.revoked.certificates";
    
    /** The property name for the ssl.ciphersuites.supported */
    private final static String SSLCIPHERSUITESSUPPORTED =			"ssl.ciphersuites.supported";
    
    /** The property name for the ssl.authenticate.client */
    private final static String SSLAUTHENTICATECLIENT =				"ssl.authenticate.client";
    
    /** The property name for the ssl.authenticate.client.check.cert.date */
    private final static String SSLAUTHENTICATECLIENTCHECKCERTDATE =	"ssl.authenticate.client.check.cert.date";
    
    /** The property name for the ssl.authenticate.client.DN.list */
    private final static String SSLAUTHENTICATECLIENTDNLIST =		"ssl.authenticate.client.DN.list";

    /** The property name for the splash screen */
    private final static String SERVERSPLASHSCREEN =				"server.splashscreen";
    
    /** The property name for the splash screen width */
    private final static String SERVERSPLASHSCREENWIDTH =			"server.splashscreen.width";
    
    /** The property name for the splash screen height */
    private final static String SERVERSPLASHSCREENHEIGHT =			"server.splashscreen.height";
    
    /** The property name for show version */
    private final static String SERVERSPLASHSCREENSHOWVERSION =		"server.splashscreen.version";
    
    /** The property name for the splash screen timeout */
    private final static String SERVERSPLASHSCREENTIMEOUT =			"server.splashscreen.timeout";
    
    /** The property name for the splash screen error timeout */
    private final static String SERVERSPLASHSCREENERRORTIMEOUT =	"server.splashscreen.error.timeout";

    /** The splash beep action property */
    private final static String SERVERSPLASHBEEPACTION =			"server.splashbeep.action";
    
    /** The splash beep started property */
    private final static String SERVERSPLASHBEEPSTARTED =			"server.splashbeep.started";
    
    /** The splash beep error property */
    private final static String SERVERSPLASHBEEPERROR = 			"server.splashbeep.error";
    
    /** The splash beep interval property */
    private final static String SERVERSPLASHBEEPINTERVAL =			"server.splashbeep.interval";

    /** The splashbeep property */
    private final static String SERVERSPLASHBEEP =					"server.splashbeep";
    
    /** The property name for the default terminal properties */
    private final static String DEFAULTTERMINALPROPERTIES =			"default.terminal.properties";

    /** The auto init local property */
    private final static String AUTOINITLOCAL =						"auto.initlocal";
    
    /** The card reader polling */
    private final static String CARDREADERPOLLING =					"cardreader.polling";

    /** The tone played when the comms are re-established */
    private final static String GOTCOMMSBEEP =						"got.comms.beep";
    
    /** The tone played when the comms are lost */
    private final static String LOSTCOMMSBEEP =						"lost.comms.beep";

    /** The port number default - currently set to 5000 */
    private final static int SERVERPORTDEFAULT =					5000;
    
    /** The server debugging default - currenrlty set to false */
    private final static boolean SERVERDEBUGGINGDEFAULT =				false;
    
    /** The server debugging default - currenrlty set to System.out */
    private final static String SERVERDEBUGGINGOUTPUTDEFAULT =			"System.out";
    
    /** The SSL default - currenrlty set to false */
    private final static boolean SERVERSLLDEFAULT =						false;
    
    /** The javax.net.ssl.trustStoreDefault default - currently the empty string */
    private final static String JAVAXNETSLLTRUSTSTOREDEFAULT =				"";
    
    /** The javax.net.ssl.trustStorePassword default - currently the empty string */
    private final static String JAVAXNETSLLTRUSTSTOREPASSWORDDEFAULT =				"";
    
    /** The javax.net.ssl.keyStore default - currently the empty string */
    private final static String JAVAXNETSSLKEYSTOREDEFAULT =				"";
    
    /** The javax.net.ssl.keyStorePassword default - currently the empty string */
    private final static String JAVAXNETSSLKEYSTOREPASSWORDDEFAULT =				"";
    
    /** The SSL default - currenrlty set to the empty string */
    private final static String SSLREVOKEDCERTIFICATESDEFAULT =			"";
    
    /** THe default ciphersuites supported */
    private final static String SSLCIPHERSUITESSUPPORTEDDEFAULT =		"";
    
    /** The SSL default - currenrlty set to false */
    private final static boolean SSLAUTHENTICATECLIENTDEFAULT =			false;
    
    /** The SSL default - currenrlty set to true */
    private final static boolean SSLAUTHENTICATECLIENTCHECKCERTDATEDEFAULT =			true;
    
    /** The SSL default - currenrlty set to the empty string */
    private final static String SSLAUTHENTICATECLIENTDNLISTDEFAULT =	"";
    
    /** The splashscreen default - currenrlty set to false */
    private final static boolean SERVERSPLASHSCREENDEFAULT =			false;
    
    /** The show version default - currenrlty set to false */
    private final static boolean SERVERSPLASHSCREENSHOWVERSIONDEFAULT =	false;
    
    /** The splash screen with default - currenrlty set to 200 */
    private final static int SERVERSPLASHSCREENWIDTHDEFAULT =			200;
    
    /** The splash screen height default - currenrlty set to 200 */
    private final static int SERVERSPLASHSCREENHEIGHTDEFAULT =			200;
    
    /** The splash screen timeout default - currenrlty set to 5000 */
    private final static int SERVERSPLASHSCREENTIMEOUTDEFAULT =			5000;
    
    /** The error timeout timeout default - currenrlty set to 5000 */
    private final static int SERVERSPLASHSCREENERRORTIMEOUTDEFAULT =	5000;
    
    /** The splash beep action default */
    private final static int SERVERSPLASHBEEPACTIONDEFAULT = 			2;
    
    /** The splash beep started default */
    private final static int SERVERSPLASHBEEPSTARTEDDEFAULT = 			3;
    
    /** The splash beep error default */
    private final static int SERVERSPLASHBEEPERRORDEFAULT = 			10;
    
    /** The splash beep interval default */
    private final static int SERVERSPLASHBEEPINTERVALDEFAULT = 			150;
    
    /** The splashbeep default */
    private final static boolean SERVERSPLASHBEEPDEFAULT = 			false;

    /** The default terminal properties - defaults to blank */
    private final static String DEFAULTTERMINALPROPERTIESDEFAULT = 			"";

    /** The auto init local property - defaults to false */
    private final static boolean AUTOINITLOCALDEFAULT = 			false;
    
    /** The card reader polling property - defaults to true */
    private final static boolean CARDREADERPOLLINGDEFAULT = 			true;
    
    /** The lost comms beep default */
    private final static int LOSTCOMMSBEEPDEFAULT = 			0;

    /** The got comms beep default */
    private final static int GOTCOMMSBEEPDEFAULT = 			0;

    /** Constructor */
    public STSMsgRegistry() {
    }

    /**
     * Method which returns the version string
     * 
     * @return the version string
     * @see #version
     */
    public static String getVersion() {
        return version;
    }

    /**
     * Method which returns the State of the comms registry
     * 
     * @return true if the registry is open, false otherwise
     * @see #state
     */
    public boolean getState() {
        return state;
    }
    /***************************************************************************
     * Opens the registry by loading the message properties file (if not already loaded)
     * and creating the EMVelink server.
     * <p>
     * @param propertyFileName  The file path (directory and filename) of the message properties file
     * 
     * @exception STSMsgRegistryException This exception is thrown in the following circumstances
     * <ul><li>The registry is already open</li>
     * <li>No filename has been specified</li>
     * <li>The file could not be found, read or closed</li></ul>
     **************************************************************************/
    public void open(String	propertyFileName) throws STSMsgRegistryException {  // properties file name
	
	if (state) { // the registry is already open
		throw new STSMsgRegistryException("Comm Channel Registry already open", 1);
	}
	if (msgProperties == null) {
		loadMsgProperties(propertyFileName);
	}

	// create an instance of the EMVelink server
	new STSEmvelinkServer();
        
	// now update the registry state to open            
	state = true;
    }
    /*******************************************************************************
     * Closes the channel registry
     ******************************************************************************/
    public void close() {
	state = false; // close the registry
    }
    /**
     * Method which returns the trimmed value of the given property
     * 
     * @param key  The property name
     * @param propertySet  The properties to look in
     * @return The trimmed property value, or null if it is not set or blank
     */
    String getProperty(String   key,
		       Properties   propertySet) {
	
	String		property;
	
	// get this item from the properties
	property = propertySet.getProperty(key);
	// if it is present remove any whitespace
	if (property == null) {
	    return null;
	} else {
	    property = property.trim();
	    // if nothing left
	    if (property.length() == 0) {
		return null;
	    } else {
		return property;
	    }
	}
    }
    /*******************************************************************************
     * Loads the message properties file properties.
     * 
     * @param msgPropertiesFileName the properties file containing the msg properties
     * 
     * @exception STSMsgRegistryException This exception is thrown in the following circumstances
     * <ul><li>The registry file could not be opened</li>
     * <li>The properties could not be loaded from file</li></ul>
     ********************************************************************************/
    private void loadMsgProperties(String msgPropertiesFileName) throws STSMsgRegistryException {
	File				fPropertyFile = null;
	FileInputStream		fisPropertyFile = null;

	msgProperties = new Properties();
    	try {
    		try {
    		    if ((msgPropertiesFileName == null) || (msgPropertiesFileName.length() == 0)) {
    			throw new STSMsgRegistryException("No filename specified for message properties file", 1);
    		    }
        		fPropertyFile = new File(msgPropertiesFileName);
        		fisPropertyFile = new FileInputStream(fPropertyFile);
        		long lx = 0;
        		
        		
        		msgProperties.load(fisPropertyFile);
    		} catch (FileNotFoundException fnfe) {
    			throw new STSMsgRegistryException(fnfe.toString(), 1);
    		} catch (IOException ioe) {
    			throw new STSMsgRegistryException(ioe.toString(), 1);
    		}      		     		    		
    	} finally
        {
    	    try {
    	        if (fisPropertyFile != null) {
    	            fisPropertyFile.close();
    	        }
    	    } catch (IOException ioe) {
    	        throw new STSMsgRegistryException("Could not close: "  + msgPropertiesFileName + ": " +  ioe.toString(), 1);		
    	    }	
    	}		
    }
    /*****************************************************************************
     * Returns the server startup script filename.
     * 
     * @return Return the current server startup script filename, if not set the default
     *         is the empty string. Returns the empty string if the registry is not open.
     *         Note that if this property is not set the server will still operate.
     ****************************************************************************/
    public String getServerStartupScriptFilename() {
        String		returnString = "";	// default value
        
        if (state) {
            String	result = this.getProperty(SERVERSTARTUPSCRIPTFILENAME, msgProperties);
            
            if (result == null) {
                returnString = "";
            } else {
            	returnString = result;            	
            }
        }
        return returnString;
    }
    /*****************************************************************************
     * Returns the server startup script arguments.
     * 
     * @return Return the current server startup script arguments, if not set the default.
     *         is the empty string. Returns the empty string if the registry is not open.
     *         Note that if this property is not set the server will still operate.
     ****************************************************************************/
    public String getServerStartupScriptArguments() {
        String		returnString = "";
        
        if (state) {
            String	result = this.getProperty(SERVERSTARTUPSCRIPTARGUMENTS, msgProperties);
            
            if (result == null) {
                returnString = "";
            } else {
            	returnString = result;            	
            }
        }
        return returnString;
    }
    /*****************************************************************************
     * Returns the server port number to use.
     * 
     * @return Return the current server port number, if not set the default. Returns the default default value if the
     *         registry is not open.
     ****************************************************************************/
    public int getServerPortNumber() {
        int		returnInt = SERVERPORTDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERPORT, msgProperties);
            
            if (result == null) {
                returnInt = SERVERPORTDEFAULT;
            } else {
            	try {
            		Integer	returnInteger = new Integer(result);
            		
            		if (returnInteger.intValue() < 0 || returnInteger.intValue() > 999999) {
            			returnInt = SERVERPORTDEFAULT;
            		} else {
            			returnInt = returnInteger.intValue();
            		}
            	} catch (NumberFormatException e) {
            		returnInt = SERVERPORTDEFAULT;
            	}
            }
        }
        return returnInt;
    }
    /*****************************************************************************
     * Returns a boolean to indicate whether the server should have debugging or not.
     * This will be the property <em>server.debugging</em> in the properties file.
     * <p>
     * @return Return true if debugging is required, false otherwise. If not set then
     *         the default is false. Returns the default default value if the
     *         registry is not open.
     ****************************************************************************/
    public boolean hasServerDebugging() {
        boolean		hasServerDebugging = SERVERDEBUGGINGDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERDEBUGGING, msgProperties);
            
            if (result == null) {
                hasServerDebugging = SERVERDEBUGGINGDEFAULT;
            } else if (result.toUpperCase().charAt(0) == 'Y'){
            	hasServerDebugging = true;
            } else {
            	hasServerDebugging = false;
            }
        }
        return hasServerDebugging;
    }
    /*****************************************************************************
     * Returns a string which indicates where the debugging output should go.
     * This will be the property <em>server.debugging.output</em> in the properties file.
     * <p>
     * @return Return the debugging output. The string must have at least one character.
     *         If not set then
     *         the default is {@link #SERVERDEBUGGINGOUTPUTDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public String getServerDebuggingOutput() {
        String		debuggingOutput = SERVERDEBUGGINGOUTPUTDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERDEBUGGINGOUTPUT, msgProperties);
            
            if (result == null || result.length() < 1) {
                debuggingOutput = SERVERDEBUGGINGOUTPUTDEFAULT;
            } else {
            	debuggingOutput = result;
            }
        }
        return debuggingOutput;
    }
    /*****************************************************************************
     * Returns whether SSL is required for client/server connections.
     * This will be the property <em>server.ssl</em> in the properties file.
     * <p>
     * @return Return true if SSL is required, false otherwise. If not set then
     *         the default is {@link #SERVERSLLDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public boolean hasServerSSL() {
        boolean		hasServerSSL = SERVERSLLDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSLL, msgProperties);
            
            if (result == null) {
                hasServerSSL = SERVERSLLDEFAULT;
            } else if (result.toUpperCase().charAt(0) == 'Y'){
            	hasServerSSL = true;
            } else {
            	hasServerSSL = false;
            }
        }
        return hasServerSSL;
    }
    /*****************************************************************************
     * Returns the trust store to use when SSL connections are required.
     * This will be the property <em>javax.net.ssl.trustStore</em> in the properties file.
     * <p>
     * @return Return the trust store to use when SSL connections are required. 
     *         If not set then the default is {@link #JAVAXNETSLLTRUSTSTOREDEFAULT}. Returns the default value if the registry is not open.
     ****************************************************************************/
    public String getServerJavaxNetSSLTrustStore() {
        String		trustStore = JAVAXNETSLLTRUSTSTOREDEFAULT;
        
        if (state) {
            String	result = this.getProperty(JAVAXNETSLLTRUSTSTORE, msgProperties);
            
            if (result == null || result.length() < 1) {
                trustStore = JAVAXNETSLLTRUSTSTOREDEFAULT;
            } else {
            	trustStore = result;
            }
        }
        return trustStore;
    }
    /*****************************************************************************
     * Returns the trust store password to use when SSL connections are required.
     * This will be the property <em>javax.net.ssl.trustStorePassword</em> in the properties file.
     * <p>
     * @return Return the trust store password to use when SSL client authentication connections are required. 
     *         If not set then the default is {@link #JAVAXNETSLLTRUSTSTOREPASSWORDDEFAULT}. Returns the default value if the registry is not open.
     ****************************************************************************/
    public String getServerJavaxNetSSLTrustStorePassword() {
        String		trustStorePassword = JAVAXNETSLLTRUSTSTOREPASSWORDDEFAULT;
        
        if (state) {
            String	result = this.getProperty(JAVAXNETSLLTRUSTSTOREPASSWORD, msgProperties);
            
            if (result == null || result.length() < 1) {
                trustStorePassword = JAVAXNETSLLTRUSTSTOREPASSWORDDEFAULT;
            } else {
            	trustStorePassword = result;
            }
        }
        return trustStorePassword;
    }
    /*****************************************************************************
     * Returns the key store to use when SSL connections are required.
     * This will be the property <em>javax.net.ssl.keyStore</em> in the properties file.
     * <p>
     * @return Return the key store to use when SSL connections are required. 
     *         If not set then the default is {@link #JAVAXNETSSLKEYSTOREDEFAULT}. Returns the default value if the registry is not open.
     ****************************************************************************/
    public String getServerJavaxNetSSLKeyStore() {
        String		keyStore = JAVAXNETSSLKEYSTOREDEFAULT;
        
        if (state) {
            String	result = this.getProperty(JAVAXNETSSLKEYSTORE, msgProperties);
            
            if (result == null || result.length() < 1) {
                keyStore = JAVAXNETSSLKEYSTOREDEFAULT;
            } else {
            	keyStore = result;
            }
        }
        return keyStore;
    }
    /*****************************************************************************
     * Returns the key store password to use when SSL connections are required.
     * This will be the property <em>javax.net.ssl.keyStorePassword</em> in the properties file.
     * <p>
     * @return Return the key store password to use when SSL client authentication connections are required. 
     *         If not set then the default is {@link #JAVAXNETSSLKEYSTOREPASSWORDDEFAULT}. Returns the default value if the registry is not open.
     ****************************************************************************/
    public String getServerJavaxNetSSLKeyStorePassword() {
        String		keyStorePassword = JAVAXNETSSLKEYSTOREPASSWORDDEFAULT;
        
        if (state) {
            String	result = this.getProperty(JAVAXNETSSLKEYSTOREPASSWORD, msgProperties);
            
            if (result == null || result.length() < 1) {
                keyStorePassword = JAVAXNETSSLKEYSTOREPASSWORDDEFAULT;
            } else {
            	keyStorePassword = result;
            }
        }
        return keyStorePassword;
    }
    /*****************************************************************************
     * Returns the list of revoked certificates which cannot be used for a SSL connection.
     * This will be the property <em>ssl.revoked.certificates</em> in the properties file.
     * <p>
     * @return Return the list of revoked certificates - if not set then
     *         the default is the empty string. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public String getServerSSLRevokedCertificates() {
        String		serverRevokedCertificates = SSLREVOKEDCERTIFICATESDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SSLREVOKEDCERTIFICATES, msgProperties);
            
            if (result == null || result.length() < 1) {
                serverRevokedCertificates = SSLREVOKEDCERTIFICATESDEFAULT;
            } else {
            	serverRevokedCertificates = result;
            }
        }
        return serverRevokedCertificates;
    }
    /*****************************************************************************
     * Returns the list of client DNs accepted for SSL client authentication.
     * This will be the property <em>ssl.authenticate.client.DN.list</em> in the properties file.
     * <p>
     * @return Return the list of client DNs - if not set then
     *         the default is the empty string. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public String getServerSSLAuthenticateClientDNList() {
        String		serverAuthenticateClientDNList = SSLAUTHENTICATECLIENTDNLISTDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SSLAUTHENTICATECLIENTDNLIST, msgProperties);
            
            if (result == null || result.length() < 1) {
            	serverAuthenticateClientDNList = SSLAUTHENTICATECLIENTDNLISTDEFAULT;
            } else {
            	serverAuthenticateClientDNList = result;
            }
        }
        return serverAuthenticateClientDNList;
    }
    /*****************************************************************************
     * Returns the ciphersuites to be used in the SSL connections
     * This will be the property <em>ssl.ciphersuites.supported</em> in the properties file.
     * <p>
     * @return Return the list of ciphersuites, if not set then the default is {@link #SSLCIPHERSUITESSUPPORTEDDEFAULT}.
     ****************************************************************************/
    public String getServerlSSLCipherSuitesSupported() {
        String		serverlSSLCipherSuitesSupported = SSLCIPHERSUITESSUPPORTEDDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SSLCIPHERSUITESSUPPORTED, msgProperties);
            
            if (result == null || result.length() < 1) {
            	serverlSSLCipherSuitesSupported = SSLCIPHERSUITESSUPPORTEDDEFAULT;
            } else {
            	serverlSSLCipherSuitesSupported = result;
            }
        }
        return serverlSSLCipherSuitesSupported;
    }
    /*****************************************************************************
     * Returns whether SSL client authentication is required for SSL connections.
     * This will be the property <em>ssl.authenticate.client</em> in the properties file.
     * <p>
     * @return Return true to indicate that SSL client authentication is required, false otherwise. If not set then
     *         the default is false. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public boolean getServerSSLAuthenticateClient() {
        boolean		serverSSLAuthenticateClient = SSLAUTHENTICATECLIENTDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SSLAUTHENTICATECLIENT, msgProperties);
            
            if (result == null) {
            	serverSSLAuthenticateClient = SSLAUTHENTICATECLIENTDEFAULT;
            } else if (result.toUpperCase().charAt(0) == 'Y'){
            	serverSSLAuthenticateClient = true;
            } else {
            	serverSSLAuthenticateClient = false;
            }
        }
        return serverSSLAuthenticateClient;
    }
    /*****************************************************************************
     * Returns whether the client certificate date should be checked in a SSL connection.
     * This will be the property <em>ssl.authenticate.client.check.cert.date</em> in the properties file.
     * <p>
     * @return Return true if the property starts with 'Y', false if it is set to anything else or not set.
     *         Returns <em>true</em> if the registry is not open.
     ****************************************************************************/
    public boolean getServerSSLAuthenticateClientCheckDate() {
        boolean		serverSSLAuthenticateClientCheckDate = SSLAUTHENTICATECLIENTCHECKCERTDATEDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SSLAUTHENTICATECLIENTCHECKCERTDATE, msgProperties);
            
            if (result == null) {
            	serverSSLAuthenticateClientCheckDate = false;
            } else if (result.toUpperCase().charAt(0) == 'Y'){
            	serverSSLAuthenticateClientCheckDate = true;
            } else {
            	serverSSLAuthenticateClientCheckDate = false;
            }
        }
        return serverSSLAuthenticateClientCheckDate;
    }
    /*****************************************************************************
     * Returns whether the server would like a splash screen when executing.
     * This will be the property <em>server.splashscreen</em> in the properties file.
     * <p>
     * @return Return true if the splash screen is required, false otherwise. If not set then
     *         the default is false. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public boolean getSplashscreen() {
        boolean		splashscreen = SERVERSPLASHSCREENDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSPLASHSCREEN, msgProperties);
            
            if (result == null) {
                splashscreen = SERVERSPLASHSCREENDEFAULT;
            } else if (result.toUpperCase().charAt(0) == 'Y'){
            	splashscreen = true;
            } else {
            	splashscreen = false;
            }
        }
        return splashscreen;
    }
    /*****************************************************************************
     * Returns whether the server would like to show the version on the splash screen.
     * This will be the property <em>server.splashscreen.version</em> in the properties file.
     * <p>
     * @return Return true if the splash screen version is required, false otherwise. If not set then
     *         the default is {@link #SERVERSPLASHSCREENSHOWVERSIONDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public boolean getSplashscreenVersion() {
        boolean		splashscreenVersion = SERVERSPLASHSCREENSHOWVERSIONDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSPLASHSCREENSHOWVERSION, msgProperties);
            
            if (result == null) {
                splashscreenVersion = SERVERSPLASHSCREENSHOWVERSIONDEFAULT;
            } else if (result.toUpperCase().charAt(0) == 'Y'){
            	splashscreenVersion = true;
            } else {
            	splashscreenVersion = false;
            }
        }
        return splashscreenVersion;
    }
    /*****************************************************************************
     * Returns the width for the splash screen.
     * This will be the property <em>server.splashscreen.width</em> in the properties file.
     * <p>
     * @return Return the splash screen width required. If not set then
     *         the default is {@link #SERVERSPLASHSCREENWIDTHDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public int getSplashscreenWidth() {
        int		splashscreenWidth = SERVERSPLASHSCREENWIDTHDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSPLASHSCREENWIDTH, msgProperties);
            
            if (result == null) {
                splashscreenWidth = SERVERSPLASHSCREENWIDTHDEFAULT;
            } else {
            	try {
            		Integer	intSpashscreenWidth = new Integer(result);
            		if (intSpashscreenWidth.intValue() < 0) {
            			splashscreenWidth = SERVERSPLASHSCREENWIDTHDEFAULT;
            		} else {
            			splashscreenWidth = intSpashscreenWidth.intValue();
            		}
             	} catch (NumberFormatException e) {
            		splashscreenWidth = SERVERSPLASHSCREENWIDTHDEFAULT;
            	}
            }
        }
        return splashscreenWidth;
    }
    /*****************************************************************************
     * Returns the height of the splash screen.
     * This will be the property <em>server.splashscreen.height</em> in the properties file.
     * <p>
     * @return Return the splash screen height required. If not set then
     *         the default is {@link #SERVERSPLASHSCREENHEIGHTDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public int getSplashscreenHeight() {
        int		splashscreenHeight = SERVERSPLASHSCREENHEIGHTDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSPLASHSCREENHEIGHT, msgProperties);
            
            if (result == null) {
                splashscreenHeight = SERVERSPLASHSCREENHEIGHTDEFAULT;
            } else {
            	try {
            		Integer	intSpashscreenHeight = new Integer(result);
            		if (intSpashscreenHeight.intValue() < 0) {
            			splashscreenHeight = SERVERSPLASHSCREENHEIGHTDEFAULT;
            		} else {
            			splashscreenHeight = intSpashscreenHeight.intValue();
            		}
             	} catch (NumberFormatException e) {
            		splashscreenHeight = SERVERSPLASHSCREENHEIGHTDEFAULT;
            	}
            }
        }
        return splashscreenHeight;
    }
    /*****************************************************************************
     * Returns the timeout for the splash screen for normal operation.
     * This will be the property <em>server.splashscreen.timeout</em> in the properties file.
     * <p>
     * @return Return the splash screen timeout required. If not set then
     *         the default is {@link #SERVERSPLASHSCREENTIMEOUTDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public int getSplashscreenTimeout() {
        int		splashscreenTimeout = SERVERSPLASHSCREENTIMEOUTDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSPLASHSCREENTIMEOUT, msgProperties);
            
            if (result == null) {
                splashscreenTimeout = SERVERSPLASHSCREENTIMEOUTDEFAULT;
            } else {
            	try {
            		Integer	intSplashscreenTimeout = new Integer(result);
            		if (intSplashscreenTimeout.intValue() < 0) {
            			splashscreenTimeout = SERVERSPLASHSCREENTIMEOUTDEFAULT;
            		} else {
            			splashscreenTimeout = intSplashscreenTimeout.intValue();
            		}
             	} catch (NumberFormatException e) {
            		splashscreenTimeout = SERVERSPLASHSCREENTIMEOUTDEFAULT;
            	}
            }
        }
        return splashscreenTimeout;
    }
    /*****************************************************************************
     * Returns the error timeout for the splash screen if a splash screen error was detected.
     * This will be the property <em>server.splashscreen.error.timeout</em> in the properties file.
     * <p>
     * @return Return the splash screen error timeout required. If not set then
     *         the default is {@link #SERVERSPLASHSCREENERRORTIMEOUTDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public int getSplashscreenErrorTimeout() {
        int		splashscreenErrorTimeout = SERVERSPLASHSCREENERRORTIMEOUTDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSPLASHSCREENERRORTIMEOUT, msgProperties);
            
            if (result == null) {
                splashscreenErrorTimeout = SERVERSPLASHSCREENERRORTIMEOUTDEFAULT;
            } else {
            	try {
            		Integer	intSplashscreenErrorTimeout = new Integer(result);
            		if (intSplashscreenErrorTimeout.intValue() < 0) {
            			splashscreenErrorTimeout = SERVERSPLASHSCREENERRORTIMEOUTDEFAULT;
            		} else {
            			splashscreenErrorTimeout = intSplashscreenErrorTimeout.intValue();
            		}
             	} catch (NumberFormatException e) {
            		splashscreenErrorTimeout = SERVERSPLASHSCREENERRORTIMEOUTDEFAULT;
            	}
            }
        }
        return splashscreenErrorTimeout;
    }
    /*****************************************************************************
     * Returns whether the server would like a splash beep to indicate either an error or that
     * it has successfully started.
     * This will be the property <em>server.splashbeep</em> in the properties file.
     * <p>
     * @return Return true if the splash beep is required, false otherwise. If not set then
     *         the default is {@link #SERVERSPLASHBEEPDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public boolean getSplashbeep() {
        boolean		splashbeep = SERVERSPLASHBEEPDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSPLASHBEEP, msgProperties);
            
            if (result == null) {
                splashbeep = SERVERSPLASHBEEPDEFAULT;
            } else if (result.toUpperCase().charAt(0) == 'Y'){
            	splashbeep = true;
            } else {
            	splashbeep = false;
            }
        }
        return splashbeep;
    }
    /*****************************************************************************
     * Returns the action value to be used to play the splash beep.
     * This will be the property <em>server.splashbeep.action</em> in the properties file.
     * <p>
     * @return Return the action value. If not set then
     *         the default is {@link #SERVERSPLASHBEEPACTIONDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public int getSplashbeepAction() {
        int		splashbeepAction = SERVERSPLASHBEEPACTIONDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSPLASHBEEPACTION, msgProperties);
            
            if (result == null) {
                splashbeepAction = SERVERSPLASHBEEPACTIONDEFAULT;
            } else {
            	try {
            		Integer	intSplashbeepAction = new Integer(result);
            		if (intSplashbeepAction.intValue() < 0) {
            			splashbeepAction = SERVERSPLASHBEEPACTIONDEFAULT;
            		} else {
            			splashbeepAction = intSplashbeepAction.intValue();
            		}
             	} catch (NumberFormatException e) {
            		splashbeepAction = SERVERSPLASHBEEPACTIONDEFAULT;
            	}
            }
        }
        return splashbeepAction;
    }
    /*****************************************************************************
     * Returns the number of beeps to be used to signal that the server is up and running.
     * This will be the property <em>server.splashbeep.started</em> in the properties file.
     * <p>
     * @return Return the splash beep start up value (number of beeps). If not set then
     *         the default is {@link #SERVERSPLASHBEEPSTARTEDDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public int getSplashbeepStarted() {
        int		splashbeepStarted = SERVERSPLASHBEEPSTARTEDDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSPLASHBEEPSTARTED, msgProperties);
            
            if (result == null) {
                splashbeepStarted = SERVERSPLASHBEEPSTARTEDDEFAULT;
            } else {
            	try {
            		Integer	intSplashbeepStarted = new Integer(result);
            		if (intSplashbeepStarted.intValue() < 0) {
            			splashbeepStarted = SERVERSPLASHBEEPSTARTEDDEFAULT;
            		} else {
            			splashbeepStarted = intSplashbeepStarted.intValue();
            		}
             	} catch (NumberFormatException e) {
            		splashbeepStarted = SERVERSPLASHBEEPSTARTEDDEFAULT;
            	}
            }
        }
        return splashbeepStarted;
    }
    /*****************************************************************************
     * Returns the interval between beeps.
     * This will be the property <em>server.splashbeep.interval</em> in the properties file.
     * <p>
     * @return Return the splash beep interval value. If not set then
     *         the default is {@link #SERVERSPLASHBEEPINTERVALDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public int getSplashbeepInterval() {
        int		splashbeepInterval = SERVERSPLASHBEEPINTERVALDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSPLASHBEEPINTERVAL, msgProperties);
            
            if (result == null) {
                splashbeepInterval = SERVERSPLASHBEEPINTERVALDEFAULT;
            } else {
            	try {
            		Integer	intSplashbeepInterval = new Integer(result);
            		if (intSplashbeepInterval.intValue() < 0) {
            			splashbeepInterval = SERVERSPLASHBEEPINTERVALDEFAULT;
            		} else {
            			splashbeepInterval = intSplashbeepInterval.intValue();
            		}
             	} catch (NumberFormatException e) {
            		splashbeepInterval = SERVERSPLASHBEEPINTERVALDEFAULT;
            	}
            }
        }
        return splashbeepInterval;
    }
    /*****************************************************************************
     * Returns the number of beeps to be used to signal that the server had an error.
     * This will be the property <em>server.splashbeep.error</em> in the properties file.
     * <p>
     * @return Return the splash beep error value (number of beeps). If not set then
     *         the default is {@link #SERVERSPLASHBEEPERRORDEFAULT}. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public int getSplashbeepError() {
        int		splashbeepError = SERVERSPLASHBEEPERRORDEFAULT;
        
        if (state) {
            String	result = this.getProperty(SERVERSPLASHBEEPERROR, msgProperties);
            
            if (result == null) {
                splashbeepError = SERVERSPLASHBEEPERRORDEFAULT;
            } else {
            	try {
            		Integer	intSplashbeepError = new Integer(result);
            		if (intSplashbeepError.intValue() < 0) {
            			splashbeepError = SERVERSPLASHBEEPERRORDEFAULT;
            		} else {
            			splashbeepError = intSplashbeepError.intValue();
            		}
             	} catch (NumberFormatException e) {
            		splashbeepError = SERVERSPLASHBEEPERRORDEFAULT;
            	}
            }
        }
        return splashbeepError;
    }
    /*****************************************************************************
     * Returns the default terminal properties to use.
     * This will be the property <em>default.terminal.properties</em> in the properties file.
     * <p>
     * @return Return the default terminal properties,
     *         if not set then the default is the empty string. Returns the default value if the
     *         registry is not open.
     ****************************************************************************/
    public String getDefaultTerminalProperties() {
        String		serverDefaultTerminalProperties = DEFAULTTERMINALPROPERTIESDEFAULT;
        
        if (state) {
            String	result = this.getProperty(DEFAULTTERMINALPROPERTIES, msgProperties);
            
            if (result == null || result.length() < 1) {
            	serverDefaultTerminalProperties = DEFAULTTERMINALPROPERTIESDEFAULT;
            } else {
            	serverDefaultTerminalProperties = result;
            }
        }
        return serverDefaultTerminalProperties;
    }
    /*****************************************************************************
     * Returns whether the local terminal should auto init or not.
     * This will be the property <em>auto.initlocal</em> in the properties file.
     * <p>
     * @return Return <code>true</code> if the local terminals should auto init,
     *             <code>false</code> otherwise - if not set then the default is <em>false</em>.
     ****************************************************************************/
    public boolean isAutoInitLocal() {
        boolean		autoInitLocal = AUTOINITLOCALDEFAULT;
        
        if (state) {
            String	result = this.getProperty(AUTOINITLOCAL, msgProperties);
            
            if (result == null) {
            	autoInitLocal = AUTOINITLOCALDEFAULT;
            } else if (result.toUpperCase().charAt(0) == 'Y'){
            	autoInitLocal = true;
            } else {
            	autoInitLocal = false;
            }
        }
        return autoInitLocal;
    }
    /*****************************************************************************
     * Returns the beep for when comms are lost.
     * This will be the property <em>lost.comms.beep</em> in the properties file.
     * <p>
     * @return Return the beep value when comms are lost,
     *             if not set then the default is {@link #LOSTCOMMSBEEPDEFAULT}.
     ****************************************************************************/
    public int getLostCommsBeep() {
        int		lostCommsBeep = LOSTCOMMSBEEPDEFAULT;
        
        if (state) {
            String	result = this.getProperty(LOSTCOMMSBEEP, msgProperties);
            
            if (result == null) {
                lostCommsBeep = LOSTCOMMSBEEPDEFAULT;
            } else {
            	try {
            		Integer	lostCommsBeepInt = new Integer(result);
            		if (lostCommsBeepInt.intValue() < 0) {
            			lostCommsBeep = LOSTCOMMSBEEPDEFAULT;
            		} else {
            			lostCommsBeep = lostCommsBeepInt.intValue();
            		}
             	} catch (NumberFormatException e) {
            		lostCommsBeep = LOSTCOMMSBEEPDEFAULT;
            	}
            }
        }
        return lostCommsBeep;
    }
    /*****************************************************************************
     * Returns the beep for when comms are re-established.
     * This will be the property <em>got.comms.beep</em> in the properties file.
     * <p>
     * @return Return the beep value when comms are re-established,
     *             if not set then the default is {@link #GOTCOMMSBEEPDEFAULT}.
     ****************************************************************************/
    public int getGotCommsBeep() {
        int		gotCommsBeep = GOTCOMMSBEEPDEFAULT;
        
        if (state) {
            String	result = this.getProperty(GOTCOMMSBEEP, msgProperties);
            
            if (result == null) {
            	gotCommsBeep = GOTCOMMSBEEPDEFAULT;
            } else {
            	try {
            		Integer	gotCommsBeepInt = new Integer(result);
            		if (gotCommsBeepInt.intValue() < 0) {
            			gotCommsBeep = GOTCOMMSBEEPDEFAULT;
            		} else {
            			gotCommsBeep = gotCommsBeepInt.intValue();
            		}
             	} catch (NumberFormatException e) {
             		gotCommsBeep = GOTCOMMSBEEPDEFAULT;
            	}
            }
        }
        return gotCommsBeep;
    }
    /*****************************************************************************
     * Returns whether the card reader should be polled.
     * This will be the property <em>cardreader.polling</em> in the properties file.
     * A value starting with 'N' turns polling off.
     * <p>
     * @return Return <code>true</code> if the card readers should be polled,
     *         <code>false</code> otherwise - if not set then the default is {@link #CARDREADERPOLLINGDEFAULT}.
     ****************************************************************************/
    public boolean isCardReaderPolling() {
        boolean		cardReaderPolling = CARDREADERPOLLINGDEFAULT;
        
        if (state) {
            String	result = this.getProperty(CARDREADERPOLLING, msgProperties);
            
            if (result == null) {
            	cardReaderPolling = CARDREADERPOLLINGDEFAULT;
            } else if (result.toUpperCase().charAt(0) == 'N'){
            	cardReaderPolling = false;
            } else {
            	cardReaderPolling = true;
            }
        }
        return cardReaderPolling;
    }
}
