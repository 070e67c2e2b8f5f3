package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import sts.common.ImmutableByteArray;
import sts.common.STSRuntimeException;
import sts.drivers.common.STSSerialPortConstants;

public class STSAPDUReadCapabilitiesResponse extends AbstractSTSAPDUSemiStandardResponse {
	//-------------------------------------------------------------------------
	// BEGIN: Constants
	//-------------------------------------------------------------------------
	public static final int CAPABILITIES_RFU = 0xe000;
	public static final int CAPABILITIES_PORTABLE = 0x1000;
	public static final int CAPABILITIES_COMMUNICATIONS_MASK = 0xe00;
	public static final int CAPABILITIES_COMMUNICATIONS_SERIAL = 0x0000;
	public static final int CAPABILITIES_COMMUNICATIONS_USB = 0x0200;
	public static final int CAPABILITIES_COMMUNICATIONS_ETHERNET = 0x0400;
	public static final int CAPABILITIES_COMMUNICATIONS_BLUETOOTH = 0x0600;
	public static final int CAPABILITIES_SERIAL_NUMBER = 0x0100;
	public static final int CAPABILITIES_LEDS = 0x0080;
	public static final int CAPABILITIES_BEEPER = 0x0040;
	public static final int CAPABILITIES_KEYPAD = 0x0020;
	public static final int CAPABILITIES_PRINTER = 0x0010;
	public static final int CAPABILITIES_DISPLAY = 0x0008;
	public static final int CAPABILITIES_DATE_AND_TIME = 0x0004;
	public static final int CAPABILITIES_MAGNETIC_STRIPE = 0x0002;
	public static final int CAPABILITIES_SMART_CARD = 0x0001;

	public static final int PROFILES_DEFAULT = 0x0000;
	public static final int PROFILES_EMV = 0x0001;
	public static final int PROFILES_MONDEX = 0x0002;
	public static final int PROFILES_SLE4442 = 0x0004;

	public static final int MSR_CARD_CAPTURE = 0x40;
	public static final int MSR_RESERVED_1 = 0x20;
	public static final int MSR_SEPARATE = 0x10;
	public static final int MSR_ON_REMOVAL = 0x08;
	public static final int MSR_ON_INSERTION = 0x04;
	public static final int MSR_MOTORISED = 0x02;
	public static final int MSR_CAPABLE = 0x01;

	public static final int TIME_DISPLAYABLE = 0x04;
	public static final int TIME_WRITABLE = 0x02;
	public static final int TIME_READABLE = 0x01;

	private static final ImmutableByteArray EMPTY_DISPLAY = ImmutableByteArray.getInstanceFromHex("0000");
	private static final ImmutableByteArray NOTHING = ImmutableByteArray.getInstanceFromHex("");
	//-------------------------------------------------------------------------
	// END: Constants
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// BEGIN: Constructors
	//-------------------------------------------------------------------------
	public STSAPDUReadCapabilitiesResponse() {
	}

	public STSAPDUReadCapabilitiesResponse(byte[] responseByteArray) {
		super(responseByteArray);
	}

	public STSAPDUReadCapabilitiesResponse(ImmutableByteArray responseByteArray) {
		super(responseByteArray);
	}
	//-------------------------------------------------------------------------
	// END: Constructors
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// BEGIN: Instance methods
	//-------------------------------------------------------------------------
	@Override
	protected void clearNonStandardParsedContent() {
		capabilities = 0;
		profiles = 0;
		magneticStripe = 0;
		time = 0;
		// Displays are emptied in place, but a successful parse later replaces the Vector.
		displayParameterList.removeAllElements();
		printerParameterList.reset();
		keyCodeList.reset();
		ledList = ImmutableByteArray.getInstance(new byte[] {});
		electronicSerialNumber = null;
	}

	/**
	 * Each display entry is two bytes (columns, rows), so an odd length cannot be split and is
	 * rejected.
	 */
	private boolean parseDisplays(ImmutableByteArray displays) {
		if (displays.length() % 2 != 0) {
			return false;
		}

		displayParameterList = new Vector(displays.length() / 2);

		for (int i = 0; i < displays.length(); i += 2) {
			displayParameterList.addElement(displays.region(i, 2));
		}

		return true;
	}

	private boolean parseKeypad(ImmutableByteArray keypad) {
		keyCodeList = new ByteArrayOutputStream(keypad.length());

		try {
			keyCodeList.write(keypad.getArray());
		}
		catch (IOException ignore) {
			//Can't happen
		}

		return true;
	}

	private boolean parseLeds(ImmutableByteArray leds) {
		ledList = leds;
		return true;
	}

