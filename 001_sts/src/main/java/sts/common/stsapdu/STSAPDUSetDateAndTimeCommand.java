/*
 * Builds and parses the Set Date and Time command, with fixed instruction 0x00, P1 0x03 and P2
 * 0x01. The payload is the held calendar's time written as fourteen characters in yyyyMMddHHmmss
 * form, and parsing reads such a payload back into a new calendar. The calendar is the state both
 * paths share, and clearParsedContent replaces it with a fresh calendar set to the current time.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import sts.common.ImmutableByteArray;
import sts.common.STSLanguageUtilities;
import sts.common.STSRuntimeException;

public class STSAPDUSetDateAndTimeCommand extends AbstractSTSAPDUCommand {
	//================================================== STATIC
	//---------- Constants
	public static final int INS = 0x00;
	public static final int P1 = 0x03;
	public static final int P2 = 0x01;

	private GregorianCalendar calendar = new GregorianCalendar();
	
	//================================================== CONSTRUCTORS
	public STSAPDUSetDateAndTimeCommand() { }
	public STSAPDUSetDateAndTimeCommand(ImmutableByteArray commandByteArray) { super(commandByteArray); }
	public STSAPDUSetDateAndTimeCommand(byte[] commandByteArray) { super(commandByteArray); }

	//================================================== ACCESSORS / MUTATORS
	public GregorianCalendar getDateAndTime() {
		accessorCalled();
		// Returns the held calendar itself rather than a copy. A caller sets the date to send by
		// changing this object, because the class has no setter for it.
		return calendar;
	}

	//================================================== BINARY_MESSAGE
	protected void clearParsedContent() {
		calendar = new GregorianCalendar();
	}
	
	//---------- Generation
	protected String getName() { return "Set Date and Time"; }
	protected int createIns() { return INS; };
	protected int createP1() { return P1; }
	protected int createP2() { return P2; }
	protected void createPayload(ByteArrayOutputStream buffer) {
		// The fields are zero-padded, so year, month, day, hour, minute and second take
		// 4+2+2+2+2+2 = 14 characters, formatted in the default time zone.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		
		try {
			buffer.write(STSLanguageUtilities.getSafeBytes(format.format(calendar.getTime())));
		}
		catch (IOException ex) { throw new STSRuntimeException("Unexpected IOException while writing to ByteArrayOutputStream", ex); }
	}

	//---------- Parsing
	protected void parseIns(int ins) throws InvalidMessageException { parseFixedIns(INS, ins); }
	protected void parseP1(int p1) throws InvalidMessageException { parseFixedP1(P1, p1); }
	protected void parseP2(int p2) throws InvalidMessageException { parseFixedP2(P2, p2); }
	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
		// The length is checked before parsing because a well-formed payload is exactly the 14
		// characters that createPayload writes, one byte each.
		if (payload.length() != 14) {throw new InvalidMessageException(getName() + " payload must be exactly 14 bytes long"); }
		
		// SimpleDateFormat is lenient by default, so an out-of-range field such as month 13 rolls
		// over into the next year instead of raising ParseException.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		
		try {
			// The payload is parsed into a new calendar, which is swapped in only on success, so a
			// ParseException leaves the calendar this method found untouched.
			GregorianCalendar newCalendar = new GregorianCalendar();
			newCalendar.setTime(format.parse(STSLanguageUtilities.getByteString(payload.getArray())));
			calendar = newCalendar;
		}
		catch (ParseException ex) { throw new InvalidMessageException("Not a valid date"); }
	}
}
