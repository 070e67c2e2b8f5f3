package sts.businesslogic;

import java.io.IOException;
import java.util.Hashtable;

import sts.common.STSConstants;

public class STSServerBusinessLogic
implements STSBusinessLogic, STSConstants
{
//	Version
	private final String version = "STS Emvelink Server Business Logic 1.40 29/10/2007";

	/**
	 * Set true by open() and false by close(); nothing else here reads it.
	 */
	private boolean state = false;
	private STSTerminal terminal;
	private STSEmvelinkServer pos;
	private STSEmvelinkServer.Context context;
	/**
	 * A field shared by all request methods, so two overlapping calls on one instance would
	 * overwrite each other's read count.
	 */
	private int cpsBytes;
	/**
	 * Six ASCII spaces. The same array is handed to every caller by getDummyAuthCode, so changing
	 * its contents changes what all later callers receive.
	 */
	private byte [] DUMMYAUTHCODE = {0x20, 0x20, 0x20, 0x20, 0x20, 0x20};

	public STSServerBusinessLogic(STSEmvelinkServer pos)
	{
		this.pos = pos;
	}

	public String getVersion()
	{
		return version;
	}

	public boolean getState()
	{
		return state;
	}

/**
 * open a connection to the business logic
 *
 */
	public void open()
	throws STSBusinessLogicException
	{
		// Takes a new context from the server each time the logic is opened; the request methods
		// all use this context.
		context = pos.newContext;
		state = true;
	}

/**
 * set parent
 *
 */
	public void setParent(STSTerminal terminal)
	{
		this.terminal=terminal;
		return;
	}


/**
 * close a connection to the business logic
 *
 */
	public void close()
	{
		// Only clears the state flag. The context and any pipes are left as they are.
		state = false;
	}

/**
 * getIoefTimeout - gets the time allowed before a response is received
 * from issuer check on offline exception file.
 *
 */
	public int getIoefTimeout()
	{
		// Timeouts are in the units the caller expects; every getter returns the same fixed 20000,
		// and none of the request methods here apply the value they are passed.
		return 20000;
	}

/**
 * getLaaTimeout - gets the time allowed before a response is received
 * from getLastAmountAuthorised.
 *
 */
	public int getLaaTimeout()
	{
		return 20000;
	}

/**
 * getApplTimeout - gets the time allowed before a response is received
 * from getAppl.
 *
 */
	public int getApplTimeout()
	{
		return 20000;
	}

/**
 * getRefTimeout - gets the time allowed before a response is received
 * from getRef.
 *
 */
	public int getRefTimeout()
	{
		return 20000;
	}

/**
 * getPtTimeout - gets the time allowed before a response is received
 * from getPt.
 *
 */
	public int getPtTimeout()
	{
		return 20000;
	}


	/**
	 * Runs the request/response exchange with the POS business logic: send one request character,
	 * then expect a three-character length of "000". The hashtables and the timeout are not read
	 * here.
	 */
	public boolean isOnExceptionFile(Hashtable iccData,
                                     Hashtable issuerData,
                                     Hashtable terminalData,
                                     int timeout)
            throws STSBusinessLogicException
    {
//		Check that the endTransaction method has not been called and is active
		if (context != null && context.getEndTransactionInProgress())
			return true;

//		Close response pipe
		context.disconnectResponsePipe();
//		Open response pipe
		if (context.connectResponsePipe())
		{
//			Send a request to the POS Business Logic
			try
			{
				// Every request is a single character written to the request pipe; each method
				// uses its own code, so the codes must not be changed or shared between methods.
				context.RequestPipeWriter.write(104);
				// Flush failures are swallowed; the missing reply is then caught by the read
				// below.
				try {if (context.RequestPipeWriter != null) context.RequestPipeWriter.flush();} catch (Exception e) {}
			}
			catch (NullPointerException e)
			{
				System.out.println("isOnExceptionFile().RequestPipeWriter.null: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("isOnExceptionFile().ResponsePipeReader.return: DECLINED (Internal failure)");
				return false;
			}
			catch (IOException e)
			{
				System.out.println("isOnExceptionFile().RequestPipeWriter.write/flush: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("isOnExceptionFile().ResponsePipeReader.return: DECLINED (Internal failure)");
				return false;
			}
//			Wait for zero length response
			char [] cLength = new char[3];
			try
			{
//				Read the length of the rest of the message
				cpsBytes = context.ResponsePipeReader.read(cLength, 0, cLength.length);
				// A count below zero is only acted on while endTransaction is in progress;
				// otherwise it reaches the check below and ends in the failure return.
				if (cpsBytes < 0)
				{
//					Check that the endTransaction method has not been called and is active
					if (context != null && context.getEndTransactionInProgress())
						return true;
				}
			}
			catch (NullPointerException e)
			{
//				Check that the endTransaction method has not been called and is active
				if (context != null && context.getEndTransactionInProgress())
					return true;

				System.out.println("isOnExceptionFile().ResponsePipeReader.null #1: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("isOnExceptionFile().ResponsePipeReader.return: DECLINED (Internal failure)");
				return false;
			}
			catch (IOException e)
			{
				System.out.println("isOnExceptionFile().ResponsePipeReader.read #1: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("isOnExceptionFile().ResponsePipeReader.return: DECLINED (Internal failure)");
				return false;
			}
			// Read.read may return fewer than 3 characters, including -1 at end of stream; any
			// count other than 3 falls through to the shared failure exit below, so a short read
			// is never retried.
			if (cpsBytes != 3)
			{
				System.out.println("isOnExceptionFile().ResponsePipeReader: " + cpsBytes + " characters received for length not 3");
			}
			else
			{
//				Check that zero bytes were received
				int cLengthNew = (new Integer(new String(cLength))).intValue();
				if (cLengthNew == 0)
				{
					context.disconnectResponsePipe();
					// The answer is taken from issuerAction on the context, not from the pipe:
					// only an action value of 5 is reported as being on the exception file.
					return context.issuerAction == 5;
				}
				System.out.println("isOnExceptionFile().ResponsePipeReader: " + cLengthNew + " characters received for data not zero");
			}
		}
//		Error has occured so close response pipe
		context.disconnectResponsePipe();
		System.out.println("isOnExceptionFile().ResponsePipeReader.return: DECLINED (Internal failure)");
		return false;
	}

	/**
	 * Returns 0 when the transaction is ending, when the feature is disabled, and on any failure,
	 * so a caller cannot tell these cases apart from an amount of zero.
	 */
	public long getLastAmountAuthorised(byte[] pan, byte[] seqno, int timeout)
	{
//		Check that the endTransaction method has not been called and is active
		if (context != null && context.getEndTransactionInProgress())
			return 0;
//		Check that Last Amount Authorised enabled
		if (!context.isLastAmountAuthorisedEnabled())
			return 0;

//		Close response pipe
		context.disconnectResponsePipe();
//		Open response pipe
		if (context.connectResponsePipe())
		{
//			Send a request to the POS Business Logic
			try
			{
				context.RequestPipeWriter.write(65);
				try {if (context.RequestPipeWriter != null) context.RequestPipeWriter.flush();} catch (Exception e) {}
			}
			catch (NullPointerException e)
			{
				System.out.println("getLastAmountAuthorised().RequestPipeWriter.null: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("getLastAmountAuthorised().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 0;
			}
			catch (IOException e)
			{
				System.out.println("getLastAmountAuthorised().RequestPipeWriter.write/flush: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("getLastAmountAuthorised().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 0;
			}
//			Wait for zero length response
			char [] cLength = new char[3];
			try
			{
//				Read the length of the rest of the message
				cpsBytes = context.ResponsePipeReader.read(cLength, 0, cLength.length);
				if (cpsBytes < 0)
				{
//					Check that the endTransaction method has not been called and is active
					if (context != null && context.getEndTransactionInProgress())
						return 0;
				}
			}
			catch (NullPointerException e)
			{
//				Check that the endTransaction method has not been called and is active
				if (context != null && context.getEndTransactionInProgress())
					return 0;

				System.out.println("getLastAmountAuthorised().ResponsePipeReader.null #1: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("getLastAmountAuthorised().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 0;
			}
			catch (IOException e)
			{
				System.out.println("getLastAmountAuthorised().ResponsePipeReader.read #1: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("getLastAmountAuthorised().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 0;
			}
			if (cpsBytes != 3)
			{
				System.out.println("getLastAmountAuthorised().ResponsePipeReader: " + cpsBytes + " characters received for length not 3");
			}
			else
			{
//				Check that zero bytes were received
				int cLengthNew = (new Integer(new String(cLength))).intValue();
				if (cLengthNew == 0)
				{
					context.disconnectResponsePipe();
					// The amount is read from the context after the empty reply.
					return context.lastAmountAuthorised;
				}
				System.out.println("getLastAmountAuthorised().ResponsePipeReader: " + cLengthNew + " characters received for data not zero");
			}
		}
//		Error has occured so close response pipe
		context.disconnectResponsePipe();
		System.out.println("getLastAmountAuthorised().ResponsePipeReader.return: DECLINED (Internal failure)");
		return 0;
	}


	/**
	 * Returns the issuer action from the context after a "000" reply. The value 5 is returned on
	 * every failure and when the transaction is ending, matching the DECLINED log text.
	 */
	public int getApproval(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout)
	throws STSBusinessLogicException
	{
//		Check that the endTransaction method has not been called and is active
		if (context != null && context.getEndTransactionInProgress())
			return 5;

//		Close response pipe
		context.disconnectResponsePipe();
//		Open response pipe
		if (context.connectResponsePipe())
		{
//			Send a request to the POS Business Logic
			try
			{
				context.RequestPipeWriter.write(111);
				try {if (context.RequestPipeWriter != null) context.RequestPipeWriter.flush();} catch (Exception e) {}
			}
			catch (NullPointerException e)
			{
				System.out.println("getApproval().RequestPipeWriter.null: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("getApproval().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
			catch (IOException e)
			{
				System.out.println("getApproval().RequestPipeWriter.write/flush: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("getApproval().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
//			Wait for zero length response
			char [] cLength = new char[3];
			try
			{
//				Read the length of the rest of the message
				cpsBytes = context.ResponsePipeReader.read(cLength, 0, cLength.length);
				if (cpsBytes < 0)
				{
//					Check that the endTransaction method has not been called and is active
					if (context != null && context.getEndTransactionInProgress())
						return 5;
				}
			}
			catch (NullPointerException e)
			{
//				Check that the endTransaction method has not been called and is active
				if (context != null && context.getEndTransactionInProgress())
					return 5;

				System.out.println("getApproval().ResponsePipeReader.null #1: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("getApproval().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
			catch (IOException e)
			{
				System.out.println("getApproval().ResponsePipeReader.read #1: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("getApproval().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
			if (cpsBytes != 3)
			{
				System.out.println("getApproval().ResponsePipeReader: " + cpsBytes + " characters received for length not 3");
			}
			else
			{
//				Check that zero bytes were received
				int cLengthNew = (new Integer(new String(cLength))).intValue();
				if (cLengthNew == 0)
				{
					context.disconnectResponsePipe();
					return context.issuerAction;
				}
				System.out.println("getApproval().ResponsePipeReader: " + cLengthNew + " characters received for data not zero");
			}
		}
//		Error has occured so close response pipe
		context.disconnectResponsePipe();
		System.out.println("getApproval().ResponsePipeReader.return: DECLINED (Internal failure)");
		return 5;
	}


	/**
	 * Same exchange as getApproval with request code 102; failure and early exit both return 5.
	 */
	public int doReferral(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout)
	throws STSBusinessLogicException
	{
//		Check that the endTransaction method has not been called and is active
		if (context != null && context.getEndTransactionInProgress())
			return 5;

//		Close response pipe
		context.disconnectResponsePipe();
//		Open response pipe
		if (context.connectResponsePipe())
		{
//			Send a request to the POS Business Logic
			try
			{
				context.RequestPipeWriter.write(102);
				try {if (context.RequestPipeWriter != null) context.RequestPipeWriter.flush();} catch (Exception e) {}
			}
			catch (NullPointerException e)
			{
				System.out.println("doReferral().RequestPipeWriter.null: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("doReferral().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
			catch (IOException e)
			{
				System.out.println("doReferral().RequestPipeWriter.write/flush: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("doReferral().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
//			Wait for zero length response
			char [] cLength = new char[3];
			try
			{
//				Read the length of the rest of the message
				cpsBytes = context.ResponsePipeReader.read(cLength, 0, cLength.length);
				if (cpsBytes < 0)
				{
//					Check that the endTransaction method has not been called and is active
					if (context != null && context.getEndTransactionInProgress())
						return 5;
				}
			}
			catch (NullPointerException e)
			{
//				Check that the endTransaction method has not been called and is active
				if (context != null && context.getEndTransactionInProgress())
					return 5;

				System.out.println("doReferral().ResponsePipeReader.null #1: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("doReferral().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
			catch (IOException e)
			{
				System.out.println("doReferral().ResponsePipeReader.read #1: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("doReferral().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
			if (cpsBytes != 3)
			{
				System.out.println("doReferral().ResponsePipeReader: " + cpsBytes + " characters received for length not 3");
			}
			else
			{
//				Check that zero bytes were received
				int cLengthNew = (new Integer(new String(cLength))).intValue();
				if (cLengthNew == 0)
				{
					context.disconnectResponsePipe();
					return context.issuerAction;
				}
				System.out.println("doReferral().ResponsePipeReader: " + cLengthNew + " characters received for data not zero");
			}
		}
//		Error has occured so close response pipe
		context.disconnectResponsePipe();
		System.out.println("doReferral().ResponsePipeReader.return: DECLINED (Internal failure)");
		return 5;
	}


	/**
	 * Request code 118. If the transaction is ending before the request is sent, or if the reader
	 * is null while it is ending, this returns 1. A read of -1 while it is ending returns 5, and
	 * all failures return 5.
	 */
	public int doReversal(Hashtable iccData,
                          Hashtable issuerData,
                          Hashtable terminalData,
                          int timeout)
            throws STSBusinessLogicException
    {
//		Check that the endTransaction method has not been called and is active
		if (context != null && context.getEndTransactionInProgress())
			return 1;

//		Close response pipe
		context.disconnectResponsePipe();
//		Open response pipe
		if (context.connectResponsePipe())
		{
//			Send a request to the POS Business Logic
			try
			{
				context.RequestPipeWriter.write(118);
				try {if (context.RequestPipeWriter != null) context.RequestPipeWriter.flush();} catch (Exception e) {}
			}
			catch (NullPointerException e)
			{
				System.out.println("doReversal().RequestPipeWriter.null: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("doReversal().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
			catch (IOException e)
			{
				System.out.println("doReversal().RequestPipeWriter.write/flush: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("doReversal().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
//			Wait for zero length response
			char [] cLength = new char[3];
			try
			{
//				Read the length of the rest of the message
				cpsBytes = context.ResponsePipeReader.read(cLength, 0, cLength.length);
				// Unlike the other early exits in this method, this branch returns 5 rather than
				// 1.
				if (cpsBytes < 0)
				{
//					Check that the endTransaction method has not been called and is active
					if (context != null && context.getEndTransactionInProgress())
						return 5;
				}
			}
			catch (NullPointerException e)
			{
//				Check that the endTransaction method has not been called and is active
				if (context != null && context.getEndTransactionInProgress())
					return 1;

				System.out.println("doReversal().ResponsePipeReader.null #1: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("doReversal().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
			catch (IOException e)
			{
				System.out.println("doReversal().ResponsePipeReader.read #1: " + e.toString());
				context.disconnectResponsePipe();
				System.out.println("doReversal().ResponsePipeReader.return: DECLINED (Internal failure)");
				return 5;
			}
			if (cpsBytes != 3)
			{
				System.out.println("doReversal().ResponsePipeReader: " + cpsBytes + " characters received for length not 3");
			}
			else
			{
//				Check that zero bytes were received
				int cLengthNew = (new Integer(new String(cLength))).intValue();
				if (cLengthNew == 0)
				{
					context.disconnectResponsePipe();
					return context.issuerAction;
				}
				System.out.println("doReversal().ResponsePipeReader: " + cLengthNew + " characters received for data not zero");
			}
		}
//		Error has occured so close response pipe
		context.disconnectResponsePipe();
		System.out.println("doReversal().ResponsePipeReader.return: DECLINED (Internal failure)");
		return 5;
	}


	/**
	 * Does nothing after the transaction; no request is sent to the POS business logic.
	 */
	public void postTransaction(Hashtable iccData,
                                Hashtable issuerData,
                                Hashtable terminalData,
                                int timeout)
    {
	}

	public byte[] getDummyAuthCode(Hashtable terminalData)
	{
		return DUMMYAUTHCODE;
	}
}
