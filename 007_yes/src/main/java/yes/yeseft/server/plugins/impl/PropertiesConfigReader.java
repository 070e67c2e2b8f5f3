/*
 * Supplies a fixed configuration through the ConfigReader interface: every getter ignores its
 * propValue argument and returns a constant, such as one directory path for properties, input and
 * output, and set values for ports, timeouts, locale and flags.
 */
package yes.yeseft.server.plugins.impl;

import yes.yeseft.server.YeseftContext;
import yes.yeseft.server.plugins.interfaces.ConfigReader;

public class PropertiesConfigReader implements ConfigReader {

	private YeseftContext yeseftContext;

	/**
	 * Returns the same path as getInputDir and getOutputDir, so all three directories are one.
	 */
	@Override
	public String getPropertiesDirectory(String propValue) {

		return "C:\\YESEFT";
	
	}

	@Override
	public int getCardInactivityTimeout(int propValue) {
		
		return 30000;
	}

	@Override
	public int getResponseTimerTimeout(int propValue) {
		
		return 120000;
	}

	/**
	 * Always true whatever the argument, so callers always get the hospitality setting.
	 */
	@Override
	public boolean isHospitalityEnvironment(boolean propValue) {
		
		return true;
	}

	@Override
	public int getInterfacingMethod(int propValue) {
		
		return 0;
	}

	@Override
	public String getInputDir(String propValue) {

		return "C:\\YESEFT";
	}

	@Override
	public String getOutputDir(String propValue) {
		return "C:\\YESEFT";
	}

	@Override
	public int getRequestPort(int propValue) {
		return 10000;
	}

	@Override
	public String getLanguage(String propValue) {
		return "en";
	}

	@Override
	public String getCountry(String propValue) {
		return "GB";
	}

	/**
	 * Always false, so this reader never turns on the gratuity prompt.
	 */
	@Override
	public boolean askGratuity(boolean propValue) {
		return false;
	}

	@Override
	public void setYeseftContext(YeseftContext yeseftContext) {

		this.yeseftContext = yeseftContext;
	}

	@Override
	public int getEVTPort(int propValue) {
		return 9999;
	}
	
	@Override
	public int getDeleteTransAfterMin(int propValue){
		return 60;
	}

	@Override
	public String getPosIntegratorHost(String propValue) {
		return "localhost";
	}

}
