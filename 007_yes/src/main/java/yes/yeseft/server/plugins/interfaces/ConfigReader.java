/*
 * Declares the read side of the configuration plugin: typed getters that each take a fallback
 * argument, a context setter, and shared constants for interfacing-method codes and default
 * values.
 */
package yes.yeseft.server.plugins.interfaces;

import yes.yeseft.server.YeseftContext;

public interface ConfigReader {
	
	/**
	 * Codes for the interfacing method, as passed to getInterfacingMethod; the file interface is
	 * the default.
	 */
	public static final int SOCKET_INTERFACE = 0;
	public static final int FILE_INTERFACE = 1;
	
	public static final int DEFAULT_INTERFACE = FILE_INTERFACE;
	/**
	 * Some defaults here differ from the literals XMLConfigurationWriter passes, for example "CA"
	 * against "GB" for country and 30000 against 30 for card inactivity timeout.
	 */
	public static final int DEFAULT_RESPONSE_TIMEOUT = 120000;
	public static final String DEFAULT_LANGUAGE = "en";
	public static final int DEFAULT_CARD_INACTIVITY_TIMEOUT = 30000;
	public static final String DEFAULT_COUNTRY = "CA";
	public static final int DEFAULT_PORT = 10000;
	public static final boolean DEFAULT_ASK_GRATUITY = false;
	public static final boolean DEFAULT_UPT = false;
	
	String getPropertiesDirectory(String defaultValue);
	int getResponseTimerTimeout(int defaultValue);
	int getCardInactivityTimeout(int defaultValue);
	boolean isHospitalityEnvironment(boolean defaultValue);
	int getInterfacingMethod(int defaultValue);
	String getInputDir(String defaultDir);
	String getOutputDir(String defaultDir);
	int getRequestPort(int defaultPort);
	String getLanguage(String defaultValue);
	String getCountry(String defaultValue);
	void setYeseftContext(YeseftContext yeseftContext);
	boolean askGratuity(boolean defaultValue);
	int getEVTPort(int defaultValue);
	int getDeleteTransAfterMin(int defaultValue);
	String getPosIntegratorHost(String defaultValue);
}
