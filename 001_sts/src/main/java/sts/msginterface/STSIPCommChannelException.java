/*
 * Checked exception thrown by the channel's parsers and createResponse, carrying one of the
 * STSMsgConstants error codes and a dropSocket flag.
 */
package sts.msginterface;

public class STSIPCommChannelException extends Exception
{
    private int     errorCode;
    private boolean dropSocket;

    STSIPCommChannelException(String s, int errorCode, boolean dropSocket)
    {
        super(s);
        this.errorCode = errorCode;
        this.dropSocket = dropSocket;
    }

    /**
     * Example: code 3, flag true and message x give STSIPCommChannelException:3:true:x.
     */
    public String toString()
    {
        String s = "STSIPCommChannelException";
        String message = getMessage();
        if (message != null)
            return s + ":" + errorCode + ":" + dropSocket + ":" + message;
        else
            return s + ":" + errorCode + ":" + dropSocket;
    }

	public int getErrorCode()
	{
		return errorCode;
	}

	public boolean getDropSocket()
	{
		return dropSocket;
	}
}
