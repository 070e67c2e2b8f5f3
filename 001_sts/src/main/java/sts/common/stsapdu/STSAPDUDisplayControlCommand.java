/*
 * Declares a command that does no parsing of its own and takes its behaviour from
 * UnimplementedSTSAPDUCommand. It adds named int values for choosing a display (P1) and a display
 * action (P2).
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Command used by the Application layer to send controls to a card reader display.
 * <p>
 * {@inheritDoc}
 * <p>
 * @see STSAPDUHandler
 */
public class STSAPDUDisplayControlCommand extends UnimplementedSTSAPDUCommand
{
	//controls P1
	public static final int CARDHOLDER_DEFAULT_DISPLAY = 00;
	public static final int RETAILER_DISPLAY = 01;
	public static final int RESERVED_FOR_DISPLAY_02 = 02;
	public static final int RESERVED_FOR_DISPLAY_03 = 03;
	
	//controls P2
	public static final int DISPLAY_OFF = 00;
	public static final int DISPLAY_ON = 01;
	public static final int DISPLAY_BACK_LIGHTING_OFF = 02;
	public static final int DISPLAY_BACK_LIGHTING_ON = 03;
	public static final int DISPLAY_CLEAR_HOME = 04;
	public static final int CURSOR_HOME = 05;
	public static final int SHOW_CURSOR = 06;
	public static final int BLINK_CURSOR = 07;
	/**
	 * From here on the values are written in decimal. The earlier ones have a leading zero, which
	 * makes them octal literals, and 08 or 09 would not compile; 00 to 07 equal 0 to 7 in either
	 * base.
	 */
	public static final int BLINK_CHARACTER_AT_CURSOR = 8;
	public static final int HIDE_CURSOR = 9;
	public static final int CURSOR_LEFT = 10;
	public static final int CURSOR_RIGHT = 11;
	public static final int CURSOR_TO_START_OF_PREVIOUS_LINE = 12;
	public static final int CURSOR_TO_START_OF_NEXT_LINE = 13;
	
	/**
	 * {@inheritDoc}
	 */
	public STSAPDUDisplayControlCommand()
	{
		// Empty
	}
	
	/**
	 * {@inheritDoc}
	 */
	public STSAPDUDisplayControlCommand( final ImmutableByteArray message )
	{
		// Both message constructors pass the bytes straight to the superclass.
		super( message );
	}
	
	/**
	 * {@inheritDoc}
	 */
	public STSAPDUDisplayControlCommand( final byte[] message )
	{
		super( message );
	}
		
}

//--------------------------------------------------------------------------------------------------
