/*
 * Builds and parses the read-keystroke command: INS 9, P2 0, P1 selecting the keypad, and a
 * payload that is either empty or a two-byte timeout. Setters call mutatorCalled and getters call
 * accessorCalled before touching the fields, which parsing fills and clearParsedContent resets to
 * timeout -1 and keypad 0.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUReadKeystrokeCommand extends AbstractSTSAPDUCommand 
{
	// INSTANCE METHODS
	// ----------------------
	public STSAPDUReadKeystrokeCommand()
	{
		super();
	}
	
	public STSAPDUReadKeystrokeCommand(ImmutableByteArray commandByteArray)
	{
		super(commandByteArray);
	}
	
	public STSAPDUReadKeystrokeCommand(byte[] commandByteArray) 
	{
		super(commandByteArray);
	}
	
	/**
	 * @return  The timeout, or NOT_SET if no timeout was set.
	 */
	public int getTimeout()
	{
		accessorCalled();
		return _timeout;
	}
	
	/**
	 * @param timeout  The timeout.
	 */
	public void setTimeout(int timeout)
	{
		mutatorCalled();
		_timeout = timeout;
	}
	
	public int getKeypad()
	{
		accessorCalled();
		return _keypad;
	}
	
	public void setKeypad(int keypad)
	{
		mutatorCalled();
		_keypad = keypad;
	}

	protected void clearParsedContent()
	{
		_timeout = -1;
		_keypad = 0;
	}
	
	protected String getName()
	{
		return "Read Keystroke";
	}

	protected int createIns() 
	{
		return INS;
	}

	protected int createP1() 
	{
		return _keypad;
	}

	protected int createP2() 
	{
		return P2;
	}	
	
	protected void createPayload(ByteArrayOutputStream out)
	{
		// Only a positive timeout is written, so both 0 and NOT_SET produce an empty payload,
		// which parses back as NOT_SET.
		if(_timeout > 0)
		{
			ImmutableByteArray.getInstanceFromInt(_timeout, 2).writeInto(out);
		}
	}

	protected void parseIns(int ins) throws InvalidMessageException 
	{
		parseFixedIns(INS, ins);
	}
	
	protected void parseP1(int p1) throws InvalidMessageException
	{
		_keypad = p1;
	}
	
	protected void parseP2(int p2) throws InvalidMessageException
	{
		parseFixedP2(P2, p2);
	}
	
	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException
	{
		// Payload length alone picks the case: two bytes become the timeout, none means NOT_SET,
		// and lengths such as one or three throw.
		switch(payload.length())
		{
			case 2:
				_timeout = payload.intValue();
				break;
				
			case 0:
				_timeout = NOT_SET;
				break;
				
			default:
				throw new InvalidMessageException("Read keystroke command payload must be zero or two bytes long");
		}	
	}
	
	/**
	 * Shares INS 9 with the read-keypad commands; its P2 of 0 differs from their values of 1 and
	 * 2.
	 */
	public static final int INS = 9;	
	public static final int P2 = 0;	
	
	/**
	 * The keypad values sent in P1, as the reader layer reads them.
	 */
	public static final int CARDHOLDER_KEYPAD = 0;	
	public static final int RETAILER_KEYPAD = 1;
	
	public static final int NOT_SET = -1;
	
	private int _timeout = NOT_SET;
	private int _keypad = CARDHOLDER_KEYPAD;
}
