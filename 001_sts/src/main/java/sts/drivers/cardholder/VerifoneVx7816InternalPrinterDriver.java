/*
 * Turns a print text model into print data commands for the terminal's internal printer and sends
 * each one through the wrapped driver's transport layer. printText first passes the model through
 * the justification converter with the per-font line lengths. It then wraps each line's text to
 * its font width and packs the bytes into buffers of at most 249 bytes, one buffer per command.
 * feedPaper and ejectPaper send a single paper-feed escape command. The default justification,
 * font and format values are only stored by the setters and reported back by getStatus.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sts.common.ImmutableByteArray;
import sts.common.STSLanguageUtilities;
import sts.common.STSRuntimeException;
import sts.common.stsapdu.STSAPDUGetPrinterStatusResponse;
import sts.common.stsapdu.printtext.Element;
import sts.common.stsapdu.printtext.Font;
import sts.common.stsapdu.printtext.Line;
import sts.common.stsapdu.printtext.LineEnd;
import sts.common.stsapdu.printtext.PrintTextModel;
import sts.common.stsapdu.printtext.PrintTextModelJustificationToSpacesConverter;
import sts.common.stsapdu.printtext.Text;
import sts.drivers.common.STSSerialPortConstants;

public class VerifoneVx7816InternalPrinterDriver {

	/**
	 * Timeout> Number of milliseconds a transaction is allowed to take. 
	 */
	private static final int TIMEOUT = 30000;  

	/**
	 * Max number of characters we could send to the printer in a single print command
	 */
	private static final int MAX_PRINT_TEXT_DATA_LENGTH = 249;  //255-6

	/**
	 * Header bytes of each print command, written in the order class, instruction, P1, P2 and then
	 * a one-byte data length.
	 */
	public static final byte CLA_PRINT = (byte) 0xD2;
	public static final byte INS_PRINT_DATA = (byte) 0xA1;     // Print Data
	public static final byte INS_PRINT_BITMAP = (byte) 0xA2;
	public static final byte INS_PRINT_BARCODE = (byte) 0xA3;

	public static final byte P1_DO_NOT_WAIT = (byte) 0x00;
	public static final byte P1_WAIT = (byte) 0x01;

	public static final byte P2 = (byte) 0x00;

	public static final byte PRINT_ESCAPE = (byte) 0x1B;
	
	public static final byte PRINT_FEED_PAPER = (byte) 0x42;

	/**
	 * printText writes one of these sequences before each printed line. The quadruple size, 48 and
	 * 42 column fonts reuse other sequences, so they print as double size or standard.
	 */
	public static final byte[] PRINT_FONT_STANDARD = {0x14};
	public static final byte[] PRINT_FONT_DOUBLE_WIDTH = {0x1b, 0x44};
	public static final byte[] PRINT_FONT_DOUBLE_HEIGHT = {0x1b, 0x43};
	public static final byte[] PRINT_FONT_DOUBLE_SIZE = {0x1b, 0x44, 0x1b, 0x43};
	public static final byte[] PRINT_FONT_QUADRUPLE_SIZE = PRINT_FONT_DOUBLE_SIZE;
	public static final byte[] PRINT_FONT_48_COLUMN = PRINT_FONT_STANDARD;
	public static final byte[] PRINT_FONT_42_COLUMN = PRINT_FONT_STANDARD;
	public static final byte[] PRINT_CARRIAGE_RETURN = {0x0D};
	//A line feed is sent as a paper feed escape sequence of one line
	public static final byte[] PRINT_LINE_FEED = {PRINT_ESCAPE, ( byte ) 0x42, 0x01};

	/**
	 * Passed with every command to the driver's addNAD call before the bytes go to the transport
	 * layer.
	 */
	public static final byte NAD = 0x01;
	public static final byte PCB = 0x00;

	/**
	 * ejectPaper passes this to feedPaper as half-lines, so 14 becomes a feed count of 7.
	 */
	private byte linesToFeedBeforeGuillotine;
	private int defaultLineLength;
	/**
	 * Fonts with no entry, including double height and null, fall back to defaultLineLength, so
	 * they wrap at 42 characters. The three mapped fonts wrap at 21.
	 */
	private Hashtable fontToLineLengthMap;
			
	private VerifoneVx7816Driver driver;
	
	//used with the getStatus method
	private int defaultJustification;  
	/**
	 * The codes follow the setters below: justification 0 to 2, font 0 to 6, format 0 to 1.
	 * printText never reads them.
	 */
	private int defaultFont;
	private int defaultFormat;
	
	public VerifoneVx7816InternalPrinterDriver(VerifoneVx7816Driver newDriver)
	{
		driver = newDriver;
		linesToFeedBeforeGuillotine = 14;
		defaultLineLength = 42;  //non-font specific line length, this number represents the line length of the 42 char font
		fontToLineLengthMap = new Hashtable();
		fontToLineLengthMap.put(Font.DOUBLE_WIDTH, new Integer(21));
		fontToLineLengthMap.put(Font.DOUBLE_SIZE, new Integer(21));
		fontToLineLengthMap.put(Font.QUADRUPLE_SIZE, new Integer(21));
		
		defaultJustification = 0; // left
		defaultFont = 0; // standard
		defaultFormat = 0; // normal
	}

	/**
	 * Builds the status reply from the three stored defaults without exchanging anything with the
	 * printer.
	 */
	public ImmutableByteArray getStatus()
	{
		STSAPDUGetPrinterStatusResponse resp = new STSAPDUGetPrinterStatusResponse();
		resp.setDefaultPrintJustification(defaultJustification);
		resp.setDefaultPrintFont(defaultFont);
		resp.setDefaultPrintFormat(defaultFormat);		
		
		return resp.getImmutableByteArray();
	}
	
	/**
	 * Each setter only records its code and returns the OK response at once.
	 */
	public ImmutableByteArray setDefaultJustificationLeft()
	{
		defaultJustification = 0;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	public ImmutableByteArray setDefaultJustificationRight()
	{
		defaultJustification = 1;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	public ImmutableByteArray setDefaultJustificationCentre()
	{
		defaultJustification = 2;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	public ImmutableByteArray setDefaultFontStandard()
	{
		defaultFont = 0;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	public ImmutableByteArray setDefaultFontDoubleWidth()
	{
		defaultFont = 1;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	public ImmutableByteArray setDefaultFontDoubleHeight()
	{
		defaultFont = 2;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	public ImmutableByteArray setDefaultFontDoubleSize()
	{
		defaultFont = 3;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	public ImmutableByteArray setDefaultFontQuadrupleSize()
	{
		defaultFont = 4;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	public ImmutableByteArray setDefaultFont48Column()
	{
		defaultFont = 5;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	public ImmutableByteArray setDefaultFont42Column()
	{
		defaultFont = 6;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	public ImmutableByteArray setDefaultFormatNormal()
	{
		defaultFormat = 0;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	public ImmutableByteArray setDefaultFormatBold()
	{
		defaultFormat = 1;
		return STSSerialPortConstants.RESP_OK_IBA;
	}
	
	/**
	 * Each line's text is cut into words and spaces and wrapped to the font width. Full wrapped
	 * lines collect in elementsData and the last partial line in lineData. The finished line is
	 * added to the current command buffer as one unit, and a new buffer is started when the
	 * 249-byte limit would be passed. Each buffer is then sent in order.
	 */
	public ImmutableByteArray printText(PrintTextModel printTextModel) {
		try {
			PrintTextModelJustificationToSpacesConverter justificationConverter = new PrintTextModelJustificationToSpacesConverter();
			printTextModel = justificationConverter.convertJustificationToSpaces( printTextModel, defaultLineLength, fontToLineLengthMap );
			
			ByteArrayOutputStream currentData = new ByteArrayOutputStream();
			
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Each entry becomes one command. data always refers to the last entry, the one being
			// filled.
			Vector commands = new Vector();
			commands.addElement( data );
			
			ByteArrayOutputStream currentCommand;
			ByteArrayOutputStream elementsData;
			ByteArrayOutputStream lineData;
			
			Vector elements;
			Vector lines = printTextModel.getLines(); 
			Line currentLine;
			Element currentElement;
			
			byte[] commandHeader;
			
			for ( int i = 0 ; i < lines.size() ; i++ ) {
				currentLine = ( Line ) lines.elementAt( i );
				String text; 
				Font font = currentLine.getFont();
				elementsData = new ByteArrayOutputStream();
				lineData = new ByteArrayOutputStream();
				
				elements = currentLine.getElements();
				for (int j=0; j<elements.size(); j++) {
					currentElement = (Element) elements.elementAt(j);
					
					if (currentElement instanceof Text) {
						text = ( ( Text ) currentElement ).getText();
						// Spaces come back as tokens too, so they count toward the line width and
						// can start a wrapped line.
						StringTokenizer tokens = new StringTokenizer(text, " ", true);// true so that the seperators are used
						while ( tokens.hasMoreTokens() ) 
						{
							String token = tokens.nextToken();
							int lineLength = getFontLineLength( font );
							// wrap onto new lines while the token does not fit, splitting tokens longer than a line
							while ( lineData.size() + token.length() > lineLength ) {
								// Only a token longer than the whole width is split. For example,
								// with width 21, an empty line and a 30-character token: 21
								// characters are written, the token becomes 9 characters, the line
								// ends, and the loop stops because 0 + 9 <= 21.
								if( token.length() > lineLength )
								{
									int textIndex = lineLength - lineData.size();
									lineData.write( STSLanguageUtilities.getSafeBytes( token.substring( 0, textIndex ) ) );
									token = token.substring( textIndex, token.length() );
								}
								lineData.write( PRINT_CARRIAGE_RETURN );
							
								// Every wrapped line gets its own font prefix before its text.
								ByteArrayOutputStream wrappedLine = new ByteArrayOutputStream();
								writeFontToOutputStream( font , wrappedLine );
								
								wrappedLine.write(lineData.toByteArray());
								// A line too long for one command is sent in parts, split between wrapped lines.
								if( ( elementsData.size() + wrappedLine.size() ) > MAX_PRINT_TEXT_DATA_LENGTH )
								{
									// Moves the wrapped lines gathered so far into the command
									// buffers before this one would push elementsData past the
									// limit.
									data = addToCommands( commands, data, elementsData );
									elementsData = new ByteArrayOutputStream();
								}
								elementsData.write(wrappedLine.toByteArray());
								lineData = new ByteArrayOutputStream();
							}
							
							lineData.write( STSLanguageUtilities.getSafeBytes( token ) );
						}
					}
				}
				// The last partial line also gets the font prefix and then its line end.
				writeFontToOutputStream( font , currentData );
				currentData.write(lineData.toByteArray());
				
				LineEnd lineEnd = currentLine.getLineEnd();
				// Only carriage return and line feed endings add bytes. Any other ending adds
				// nothing.
				if (lineEnd.equals(LineEnd.CARRIAGE_RETURN)) {
					currentData.write(PRINT_CARRIAGE_RETURN);
				} 
				else if (lineEnd.equals(LineEnd.LINE_FEED)) {
					currentData.write(PRINT_LINE_FEED);
				}
				
				// A line longer than 249 bytes is sent in parts, split between wrapped lines.
				if( ( elementsData.size() + currentData.size() ) > MAX_PRINT_TEXT_DATA_LENGTH )
				{
					data = addToCommands( commands, data, elementsData );
					elementsData = new ByteArrayOutputStream();
				}
				elementsData.write( currentData.toByteArray() );
				// The earlier wrapped parts and this tail are now handled as one block, so the
				// check below keeps them together in a single buffer.
				currentData = elementsData;
				
				// Other lines are never split between commands, so a new buffer is started when adding
				// this line would go past 249.
				if( (data.size() + currentData.size() ) > MAX_PRINT_TEXT_DATA_LENGTH )
				{
					data = new ByteArrayOutputStream();
					commands.addElement( data );
				}
				data.write( currentData.toByteArray() );
				currentData = new ByteArrayOutputStream();
				
			}
			
			ImmutableByteArray resp = null;
			
			for( int i = 0; i < commands.size(); i++ )
			{
				currentData = ( ByteArrayOutputStream ) commands.elementAt( i );
				currentCommand = new ByteArrayOutputStream();
				// The wrap widths and splitting above keep each buffer within 249 bytes, so its
				// size fits the one-byte length field. commands always holds at least one buffer,
				// so an empty model still sends a zero-length command and resp is set.
				commandHeader = new byte[] {CLA_PRINT, INS_PRINT_DATA, P1_WAIT, P2, (byte) currentData.size()}; 
			
				currentCommand.write( commandHeader );
				currentCommand.write(currentData.toByteArray());
							
				resp = ImmutableByteArray.getInstance( driver.transportLayer(driver.addNAD(NAD, PCB, currentCommand.toByteArray()), TIMEOUT) ); 
				// Sending stops at the first reply that does not end with the OK status. That
				// reply is returned, and any later buffers are not sent.
				if( !resp.endsWith( STSSerialPortConstants.RESP_OK_IBA ) )
				{
					break;
				}
			}
			
			return resp;
		}
		catch( IOException neverThrown )
		{
			//Will never happen, breaks the rules if it does
			throw new STSRuntimeException(neverThrown);
		}
	}

	/**
	 * Appends the bytes to the current command buffer, starting a new buffer when they would go past
	 * the maximum length, and returns the buffer written to.
	 */
	private ByteArrayOutputStream addToCommands( Vector commands, ByteArrayOutputStream data, ByteArrayOutputStream bytes ) throws IOException
	{
		// With data at 200 bytes and 60 new bytes, 260 > 249, so the bytes go into a new buffer.
		// Callers must keep the returned buffer as their current one.
		if( ( data.size() + bytes.size() ) > MAX_PRINT_TEXT_DATA_LENGTH )
		{
			data = new ByteArrayOutputStream();
			commands.addElement( data );
		}
		data.write( bytes.toByteArray() );
		return data;
	}

	private void writeFontToOutputStream( Font font, ByteArrayOutputStream outputStream )
	{
		try
		{
			// A font that matches none of these values writes no prefix at all.
			if ( font == null || font.equals( Font.STANDARD ) ) {
				outputStream.write( PRINT_FONT_STANDARD );
			} else if ( font.equals( Font.DOUBLE_WIDTH ) ) {
				outputStream.write( PRINT_FONT_DOUBLE_WIDTH );
			} else if ( font.equals( Font.DOUBLE_HEIGHT ) ) {
				outputStream.write( PRINT_FONT_DOUBLE_HEIGHT );
			} else if ( font.equals( Font.DOUBLE_SIZE ) ) {
				outputStream.write( PRINT_FONT_DOUBLE_SIZE );
			} else if ( font.equals( Font.QUADRUPLE_SIZE ) ) {
				outputStream.write( PRINT_FONT_QUADRUPLE_SIZE );
			} else if ( font.equals( Font.COLUMNS_48 ) ) {
				outputStream.write( PRINT_FONT_48_COLUMN );
			} else if ( font.equals( Font.COLUMNS_42 ) ) {
				outputStream.write( PRINT_FONT_42_COLUMN );
			}
		}
		catch (IOException neverThrown)
		{
			//Will never happen, breaks the rules if it does
			throw new STSRuntimeException(neverThrown);
		}
	}

	public ImmutableByteArray feedPaper(int numberOfHalfLines)
	{
		// The data length 3 covers the escape, feed code and count bytes. The count is half of the
		// argument, rounded down: 14 gives 7 and 5 gives 2. Counts above 255 wrap in the byte
		// cast.
		byte[] command = new byte[] {CLA_PRINT, INS_PRINT_DATA, P1_WAIT, P2, (byte) 0x03, PRINT_ESCAPE, PRINT_FEED_PAPER, (byte) (numberOfHalfLines / 2)};
		return ImmutableByteArray.getInstance( driver.transportLayer(driver.addNAD(NAD, PCB, command), TIMEOUT) );
	}

	public ImmutableByteArray ejectPaper()
	{
		return feedPaper(linesToFeedBeforeGuillotine);
	}

	/**
	 * Used in printText for each token, with the font of the line being wrapped.
	 */
	private int getFontLineLength( Font font )
	{
		int lineLength = defaultLineLength;
		if( font != null )
		{
			Integer fontLineLength = ( Integer ) fontToLineLengthMap.get( font );
			if( fontLineLength != null )
			{
				lineLength = fontLineLength.intValue();
			}
		}
		return lineLength;
	}

}