	private boolean parsePrinters(ImmutableByteArray printers) {
		printerParameterList = new ByteArrayOutputStream(printers.length());

		try {
			printerParameterList.write(printers.getArray());
		}
		catch (IOException ignore) {
			//Can't happen
		}

		return true;
	}

	@Override
	protected boolean parseNonStandardArray(ImmutableByteArray array) throws InvalidMessageException {
		if (array.length() < 2) {
			throw new InvalidMessageException("All response messages are at least 2 bytes long");
		}

		// A response that does not end in the OK status is left for the standard response parsing
		// by returning false.
		if (!array.right(2).equals(ImmutableByteArray.getInstance(STSSerialPortConstants.RESP_OK))) {
			return false;
		}
		else {
			// Twelve bytes is the smallest valid message: an 8-byte header, four empty
			// zero-terminated fields and the 2-byte status.
			if (array.length() < 12) {
				throw new InvalidMessageException("Read Capabilities Response must be at least 12 bytes long");
			}

			capabilities = array.region(0, 2).intValue();
			// Profiles are four bytes at offsets 2 to 5, although the profile constants fit in the
			// low byte.
			profiles = array.region(2, 4).intValue();
			magneticStripe = array.region(6, 1).intValue();
			time = array.region(7, 1).intValue();

			// Variable-length fields start after the fixed 8-byte header (2 capabilities, 4
			// profiles, 1 stripe, 1 time), each ending at a zero byte.
			int offset = 8;
			ImmutableByteArray displays = nextRegion(array, offset);
			if (displays == null) {
				throw new InvalidMessageException("No \"display\" field found");
			}
			if (!parseDisplays(displays)) {
				throw new InvalidMessageException("\"Display\" field not valid");
			}
			// The extra 1 skips the zero terminator. For example, displays "1004" followed by 00
			// at offset 8 puts the printers field at offset 11.
			offset += displays.length() + 1;

			ImmutableByteArray printers = nextRegion(array, offset);
			if (printers == null) {
				throw new InvalidMessageException("No \"printers\" field found");
			}
			if (!parsePrinters(printers)) {
				throw new InvalidMessageException("\"Printers\" field not valid");
			}
			offset += printers.length() + 1;

			ImmutableByteArray keypad = nextRegion(array, offset);
			if (keypad == null) {
				throw new InvalidMessageException("No \"keypad\" field found");
			}
			if (!parseKeypad(keypad)) {
				throw new InvalidMessageException("\"Keypad\" field not valid");
			}
			offset += keypad.length() + 1;

			ImmutableByteArray leds = nextRegion(array, offset);
			if (leds == null) {
				throw new InvalidMessageException("No \"LED\" field found");
			}
			if (!parseLeds(leds)) {
				throw new InvalidMessageException("\"LED\" field not valid");
			}
			offset += leds.length() + 1;

			// The serial number field is optional, so it is read only when bytes remain past the
			// LED terminator; otherwise it stays null.
			if (offset <= array.length()) {
				electronicSerialNumber = nextRegion(array, offset);
			}
			else {
				electronicSerialNumber = null;
			}

			return true;
		}
	}

	/**
	 * Returns the bytes from start up to, but not including, the next zero byte or the end of the
	 * array, and null when start is already past the last byte. A zero at start yields an empty
	 * region, not null.
	 */
	private ImmutableByteArray nextRegion(ImmutableByteArray array, int start) {
		if (start >= array.length()) {
			return null;
		}
		else {
			int index;
			for (index = start;
					index < array.length() && array.get(index) != 0;
					index++) {
			}

			return array.region(start, index - start);
		}
	}

	/**
	 * Writes the low bytes of value, most significant first. For example, value 0x1234 with bytes
	 * 2 writes 12 then 34.
	 */
	private void writeInto(ByteArrayOutputStream out, int value, int bytes) {
		for (int offset = 8 * (bytes - 1); offset >= 0; offset -= 8) {
			out.write((value >> offset) & 0xff);
		}
	}

	private void writeInto(ByteArrayOutputStream out, Vector values) throws IOException {
		for (int i = 0; i < values.size(); i++) {
			out.write(((ImmutableByteArray) values.elementAt(i)).getArray());
		}
	}

