package sts.common;

/**
 * <p>STS Registry exception class.</p>
 */

public class STSRegistryException extends Exception
{
	/**
	 * Reported through getVersion.
	 */
	static private final String version = new String("STS Registry Exception 1.10 21/09/00");

	static public String getVersion()
    {
        return version;
    }

    /**
     * Set by the constructor and read through isAbort; callers use it to tell an urgent failure
     * from a normal one.
     */
    boolean abort;

	//-- constructor taking both text string and abort flag
	public STSRegistryException(String msg, boolean abortFlag)
	{
		super(msg);
        abort = abortFlag;
    }
	
    //-- constructor taking text string but setting abort flag to false (abort is not urgent)
    public STSRegistryException(String msg)
	{
		super(msg);
        abort = false;
    }
	
    //-- constructor taking abort flag but no text description
	public STSRegistryException(boolean abortFlag)
	{
		super();
        abort = abortFlag;
	}
	
   //-- constructor taking no text description of exception
   public STSRegistryException()
	{
		super();
        abort = false;      // default of an exception without a text string is a normal exception that doesn't need to abort
	}

	public String toString()
	{
		String s = "STSRegistryException";
		String message = getMessage();
		// getMessage returns null from the no-text constructors, so the prefix then stands alone.
		return (message != null) ? (s + ": " + message) : s;
	}        
	
    //---- return if this exception is a result of an urgent condition
    public boolean isAbort()
    {  return abort;  }
}
