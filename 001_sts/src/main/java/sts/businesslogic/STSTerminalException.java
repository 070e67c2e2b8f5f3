/*
 * Checked exception for terminal errors that keeps its message and cause in its own fields, which
 * the overridden getters return in place of Exception's.
 */
package sts.businesslogic;

public class STSTerminalException extends Exception
{
	private String message;
	private Throwable cause;

	public STSTerminalException(String message)
	{
		this(message,null);
	}

	public STSTerminalException()
	{
		this(null,null);
	}

	public STSTerminalException(String message, Throwable cause)
	{
		this.message = message;
		this.cause = cause;
	}

	public STSTerminalException(Throwable cause)
	{
		this(null,cause);
	}

	public Throwable getCause()
	{
		return cause;
	}

	public String getMessage()
	{
		return message;
	}

	public String toString()
	{
		// Message "x" gives "STSTerminalException: x"; a null message gives just the name, even
		// when a cause is set.
		String s = "STSTerminalException";
		String message = getMessage();

		if (message != null)
		{
			s += ": " + message;
		}

		return s;
	}
}