	@Override
	protected ImmutableByteArray createNonStandardImmutableByteArray() {
		ByteArrayOutputStream responseParameters = new ByteArrayOutputStream(0);

		try {
			writeInto(responseParameters, capabilities, 2);
			writeInto(responseParameters, profiles, 4);
			writeInto(responseParameters, magneticStripe, 1);
			writeInto(responseParameters, time, 1);

			if (getDisplayIsPresent()) {
				writeInto(responseParameters, displayParameterList);
			}
			// The terminator is written even when the display is absent, so parsing still finds an
			// empty field.
			responseParameters.write(0);

			if (getPrinterIsPresent()) {
				printerParameterList.writeTo(responseParameters);
			}
			responseParameters.write(0);

			if (getKeypadIsPresent()) {
				keyCodeList.writeTo(responseParameters);
			}
			responseParameters.write(0);

			if (getLEDsArePresent()) {
				responseParameters.write(ledList.getArray());
			}
			responseParameters.write(0);

			// The serial number field and its terminator appear only when the flag is set; if the
			// flag is set with no number, an empty field is written.
			if (getElectronicSerialNumberIsPresent()) {
				if (electronicSerialNumber != null) {
					responseParameters.write(electronicSerialNumber.getArray());
				}
				responseParameters.write(0);
			}

			responseParameters.write(STSSerialPortConstants.RESP_OK);
		}
		catch (IOException ex) {
			throw new STSRuntimeException("Unexpected IOException from ByteArrayOutputStream", ex);
		}

		return ImmutableByteArray.getInstance(responseParameters);
	}

	private int setBit(int value, int flag, boolean set) {
		mutatorCalled();

		if (set) {
			return value | flag;
		}
		else {
			return value & (~flag);
		}
	}

	private boolean isBitSet(int value, int flag) {
		// Every bit of flag must be set. For a multi-bit mask such as the communications mask this
		// checks all of its bits.
		return (value & flag) == flag;
	}

	private void setCapabilities(int flag, boolean set) {
		mutatorCalled();
		capabilities = setBit(capabilities, flag, set);
	}

	private boolean getCapabilities(int flag) {
		accessorCalled();
		return isBitSet(capabilities, flag);
	}

	private void setCommunicationsMethod(int flag) {
		mutatorCalled();
		// The communications method is a 3-bit field inside capabilities, so the old method is
		// cleared before the new one is set, leaving only one.
		capabilities = (capabilities & ~CAPABILITIES_COMMUNICATIONS_MASK) | flag;
	}

	private boolean getCommunicationsMethodSet(int flag) {
		accessorCalled();
		// The serial method is zero, so it reads as set whenever no other method bits are present,
		// including on a freshly cleared response.
		return (capabilities & CAPABILITIES_COMMUNICATIONS_MASK) == flag;
	}

	private void setMsr(int flag, boolean set) {
		mutatorCalled();
		magneticStripe = setBit(magneticStripe, flag, set);
	}

	private boolean getMsr(int flag) {
		accessorCalled();
		return isBitSet(magneticStripe, flag);
	}

	private void setTime(int flag, boolean set) {
		mutatorCalled();
		time = setBit(time, flag, set);
	}

	private boolean getTime(int flag) {
		accessorCalled();
		return isBitSet(time, flag);
	}

	/**
	 * Sets wether this device is portable. A message sent to a device with this set to false may
	 * appear on every screen attached. A message sent with this set to true may appear only on the
	 * device that is receiving the commands.
	 *
	 * @param isPortable is portable {@code true} if the retailer has a portable device with their
	 * keypad and display all integrated in to one, {@code false} otherwise
	 * @see #getDeviceIsPortable()
	 */
	public void setDeviceIsPortable(boolean isPortable) {
		setCapabilities(CAPABILITIES_PORTABLE, isPortable);
	}

	/**
	 * Returns wether this device is portable. {@code true} if the retailer has a portable device
	 * with their keypad and display all integrated in to one, {@code false} otherwise
	 *
	 * @return true if this device is portable, false otherwise
	 * @see #setDeviceIsPortable(boolean)
	 */
	public boolean getDeviceIsPortable() {
		return getCapabilities(CAPABILITIES_PORTABLE);
	}

	/**
	 * Sets the sole communication method to "RS232".
	 *
	 * @see #getsetCommunicationMethodToRS232()
	 *
	 */
	public void setCommunicationMethodToRS232() {
		setCommunicationsMethod(CAPABILITIES_COMMUNICATIONS_SERIAL);
	}

	/**
	 * Returns {@code true} if RS232 is the sole communication method.  Will return {@code false} if any
	 * other communication method is set.
	 *
	 * @return {@code true} if RS232 is the sole communication method, {@code false} otherwise.
	 * @see #setCommunicationMethodToRS232()
	 */
	public boolean getsetCommunicationMethodToRS232() {
		return getCommunicationsMethodSet(CAPABILITIES_COMMUNICATIONS_SERIAL);
	}

