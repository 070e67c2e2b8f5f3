package yes.yeseft.logging;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * This file creates a generic logger that uses rolling file appender to create Yes EFT score logs.
 */
public class GenericLogger {
	
	/**
	 * This method creates the logger instance
	 * @param logDir Name of the log directory
	 * @param fileName Name of the log file
	 * @param logLevel Flag indicating the log to be enabled
	 * @return hte logger instance
	 */
	private Logger initializeLogger(String logDir, String fileName, int logLevel) {
		Logger thisLogger = null;
		
		if (logDir != null && logDir.length() > 0 &&
				fileName != null && fileName.length() > 0) {
	        // Get the logger instance
	        Logger rootLogger = Logger.getRootLogger();
	        // The appender name and the logger name are both keyed by logDir, so each directory
	        // gets its own named logger and appender.
	        String appenderName = "GenericAppender" + logDir;
	        
	        // Define log pattern layout
	        PatternLayout layout = new PatternLayout("%d{dd-MMM-yyyy HH:mm:ss,SSS} [%t] %-5p %c %x - %m%n");
	         
	        // Define log appender
	        RollingFileAppender appender = null;
			try {
				// If the file cannot be opened the appender stays null and the logger is still
				// created and returned.
				appender = new RollingFileAppender(layout, logDir + "/" + fileName);
			} catch (IOException e) {
				// file not found
				// ignore this as the condition handles this.
			}
	        if (appender != null) {
		        // Rolls at 1MB and keeps up to 20 backups, so one directory holds at most about
		        // 21MB of these logs.
		        appender.setMaxBackupIndex(20);
		        appender.setMaxFileSize("1MB");
		        appender.setName(appenderName);
        	}
	        
	        // Get the fileLogger logger
	        thisLogger = Logger.getLogger(logDir);
	        thisLogger.addAppender(appender);
	        // Levels 0 to 4 map to OFF, ERROR, INFO, DEBUG and ALL; any other value leaves both
	        // levels unchanged.
	        switch (logLevel) {
	        	case 0:
	    	        // Each case sets the root logger as well, so the level chosen here applies to
	    	        // every logger that inherits from root.
	    	        rootLogger.setLevel(Level.OFF);
	    	        thisLogger.setLevel(Level.OFF);
	        		break;
	        	case 1:
	    	        rootLogger.setLevel(Level.ERROR);
	    	        thisLogger.setLevel(Level.ERROR);
	        		break;
	        	case 2:
	    	        rootLogger.setLevel(Level.INFO);
	    	        thisLogger.setLevel(Level.INFO);
	        		break;
	        	case 3:
	    	        rootLogger.setLevel(Level.DEBUG);
	    	        thisLogger.setLevel(Level.DEBUG);
	        		break;
	        	case 4:
	    	        rootLogger.setLevel(Level.ALL);
	    	        thisLogger.setLevel(Level.ALL);
	        		break;
	        }
		}
		
        // Returns null when logDir or fileName is null or empty.
        return thisLogger;
	}

	/**
	 * This method exposes the logger instance that can be used
	 * @param logDir Name of hte log directory
	 * @param fileName Name of the log file
	 * @return Logger instance
	 */
	public Logger getLogger(String logDir, String fileName, int logLevel) {
		return initializeLogger(logDir, fileName, logLevel);
	}

}
