package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

/**
 * Command used by the Application layer to display text on a card reader display.
 * <p>
 * {@inheritDoc}
 * <p>
 * @see STSAPDUHandler
 */
public class STSAPDUDisplayTextCommand extends AbstractSTSAPDUCommand
{
	/**
	 * These are the fixed instruction and P2 values. Parsing rejects any message that carries a
	 * different INS or P2.
	 */
	public static final int INS = 0x05;
	public static final int P2 = 0x00;
	
	/**
	 * Defaults: display 0 at row 1, column 1, with no text. clearParsedContent restores these same
	 * values, so keep the two in step.
	 */
	private int display = 0;
	private int row = 1;
	private int column = 1;
	
	
	private ImmutableByteArray textBytes = ImmutableByteArray.EMPTY_ARRAY;
	
	/**
	 * {@inheritDoc}
	 */
	public STSAPDUDisplayTextCommand()
	{
		// Empty
	}
	
	/**
	 * {@inheritDoc}
	 */
	public STSAPDUDisplayTextCommand( final ImmutableByteArray commandByteArray )
	{
		super( commandByteArray );
	}
	
	/**
	 * {@inheritDoc}
	 */
	public STSAPDUDisplayTextCommand( final byte[] commandByteArray )
	{
		super( commandByteArray );
	}
	


	/**
	 * Get the Display.
	 * 
	 * @return The display.
	 */
	public int getDisplay()
	{
		// accessorCalled() runs first, in the base class, before any field is read. Each getter
		// here follows that pattern.
		accessorCalled();
		return display;
	}

	/**
	 * Get the Column.
	 * 
	 * @return The Column.
	 */
	public int getColumn()
	{
		accessorCalled();
		return column;
	}

	/**
	 * Get the Row.
	 * 
	 * @return The Row.
	 */
	public int getRow()
	{
		accessorCalled();
		return row;
	}

	/**
	 * Get the Text Bytes.
	 * 
	 * @return The Text Bytes.
	 */
	public ImmutableByteArray getTextBytes()
	{
		accessorCalled();
		return textBytes;
	}

	
	/**
	 * {@inheritDoc}
	 */
	protected void clearParsedContent()
	{
		// These are reset to the field initialisers so nothing from an earlier parse leaks into
		// the next one.
		display = 0;
		row = 1;
		column = 1;
		textBytes = ImmutableByteArray.EMPTY_ARRAY;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getName()
	{
		return "Display Text";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int createIns()
	{
		return INS;
	}
	
	/**
	 * Return the display of the command.
	 * 
	 * @return The P1 value.
	 */
	protected int createP1()
	{
		// P1 carries the display number, and parseP1 stores it back the same way.
		return display;
	}
	
	/**
	 * Return the fixed P2 of the command.
	 * 
	 * @return The P2 value.
	 */
	protected int createP2()
	{
		return P2;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createPayload( ByteArrayOutputStream buffer )
	{
		// The column is written before the row, and parsePayload reads them in the same order. For
		// example, column 3, row 2 and text "AB" encode as 03 02 'A' 'B'.
		// ByteArrayOutputStream.write keeps only the low 8 bits, so values outside 0 to 255 wrap.
		buffer.write( column );
		buffer.write( row );
		textBytes.writeInto( buffer );
	}


	
//--------------------------------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void parseIns( int ins ) throws InvalidMessageException
	{
		parseFixedIns( INS, ins );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void parseP1( int p1 ) throws InvalidMessageException
	{
		// Any P1 value is accepted as the display number, with no range check.
		display = p1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void parseP2( int p2 ) throws InvalidMessageException
	{
		parseFixedP2( P2, p2 );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void parsePayload( ImmutableByteArray payload ) throws InvalidMessageException
	{
		// An empty payload, or one holding only the column byte, is rejected. A payload of exactly
		// 2 bytes is valid and gives empty text.
		if ( payload.length() < 2 )
			throw new InvalidMessageException( getName() + " payload must contain at least column and row" );
		
		column = payload.get( 0 );
		row = payload.get( 1 );
		// Everything after the two position bytes is treated as text, with no length limit.
		textBytes = payload.region( 2 );
	}

	
}
