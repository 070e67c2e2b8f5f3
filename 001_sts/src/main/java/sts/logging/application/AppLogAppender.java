package sts.logging.application;

/** 
 * Interface for callback from STSAppLog.
 *
 */
public interface AppLogAppender 
{
	/** Called from STSAppLog.log to actually log the given message. */
	public void log(String message);
}