	/**
	 * Sets the sole Communication method to "USB".
	 *
	 * @see #getsetCommunicationMethodToUSB()
	 */
	public void setCommunicationMethodToUSB() {
		setCommunicationsMethod(CAPABILITIES_COMMUNICATIONS_USB);
	}

	/**
	 * Returns {@code true} if USB is the sole communication method. Will return {@code false} if any
	 * other communication method is set.
	 *
	 * @return {@code true} if USB is the sole communication method
	 */
	public boolean getsetCommunicationMethodToUSB() {
		return getCommunicationsMethodSet(CAPABILITIES_COMMUNICATIONS_USB);
	}

	/**
	 * Sets the sole Communication method to "Ethernet".
	 *
	 * @see #getCommunicationMethodToEthernet()
	 */
	public void setCommunicationMethodToEthernet() {
		setCommunicationsMethod(CAPABILITIES_COMMUNICATIONS_ETHERNET);
	}

	/**
	 * Returns {@code true} if Ethernet is the sole communication method. Will return {@code false}
	 * if any other communication method is set.
	 *
	 * @return {@code true} if Ethernet is the sole communication method
	 */
	public boolean getCommunicationMethodToEthernet() {
		return getCommunicationsMethodSet(CAPABILITIES_COMMUNICATIONS_ETHERNET);
	}

	/**
	 * Sets the sole Communication method to "Bluetooth".
	 *
	 * @see #getCommunicationMethodToBluetooth()
	 */
	public void setCommunicationMethodToBluetooth() {
		setCommunicationsMethod(CAPABILITIES_COMMUNICATIONS_BLUETOOTH);
	}

	/**
	 * Returns {@code true} if Bluetooth is the sole communication method. Will return
	 * {@code false} if any other communication method is set.
	 *
	 * @return {@code true} if Bluetooth is the sole communication method
	 */
	public boolean getCommunicationMethodToBluetooth() {
		return getCommunicationsMethodSet(CAPABILITIES_COMMUNICATIONS_BLUETOOTH);
	}

	/**
	 * Sets wether the Electronic Serial Number of the device is present.
	 *
	 * @param isPresent {@code true} if there is an Electronic Serial Number {@code false}
	 * otherwise
	 * @see #getElectronicSerialNumberIsPresent()
	 */
	public void setElectronicSerialNumberIsPresent(boolean isPresent) {
		setCapabilities(CAPABILITIES_SERIAL_NUMBER, isPresent);
	}

	/**
	 * Returns wether a Electronic Serial Number is present.
	 *
	 * @return {@code true} if there is an Electronic Serial Number {@code false} otherwise.
	 * @see #setElectronicSerialNumberIsPresent(boolean)
	 */
	public boolean getElectronicSerialNumberIsPresent() {
		return getCapabilities(CAPABILITIES_SERIAL_NUMBER);
	}

	/**
	 * Sets wether the system has any LEDs. The corollary of this is that a system that does not
	 * have any LEDs does not have any way of turning 0 LEDs on.
	 *
	 * @param ledsArePresent {@code true} if the system has at least 1 LED {@code false}
	 * otherwise.
	 * @see #getLEDsArePresent()
	 */
	public void setLEDsArePresent(boolean ledsArePresent) {
		setCapabilities(CAPABILITIES_LEDS, ledsArePresent);
	}

	/**
	 * Returns wether there are any leds that the retailer can turn on. <code>true</code> if the
	 * system has at least 1 LED, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if the retailer can turn off and on LEDS{@code false} otherwise.
	 * @see #setLEDsArePresent(boolean)
	 */
	public boolean getLEDsArePresent() {
		return getCapabilities(CAPABILITIES_LEDS);
	}

	/**
	 * Sets wether there is a beeper present.
	 *
	 * @param isPresent true if there is a beeper, false otherwise
	 * @see #getBeeperIsPresent()
	 */
	public void setBeeperIsPresent(boolean isPresent) {
		setCapabilities(CAPABILITIES_BEEPER, isPresent);
	}

	/**
	 * Returns wether there is a beeper present.
	 *
	 * @return true if there is a beeper, false otherwise
	 * @see #setBeeperIsPresent(boolean)
	 */
	public boolean getBeeperIsPresent() {
		return getCapabilities(CAPABILITIES_BEEPER);
	}

	/**
	 * Sets whether the keypad is present
	 *
	 * @param isPresent {@code true} is there is a keypad present, {@code false} otherwise
	 * @see #getKeypadIsPresent()
	 */
	public void setKeypadIsPresent(boolean isPresent) {
		setCapabilities(CAPABILITIES_KEYPAD, isPresent);
	}

