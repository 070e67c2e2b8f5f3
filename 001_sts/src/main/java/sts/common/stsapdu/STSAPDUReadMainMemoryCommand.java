package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

/**
 * Memory card Read Main Memory command, P2 1; payload is a start byte and a 2-byte length.
 */
public class STSAPDUReadMainMemoryCommand extends AbstractSTSAPDUMemoryCardCommand 
{
	// INSTANCE METHODS
	// ----------------------
	// Constructors
	// -----------
	protected STSAPDUReadMainMemoryCommand()
	{
		super();
	}
	
	public STSAPDUReadMainMemoryCommand(ImmutableByteArray commandByteArray) 
	{
		super(commandByteArray);
	}
	
	public STSAPDUReadMainMemoryCommand(byte[] commandByteArray) 
	{
		super(commandByteArray);
	}

	// Accessors
	// ---------
	
	/**
	 * @return  The start byte of the memory to read.
	 * 			PRECONDITION: A valid start index has been set.
	 */
	public int getStart()
	{
		accessorCalled();
		return _start;
	}

	/**
	 * @param start  The start byte of the memory to read.
	 *        POSTCONDITION: A valid start index has been set.
	 */
	public void setStart(int start)
	{
		mutatorCalled();
		_start = start;
	}
	
	/**
	 * @return  The length of the read memory
	 * 			PRECONDITION: A valid length has been set.
	 */
	public int getLength()
	{
		accessorCalled();
		return _length;
	}

	/**
	 * @param length  The length of the read memory.
	 * 			POSTCONDITION: A valid length has been set.
	 */
	public void setLength(int length)
	{
		mutatorCalled();
		_length = length;
	}

	protected String getName() 
	{
		return "Memory Card - Read Main Memory";
	}

	protected int getP2() 
	{
		return P2;
	}

	protected void createPayload(ByteArrayOutputStream out) 
	{
		// Start is written as one byte, so only 0..255 round-trips; length takes two bytes.
		out.write(_start);
		ImmutableByteArray.getInstanceFromInt(_length, 2).writeInto(out);
	}

	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException 
	{
		// Exactly 3 bytes: one start, two length.
		if (payload.length() != 3)
		{
			throw new InvalidMessageException(getName() + " commands must have 3 byte length");
		}

		_start  = payload.get(0);
		_length = payload.region(1, 2).intValue();
	}

	public static final int P2 = 1;
	private int _start;
	private int _length;
	
}
