/*
 * Encodes and decodes read-keypad commands whose INS is 9, with P1 carrying a display value and P2
 * left to subclasses. Parsing fills the display, prompt list, text list, echo value and optional
 * timeout, and creation writes them back in the same order, so parsePayload and createPayload must
 * stay mirror images. Each getter calls accessorCalled before reading, and the index-based getters
 * count lines from one.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public abstract class STSAPDUReadKeypadAbstractCommand extends AbstractSTSAPDUCommand
{
	// INSTANCE METHODS
	// ----------------------
	public STSAPDUReadKeypadAbstractCommand()
	{
		super();
	}

	public STSAPDUReadKeypadAbstractCommand(ImmutableByteArray command)
	{
		super(command);
	}
	
	public STSAPDUReadKeypadAbstractCommand(byte[] command)
	{
		super(command);
	}
	
	/**
	 * Resets to defaults: display 0, no prompts or texts, echo 1, and timeout -1, which makes
	 * createPayload omit the two timeout bytes.
	 */
	protected void clearParsedContent() 
	{
		_display = 0;
		_prompts = new ImmutableByteArray[0];
		_texts = new ImmutableByteArray[0];
		_echo = 1;
		_timeout = -1;		
	}

	public int getEcho() 
	{
		accessorCalled();
		return _echo;
	}

	public int getDisplay() 
	{
		accessorCalled();
		return _display;
	}

	public int getNumberOfPrompts() 
	{
		accessorCalled();
		return _prompts.length;
	}

	public ImmutableByteArray getPrompt(int line) throws ArrayIndexOutOfBoundsException 
	{
	    accessorCalled();
	    
		if (line < 1 || line > _prompts.length)
		{
			throw new ArrayIndexOutOfBoundsException(line);
		}
		else
		{
		    return _prompts[line - 1];
		}
	}

	public int getNumberOfTexts() 
	{
		accessorCalled();
		return _texts.length;
	}

	public ImmutableByteArray getText(int line) throws ArrayIndexOutOfBoundsException 
	{
		accessorCalled();
		
		if (line < 1 || line > _texts.length)
		{
			throw new ArrayIndexOutOfBoundsException(line);
		}
		else
		{
			return _texts[line - 1];
		}
	}

	public int getTimeout() 
	{
		accessorCalled();
		return _timeout;
	}


	protected void parseIns(int ins) throws InvalidMessageException 
	{
		if (ins != INS)
		{
			throw new InvalidMessageException("STS APDU Read Keypad always has INS = 0x09");
		}
	}

	protected void parseP1(int p1)
	{
		_display = p1;
	}

	protected abstract void parseP2(int p2) throws InvalidMessageException;

	/**
	 * Layout is a prompt count, then a length byte and its bytes for each prompt, the same for
	 * texts, one echo byte, and optionally a two-byte timeout. Example: 01 02 41 42 00 01 gives
	 * one two-byte prompt, no texts, echo 1 and timeout -1. Index overruns caught as
	 * ArrayIndexOutOfBoundsException are rethrown as InvalidMessageException.
	 */
	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException 
	{
		int i = 0;
		try 
		{
			int promptCount = payload.get(i++);
			_prompts = new ImmutableByteArray[promptCount];
			for (int prompt = 0; prompt < promptCount; ++prompt) 
			{
				int promptLength = payload.get(i++);
				_prompts[prompt] = payload.region(i, promptLength);
				i += promptLength;
			}
			int textCount = payload.get(i++);
			_texts = new ImmutableByteArray[textCount];
			for (int text = 0; text < textCount; ++text) 
			{
				int textLength = payload.get(i++);
				_texts[text] = payload.region(i, textLength);
				i += textLength;
			}
			_echo = payload.get(i++);
			
			// A single byte left after echo is rejected rather than read as a partial timeout.
			if (i < payload.length())
			{			
				if(i + 2 > payload.length())
				{
					throw new InvalidMessageException("Expected exactly 2 bytes for timeout argument");
					
				}
				
				_timeout = payload.region(i, 2).intValue();
				
				i += 2;
			}
			else
			{
				_timeout = -1;
			}
			
			if(i != payload.length())
			{
				throw new InvalidMessageException("Unexpected trailing bytes on Read Keypad APDU");
			}
		} 
		catch (ArrayIndexOutOfBoundsException ex) 
		{
			throw new InvalidMessageException("Invalid content in Read Keypad APDU", ex);
		}
	}

	protected int createIns() 
	{
		return INS;
	}

	protected int createP1() 
	{
		return _display;
	}

	protected void createPayload(ByteArrayOutputStream out) 
	{
		out.write(_prompts.length);
		for (int i = 0; i < _prompts.length; ++i) 
		{
			out.write(_prompts[i].length());
			_prompts[i].writeInto(out);
		}
		
		out.write(_texts.length);
		for (int i = 0; i < _texts.length; ++i) 
		{
			out.write(_texts[i].length());
			_texts[i].writeInto(out);
		}
		
		out.write(_echo);

		// A negative timeout leaves the field out, matching the parser's -1 for a payload that
		// ends after the echo byte.
		if (_timeout >= 0)
		{
			ImmutableByteArray.getInstanceFromInt(_timeout, 2).writeInto(out);
		}
	}

	protected boolean hasTwoByteLength()
	{
		return false;
	}

	private int _display;
	private ImmutableByteArray[] _prompts = new ImmutableByteArray[0];
	private ImmutableByteArray[] _texts = new ImmutableByteArray[0];
	private int _echo;
	private int _timeout = -1;
	
	public static final int INS = 9;
}