	/**
	 * Returns whether there is a key pad present.
	 *
	 * @return true if there is a keypad present, false otherwise
	 * @see #setKeypadIsPresent(boolean)
	 */
	public boolean getKeypadIsPresent() {
		return getCapabilities(CAPABILITIES_KEYPAD);
	}

	/**
	 * Sets whether there is a printer present.
	 *
	 * @param isPresent {@code true} if there is a printer present, {@code false} otherwise.
	 * @see #getPrinterIsPresent()
	 */
	public void setPrinterIsPresent(boolean isPresent) {
		setCapabilities(CAPABILITIES_PRINTER, isPresent);
	}

	/**
	 * Returns whether there is a printer present.
	 *
	 * @return {@code true} if there is a printer present, {@code false} otherwise
	 * @see #setPrinterIsPresent(boolean)
	 */
	public boolean getPrinterIsPresent() {
		return getCapabilities(CAPABILITIES_PRINTER);
	}

	/**
	 * Sets whether there is a display present.
	 *
	 * @param isPresent {@code true} if there is a display present, {@code false} otherwise.
	 * @see #getDisplayIsPresent ()
	 */
	public void setDisplayIsPresent(boolean isPresent) {
		setCapabilities(CAPABILITIES_DISPLAY, isPresent);
	}

	/**
	 * Gets whether there is a display present.
	 *
	 * @return <code>true</code> if there is a display present, <code>false</code> otherwise.
	 * @see #setDisplayIsPresent(boolean)
	 */
	public boolean getDisplayIsPresent() {
		return getCapabilities(CAPABILITIES_DISPLAY);
	}

	/**
	 * Sets whether there is Time and Date available.
	 *
	 * @param supported {@code true} if Time and Date is available, {@code false}
	 * otherwise.
	 * @see #getDateAndTimeSupported()
	 */
	public void setDateAndTimeSupported(boolean supported) {
		setCapabilities(CAPABILITIES_DATE_AND_TIME, supported);
	}

	/**
	 * Gets wether Time and Date is supported.
	 *
	 * @return <code>true</code> if Time and Date is available, <code>false</code> otherwise.
	 * @see #setDateAndTimeSupported(boolean)
	 */
	public boolean getDateAndTimeSupported() {
		return getCapabilities(CAPABILITIES_DATE_AND_TIME);
	}

	/**
	 * Sets wether a Magnetic Stripe reader is supported.
	 *
	 * @param supported <code>true</code> if a magnetic stripe reader is present, <code>false</code>
	 * otherwise.
	 * @see #getMagneticStripeSupported()
	 */
	public void setMagneticStripeSupported(boolean supported) {
		setCapabilities(CAPABILITIES_MAGNETIC_STRIPE, supported);
	}

	/**
	 * Returns wether a Magnetic Stripe reader is supported.
	 *
	 * @return <code>true</code> if a magnetic stripe reader is present, <code>false</code>
	 * otherwise.
	 * @see #setMagneticStripeSupported(boolean)
	 */
	public boolean getMagneticStripeSupported() {
		return getCapabilities(CAPABILITIES_MAGNETIC_STRIPE);
	}

	/**
	 * Sets wether a Smart Card reader is supported.
	 *
	 * @param supported <code>true</code> if a smart card reader is present, <code>false</code>
	 * otherwise.
	 * @see #getSmartCardSupported()
	 */
	public void setSmartCardSupported(boolean supported) {
		setCapabilities(CAPABILITIES_SMART_CARD, supported);
	}

	/**
	 * Returns wether a Smart Card reader is supported.
	 *
	 * @return <code>true</code> if a smart card reader is present, <code>false</code>
	 * otherwise.
	 * @see #setSmartCardSupported(boolean)
	 */
	public boolean getSmartCardSupported() {
		return getCapabilities(CAPABILITIES_SMART_CARD);
	}

	/**
	 * Sets whether a card capture facility is available.
	 *
	 * @param available true if a card capture facility is available
	 * @see #getCardCaptureFacilityAvailable ()
	 */
	public void setCardCaptureFacilityAvailable(boolean available) {
		setMsr(MSR_CARD_CAPTURE, available);
	}

	/**
	 * Returns whether a card capture facility is available.
	 *
	 * @return true if a card capture facility is available
	 * @see #setCardCaptureFacilityAvailable(boolean)
	 */
	public boolean getCardCaptureFacilityAvailable() {
		return getMsr(MSR_CARD_CAPTURE);
	}

