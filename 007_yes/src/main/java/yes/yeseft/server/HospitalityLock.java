package yes.yeseft.server;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

import org.apache.log4j.Logger;

/**
 * This file creates a lock to ensure only 1 instance of Yes EFT Hospitality service can be active.
 *
 */
public class HospitalityLock {

	private String lockFilePath;
	private File file;
	private FileChannel channel;
	private FileLock lock;
	private Logger logger;
	
	public HospitalityLock(String lockFilePath, Logger logger) {
		this.lockFilePath = lockFilePath;
		this.logger = logger;
	}
	
	/**
	 * Returns true when another holder has the lock or any error occurs, so a failure to open the
	 * file is treated as an active instance.
	 */
	public boolean isApplicationActive(final String fileName) {
		
		try {
		    file = new File(lockFilePath + "/properties/" + fileName); 
		    channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
	        // tryLock returns null without blocking when another process holds the lock.
	        lock = channel.tryLock();
	 
	        if (lock == null) {
	        	closeLock();
	        	return true;
	        }
	        
	        // The lock and channel stay open for the life of the process; this hook releases them
	        // and deletes the file on shutdown.
	        Runtime.getRuntime().addShutdownHook(new Thread() {
	            // The run method will be called when the application is going down
	        	// to make sure that the lock is released and file is deleted.
		        public void run() {
		        	closeLock();
		        	deleteFile(fileName);
		        }
		    });
	        
	    } catch (OverlappingFileLockException e) {
	    	// Thrown when this same JVM already holds a lock on the file.
	    	logMessage("Cannot aquire lock as application is already running");
	    	closeLock();
	    	return true;
	    	
	    } catch (Exception e) {
	    	closeLock();
	    	return true;
	    }

		return false;
	}
	
	private void logMessage(String message) {
   		if (logger != null) {
   			logger.error(message);
   		}
	}
	
	/**
	 * Release comes before close, and each is tried separately so a failed release still lets the
	 * channel close.
	 */
	private void closeLock() {
        try {
	        if (lock!=null) {
	        	lock.release();
	        }
        } catch (Exception e) { logMessage("Unable to release the lock file."); }

        try {
	        if (channel!=null) {
	        	channel.close();
	        }
        } catch (Exception e) { logMessage("Unable to close the lock file."); }
	}

	private void deleteFile(String fileName) {
        try {
        	file.delete();
        } catch (Exception e) { logMessage("Unable to delete the lock file " + fileName); }
	}
}
