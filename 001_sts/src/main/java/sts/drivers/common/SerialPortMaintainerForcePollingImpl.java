/*
 * A serial port maintainer that passes its poll period to the logging base class and, when that
 * class reports a thread failure, asks the smart card reader to restart polling. The restart is
 * only attempted here, and the outcome is logged.
 */
package sts.drivers.common;

import sts.drivers.cardholder.STSSerialSmartCardReader;
import sts.logging.application.STSAppLog;

class SerialPortMaintainerForcePollingImpl extends LoggingSerialPortMaintainer {

	private final STSAppLog log = STSAppLog.getLogger(loggerClass == null ? (loggerClass = classForName("sts.drivers.common.SerialPortMaintainerForcePollingImpl")) : loggerClass);
	
	private STSSerialSmartCardReader scr;
	
	public SerialPortMaintainerForcePollingImpl(STSSerialSmartCardReader scr, long threadPollPeriod) {
		super(threadPollPeriod);
		this.scr = scr;
	}
	
	/**
	 * Any exception from the restart is caught and logged as fatal, so none escapes this handler.
	 */
	protected void threadFailureEventOccurred() {
		log.warn("threadFailureEventOccurred", "Forcing polling restart");
		try {
			scr.forcePollingRestart();
		} catch (Exception ex) {
			log.fatal("threadFailureEventOccurred", "Exception while forcing polling restart", ex); 
		}
	}

	static Class loggerClass;
	static Class classForName(String name) {
	    try {
	      return Class.forName(name);
	    } catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }
	  
}