	/**
	 * Sets whether a card is read as a separate swipe action.
	 *
	 * @param readAsASeparateSwipeAction {@code true} if a card is read as a separate swipe
	 * action, {@code false} otherwise
	 * @see #getCardIsReadAsASeparateSwipeAction()
	 */
	public void setCardIsReadAsASeparateSwipeAction(boolean readAsASeparateSwipeAction) {
		setMsr(MSR_SEPARATE, readAsASeparateSwipeAction);
	}

	/**
	 * Returns whether a card is read as a separate swipe action.
	 *
	 * @return true if a card is read as a separate swipe action, false otherwise
	 * @see #setCardIsReadAsASeparateSwipeAction(boolean)
	 */
	public boolean getCardIsReadAsASeparateSwipeAction() {
		return getMsr(MSR_SEPARATE);
	}

	/**
	 * Sets whether a card should be read when it is removed from the reader.
	 *
	 * @param readOnRemoval true if the card should be read when it is removed from the reader,
	 * false otherwise
	 * @see #getCardIsReadOnRemoval()
	 */
	public void setCardIsReadOnRemoval(boolean readOnRemoval) {
		setMsr(MSR_ON_REMOVAL, readOnRemoval);
	}

	/**
	 * Returns whether a card should be read when it is removed from the reader.
	 *
	 * @return true if the card should be read when it is removed from the reader, false otherwise
	 * @see #setCardIsReadOnRemoval(boolean)
	 */
	public boolean getCardIsReadOnRemoval() {
		return getMsr(MSR_ON_REMOVAL);
	}

	/**
	 * Sets whether a card should be read when it is inserted into the reader.
	 *
	 * @param readOnInsertion true if the card should be read when it is inserted into the reader,
	 * false otherwise
	 * @see #getCardIsReadOnInsertion()
	 */
	public void setCardIsReadOnInsertion(boolean readOnInsertion) {
		setMsr(MSR_ON_INSERTION, readOnInsertion);
	}

	/**
	 * Returns whether a card should be read when it is inserted into the reader.
	 *
	 * @return true if the card should be read when it is inserted into the reader, false otherwise
	 * @see #setCardIsReadOnInsertion(boolean)
	 */
	public boolean getCardIsReadOnInsertion() {
		return getMsr(MSR_ON_INSERTION);
	}

	/**
	 * Sets whether a motorized reader is present.
	 *
	 * @param isPresent true if a motorized reader is present, false otherwise.
	 * @see #getMotorisedReaderIsPresent()
	 */
	public void setMotorisedReaderIsPresent(boolean isPresent) {
		setMsr(MSR_MOTORISED, isPresent);
	}

	/**
	 * Returns whether a motorized reader is present.
	 *
	 * @return true if a motorized reader is present, false otherwise.
	 * @see #setMotorisedReaderIsPresent(boolean)
	 */
	public boolean getMotorisedReaderIsPresent() {
		return getMsr(MSR_MOTORISED);
	}

	/**
	 * Sets whether a magnetic stripe card can be read.
	 *
	 * @param canBeRead true if a magnetic stripe card can be read, false otherwise.
	 * @see #getMagneticStripeCardCanBeRead()
	 */
	public void setMagneticStripeCardCanBeRead(boolean canBeRead) {
		setMsr(MSR_CAPABLE, canBeRead);
	}

	/**
	 * Returns whether a magnetic stripe card can be read.
	 *
	 * @return true if a magnetic stripe card can be read, false otherwise.
	 * @see #setMagneticStripeCardCanBeRead(boolean)
	 */
	public boolean getMagneticStripeCardCanBeRead() {
		return getMsr(MSR_CAPABLE);
	}

	/**
	 * Sets whether the time can be displayed as text.
	 *
	 * @param canBeDisplayed if the time can be displayed as text.
	 * @see #getDateAndTimeCanBeDisplayed()
	 */
	public void setDateAndTimeCanBeDisplayed(boolean canBeDisplayed) {
		setTime(TIME_DISPLAYABLE, canBeDisplayed);
	}

	/**
	 * Returns whether the time can be displayed as text.
	 *
	 * @return if the time can be displayed as text.
	 * @see #setDateAndTimeCanBeDisplayed(boolean)
	 */
	public boolean getDateAndTimeCanBeDisplayed() {
		return getTime(TIME_DISPLAYABLE);
	}

	/**
	 * Sets whether the date and time can be set.
	 *
	 * @param canBeSet if the time can be set.
	 * @see #getDateAndTimeCanBeSet()
	 */
	public void setDateAndTimeCanBeSet(boolean canBeSet) {
		setTime(TIME_WRITABLE, canBeSet);
	}

	/**
	 * Returns whether the date and time can be set.
	 *
	 * @return if the time can be set.
	 * @see #setDateAndTimeCanBeSet(boolean)
	 */
	public boolean getDateAndTimeCanBeSet() {
		return getTime(TIME_WRITABLE);
	}

	/**
	 * Sets whether the date and time can be read.
	 *
	 * @param canBeRead if the time can be read.
	 * @see #getDateAndTimeCanBeRead()
	 */
	public void setDateAndTimeCanBeRead(boolean canBeRead) {
		setTime(TIME_READABLE, canBeRead);
	}

	/**
	 * Returns whether the date and time can be read.
	 *
	 * @return if the time can be read.
	 * @see #setDateAndTimeCanBeRead(boolean)
	 */
	public boolean getDateAndTimeCanBeRead() {
		return getTime(TIME_READABLE);
	}

	/**
	 * Sets information about a display. Displays before {@code numberOfDisplay} that have not
	 * been set yet are filled with empty parameters.
	 *
	 * @param numberOfDisplay number of the display (zero-indexed)
	 * @param columns number of columns for the display
	 * @param rows number of rows for the display
	 * @throws IllegalArgumentException Thrown if any values supplied are less than zero
	 */
	public void setDisplayParameters(int numberOfDisplay, int columns, int rows) throws IllegalArgumentException {
		if ((numberOfDisplay < 0) || (columns < 0) || (rows < 0)) {
			throw new IllegalArgumentException("numberOfDisplay, columns and rows "
					+ "must all be greater than zero");
		}

		setDisplayIsPresent(true);

		// Grows the list so the index exists; the new slots hold null until filled below.
		if (numberOfDisplay >= displayParameterList.size()) {
			displayParameterList.setSize(numberOfDisplay + 1);
		}

		// Gaps before the target are filled with a zero-column, zero-row entry, because writing a
		// null element would fail when the response is built.
		for (int i = 0; i < numberOfDisplay; i++) {
			if (displayParameterList.elementAt(i) == null) {
				displayParameterList.setElementAt(EMPTY_DISPLAY, i);
			}
		}

		// Columns and rows are cut to their low byte, so values above 255 wrap.
		displayParameterList.setElementAt(ImmutableByteArray.getInstance(new byte[] { (byte) columns, (byte) rows }),
				numberOfDisplay);
	}

	/**
	 * Adds available key codes. Key codes do not have to be supplied in ascending order.
	 *
	 * @param keyCodes the key codes to add
	 * @throws NullPointerException if {@code keyCodes} is null
	 */
	public void addAvailableKeyCodes(byte[] keyCodes) throws NullPointerException {
		if (keyCodes == null) {
			throw new NullPointerException("keyCodes");
		}

		setKeypadIsPresent(true);

		try {
			// Codes are appended, so repeat calls build up the list and keep any duplicates.
			keyCodeList.write(keyCodes);
		}
		catch (IOException ignore) {
			//Can't happen
		}
	}

	/**
	 * Sets the LED codes for the LEDs that the retailer can turn on and off.
	 * <p>
	 * If a null value for the <code>ledList</code> is supplied or <code>ledList</code> is
	 * empty then the {@code leds present} property will be set to {@code false} and the
	 * <code>ledList</code> property will be set to an {@code ImmutableByteArray} of length 0.
	 *
	 * @param ledList an immutable array of values that the system recognises as LEDs
	 */
	public void setLEDCodes(ImmutableByteArray ledList) {
		mutatorCalled();

		if ((ledList == null) || (ledList.length() == 0)) {
			setLEDsArePresent(false);
			this.ledList = NOTHING;
		}
		else {
			// ledList is known to be non-null here, so this always sets the flag to true.
			setLEDsArePresent((ledList != null));
			this.ledList = ledList;
		}
	}

	/**
	 * A convenience method to set the LEDs. The LED codes will be generated (starting at {@code 0x01})
	 * and the {@code setLEDCodes(ImmutableByteArray ledList)} method will be called.
	 *
	 * @param leds the number of leds to assume there are. If {@code 0} is supplied, then the
	 * <code>setLEDsArePresent(boolean ledsArePresent)</code> method will be called with a value of
	 * {@code false}, otherwise it will be called with a value of {@code true}.
	 * @throws InvalidSTSAPDUCommandParameterException if {@code leds} is negative
	 */
	public void setNumberOfLEDs(int leds) throws InvalidSTSAPDUCommandParameterException {
		if (leds < 0) {
			throw new InvalidSTSAPDUCommandParameterException();
		}
		else {
			// The codes run 1 to leds, so 3 LEDs gives 01 02 03. Values above 255 wrap because
			// only the low byte is written.
			ByteArrayOutputStream output = new ByteArrayOutputStream(leds);
			for (int i = 1; i <= leds; i++) {
				output.write(i);
			}

			setLEDCodes(ImmutableByteArray.getInstance(output.toByteArray()));
		}
	}

	/**
	 * Gets the Electronic Serial Number.
	 *
	 * @return the Electronic Serial Number, or <code>null</code> if there is no Electronic Serial
	 * Number present
	 * @see #setElectronicSerialNumber(byte[])
	 * @see #setElectronicSerialNumber(ImmutableByteArray)
	 */
	public ImmutableByteArray getElectronicSerialNumber() {
		accessorCalled();

		// The presence flag takes priority, so a stored serial number is hidden while the flag is
		// clear.
		if (!getElectronicSerialNumberIsPresent()) {
			return null;
		}
		else {
			return electronicSerialNumber;
		}
	}

	/**
	 * Gets the Electronic Serial Number as a String.
	 * <p>
	 * Note: This may cause problems in systems that do not use a single byte character set
	 *
	 * @return the Electronic Serial Number as a {@code String}, or <code>null</code> if there is
	 * no Electronic Serial Number present
	 * @see #setElectronicSerialNumber(String)
	 */
	public String getElectronicSerialNumberString() {
		accessorCalled();

		if (!getElectronicSerialNumberIsPresent()) {
			return null;
		}
		else {
			// Decoded with the platform default charset, the same one used by the String setter.
			return new String(getElectronicSerialNumber().getArray());
		}
	}

	/**
	 * Sets the electronic serial number. If {@code serialNumber} is null then
	 * <code>setElectronicSerialNumberIsPresent(false)</code> is called. Otherwise,
	 * <code>setElectronicSerialNumberIsPresent(true)</code> is called. It is impossible to set the
	 * serial number to be positively present but not to actually have an actual serial number. Use
	 * <code>setElectronicSerialNumberIsPresent(true)</code> to do this.
	 *
	 * @param serialNumber the serial number
	 * @see #getElectronicSerialNumber()
	 */
	public void setElectronicSerialNumber(byte[] serialNumber) {
		setElectronicSerialNumber(serialNumber == null ? null : ImmutableByteArray.getInstance(serialNumber));
	}

	/**
	 * Sets the electronic serial number. The <code>String</code> will be transformed into a byte
	 * array using the platform default charset.
	 * <p>
	 * If {@code serialNumber} is null then
	 * <code>setElectronicSerialNumberIsPresent(false)</code> is called. Otherwise,
	 * <code>setElectronicSerialNumberIsPresent(true)</code> is called. It is impossible to set the
	 * serial number to be positively present but not to actually have an actual serial number. Use
	 * <code>setElectronicSerialNumberIsPresent(true)</code> to do this.
	 *
	 * @param serialNumber the serial number
	 * @see #getElectronicSerialNumber()
	 */
	public void setElectronicSerialNumber(String serialNumber) {
		if (serialNumber == null) {
			setElectronicSerialNumber((ImmutableByteArray) null);
		}
		else {
			setElectronicSerialNumber(serialNumber.getBytes());
		}
	}

	/**
	 * Sets the electronic serial number. If {@code serialNumber} is null then
	 * <code>setElectronicSerialNumberIsPresent(false)</code> is called. Otherwise,
	 * <code>setElectronicSerialNumberIsPresent(true)</code> is called. It is impossible to set the
	 * serial number to be positively present but not to actually have an actual serial number. Use
	 * <code>setElectronicSerialNumberIsPresent(true)</code> to do this.
	 *
	 * @param serialNumber the serial number
	 * @see #getElectronicSerialNumber()
	 */
	public void setElectronicSerialNumber(ImmutableByteArray serialNumber) {
		mutatorCalled();

		// Clearing presence keeps the old serial number in the field, and it shows again if
		// presence is set back to true.
		if (serialNumber == null) {
			setElectronicSerialNumberIsPresent(false);
		}
		else {
			setElectronicSerialNumberIsPresent(true);
			electronicSerialNumber = serialNumber;
		}
	}

	//-------------------------------------------------------------------------
	// END: Instance methods
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// BEGIN: Instance fields
	//-------------------------------------------------------------------------
	private int capabilities = 0;
	private int profiles = 0;
	private int magneticStripe = 0;
	private int time = 0;
	private Vector displayParameterList = new Vector();
	private ByteArrayOutputStream printerParameterList = new ByteArrayOutputStream();
	private ByteArrayOutputStream keyCodeList = new ByteArrayOutputStream();
	private ImmutableByteArray ledList = ImmutableByteArray.getInstance(new byte[] {});
	private ImmutableByteArray electronicSerialNumber = null;
}
