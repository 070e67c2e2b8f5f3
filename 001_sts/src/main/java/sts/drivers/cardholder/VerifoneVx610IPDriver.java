package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sts.businesslogic.STSPinVerification;
import sts.common.STSCriticalSection;
import sts.common.STSEMVConstants;
import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.common.STSRegistry;
import sts.common.STSRegistryException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSDisplayMultiLineMessageLanguage;
import sts.drivers.common.STSSecureSocketFactory;
import sts.drivers.common.STSSerialPortConstants;
import sts.logging.application.STSAppLog;

/**
 * Driver for the Verifone Vx610 smart hybrid pin pad card reader, connected over IP.
 */
public class VerifoneVx610IPDriver extends STSIPSmartHybridPinPadReader
  implements STSEMVConstants,
             STSIPServerManager.EnhancedSocketMatcher,
             STSIPServerManager.SocketConnectedListener {

  /**
   * Returns the version of the driver.
   *
   * @return the version of the driver
   */
  public String getVersion() {
    return VERSION;
  }

  private static final String VERSION = "Verifone Vx610 IP Smart Card Reader Driver 3.60 27/08/2009";

  /**
   * Maps each incoming APDU to the integer code that protocolLayer switches on; a translation
   * failure is answered with the exception's own error response.
   */
  private STSAPDUTranslator translator = new STSAPDUTranslator();

  // Verifone VX610 IP specific constants.

  private static final byte[] CAPABILITIES = new byte[]{(byte)0xd4, 0x00, 0x00, 0x00, 0x00, 0x03, 0x11, 0x00,0x00, 0x00, 0x00, 0x00, 0x00};
  /**
   * Most commands share a two-byte request prefix; bytes 2-3 name the opcode, which receiveMessage
   * matches against the reply, and where bytes 4-6 are present they hold the big-endian payload
   * length that the following bytes fill.
   */
  private final static byte[] RESET = {(byte)0x52,0x51,0x52,0x53,0x00,0x00,0x00};
  private final static byte[] RESET_WITHOUT_CLS = {(byte)0x52,0x51,0x52,0x45,0x00,0x00,0x00};
  private final static byte[] CARD_DATA_GET_ATR = {(byte)0x52,0x51,0x43,0x44,0x00,0x00,0x01,0x08};
  private final static byte[] CARD_DATA_GET_TRACK2 = {(byte)0x52,0x51,0x43,0x44,0x00,0x00,0x01,0x02};
  /**
   * EXCHANGE_DATA, APPL_SELECTION, DISPLAY_MESSAGE, PRINT_MESSAGE, GET_KEY_INPUT, LOAD_PIN_KEY,
   * GET_PIN and WAIT_FOR_KEY hold only prefix and opcode; their callers append a three-byte length
   * and the payload.
   */
  private final static byte[] EXCHANGE_DATA = {(byte)0x52,0x51,0x45,0x4D};
  private final static byte[] APPL_SELECTION = new byte[]{(byte)0x52,0x51,0x4D,0x55};
  private final static byte[] CANCEL_COMMAND = new byte[]{(byte)0x52,0x51,0x43,0x41,0x00,0x00,0x00};
  private final static byte[] CARD_STATUS = {(byte)0x52,0x51,0x43,0x53,0x00,0x00,0x00};
  /**
   * Status request with a five-byte payload, used by waitForEvent while
   * canCardStatusReturnKeyPress is true; its replies can carry a key block that waitForEvent reads
   * at bytes 8-12.
   */
  private final static byte[] CARD_STATUS_EXTENDED = {(byte)0x52,0x51,0x43,0x53,0x00,0x00,0x05,0x45,0x42,0x00,0x01,(byte)0xf5};
  private final static byte[] DISPLAY_MESSAGE = new byte[]{(byte)0x52,0x51,0x44,0x4D};
  private final static byte[] PRINT_MESSAGE = new byte[]{(byte)0x52,0x51,0x50,0x4D};
  private final static byte[] PROBE = new byte[]{(byte)0x52,0x51,0x50,0x42,(byte)0x00,0x00,0x00};
  private final static byte[] BACKLIGHT_ON = new byte[]{(byte)0x52,0x51,0x42,0x4c,(byte)0x00,0x00,0x01,0x01};
  private final static byte[] SELECT_APDU_APP = new byte[]{(byte)0x02,0x50,0x30,0x30,0x30,0x32,0x03};
  private final static byte[] BEEP = new byte[]{(byte)0x52,0x51,0x42,0x50,(byte)0x00,0x00,0x00};
  private final static byte[] ENC_PIN_VER = new byte[]{(byte)0x52,0x51,0x50,0x4C,(byte)0x00,0x00,0x00};
  private final static byte[] GET_KEY_INPUT = new byte[]{(byte)0x52,0x51,0x47,0x4B};
  private final static byte[] POWER_OFF = new byte[]{(byte)0x52,0x51,0x50,0x4F,(byte)0x00,0x00,0x00};
  private static final byte[] WAIT_FOR_KEY = {(byte)0x52,0x51,(byte)0x57,(byte)0x4b};

  // header bytes for messages from card reader:

  private static final byte[] RESPONSE_HEADER = {(byte)0x52,(byte)0x50};
  /**
   * Every message from the reader starts with one of these two byte pairs; receiveMessage reads
   * and discards event messages, returns response messages, and treats any other start as a broken
   * stream.
   */
  private static final byte[] EVENT_HEADER = {(byte)0x45,(byte)0x56};
  /**
   * Tag and default title for the application-selection menu payload that getAIDPayload builds.
   */
  private static final byte[] MENU_HEADER_TAG = {(byte)0x4D,(byte)0x48};
  private static final byte[] MENU_HEADER = { 'P', 'l', 'e', 'a', 's', 'e', ' ', 's', 'e', 'l', 'e', 'c', 't'};

  // Font formatting constants.
  // These are actually included in print messages, not sent as printer commands
  protected static final String NEWLINE_STRING = "\\nl";
  /**
   * The same markers are also embedded in display text: splitAndStoreDisplayText and
   * displayTextLines treat NEWLINE_STRING as the row separator, and isSized and isSmall look for a
   * font marker at the start of a string.
   */
  protected static final String SMALL_FONT_STRING = "\\sf";
  protected static final String LARGE_FONT_STRING = "\\lf";
  protected static final String HUGE_FONT_STRING = "\\hf";
  private static final String CENTRE_TEXT_STRING = "\\ct";
  private static final String RIGHT_JUSTIFY_STRING = "\\rj";

  /**
   * Byte forms of the markers, written straight into display, print and key-entry payloads;
   * NEWLINE is three bytes long, which clearDisplay relies on when it sends a fixed length of 3.
   */
  private static final byte[] NEWLINE = STSLanguageUtilities.getSafeBytes(NEWLINE_STRING);
  private static final byte[] SMALL_FONT = STSLanguageUtilities.getSafeBytes(SMALL_FONT_STRING);
  private static final byte[] LARGE_FONT = STSLanguageUtilities.getSafeBytes(LARGE_FONT_STRING);
  private static final byte[] HUGE_FONT = STSLanguageUtilities.getSafeBytes(HUGE_FONT_STRING);
  private static final byte[] CENTRE_TEXT = STSLanguageUtilities.getSafeBytes(CENTRE_TEXT_STRING);
  private static final byte[] RIGHT_JUSTIFY = STSLanguageUtilities.getSafeBytes(RIGHT_JUSTIFY_STRING);

  /**
   * Empty marker used for no justification and for unknown printer escape codes, so writing it
   * adds nothing to the stream.
   */
  private static final byte[] NONE = new byte[0];

  // Tags for Wait For Key command

  private static final byte[] GETKEY_FIRST_DIGIT = {'X','K',0,1,'1','M','D',0,1, 'M'};
  /**
   * Pieces of the key-entry payload: two tag bytes and, where included, a two-byte length and
   * value; pieces that stop after the tag or length get the rest appended by readKeystroke or
   * readKeypadSecure.
   */
  private static final byte[] GETKEY_NEXT_DIGITS = {'E','D',0,1};
  private static final byte[] GETKEY_CURRENCY = {'D','P',0,1,'2'};
  private static final byte[] GETKEY_LINE_NUMBER = {'L','N',0,1};
  private static final byte[] GETKEY_TIMEOUT = {'T','O'};
  private static final byte[] GETKEY_DISPLAY_TEXT = {'D','M'};
  private static final byte[] GETKEY_DEFAULT_VALUE = {'E','D'};
  private static final byte[] GETKEY_MAX_DIGITS = new byte[] {'X','K',0,2,'1','9'};
  /**
   * When the key-entry payload ends with these two bytes, readKeypadSecure reports
   * CANCELLED_BY_USER.
   */
  private static final byte[] CANCEL_KEY = new byte[] {'1','B'};

  /**
   * Reply handed back by receiveMessage when a read fails during a power-off; it is nine bytes
   * ending in the two OK digits, so the status routine maps it to RESP_OK.
   */
  private static final byte[] POWER_OFF_OK = {(byte)0x52,(byte)0x50,(byte)0x50,(byte)0x4F,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x30,(byte)0x30};

  private static final byte CARD_SWIPED         = 0x01;  // These constants are the bit values in the GET CARD STATUS response
  /**
   * All bits are tested against byte 7 of the status reply; getCardStatus reads track 2 only when
   * both CARD_SWIPED and CARD_HAS_TRACK2 are set.
   */
  private static final byte CARD_HAS_TRACK2     = 0x04;
  private static final byte CARD_IN_ICC_SLOT    = 0x10;
  private static final byte CARD_HAS_ATR        = 0x20;
  /**
   * The key bits come from the extended status request and are acted on only in waitForEvent.
   */
  private static final byte ENTER_KEY_PRESSED   = 0x40;
  private static final byte OTHER_KEY_PRESSED   = (byte) 0x80;

  /**
   * Event bits in byte 3 of the wait-for-event command choosing which events waitForEvent reports;
   * the same values 1, 2 and 4 are the first byte of its replies.
   */
  private static final int STS_EVENT_ICC        = 0x01;
  private static final int STS_EVENT_SWIPED     = 0x02;
  private static final int STS_EVENT_KEY        = 0x04;

  // Constants for convenience

  private static final byte MSR_READ_SUCCESSFUL = 0;
  /**
   * Read-status values for the first byte of each three-byte track header in magnetic-stripe
   * replies.
   */
  private static final byte MSR_READ_ERROR = 1;
  private static final byte MSR_NO_DATA = 2;
  private static final byte MSR_TRACK_NOT_SUPPORTED = 3;

  /**
   * Sentinels that getTrack puts around the raw track 2 bytes before computing the LRC over them.
   */
  private static final byte START_SENTINEL = ';';
  private static final byte END_SENTINEL = '?';

  /**
   * A track entry is a status byte plus a two-byte length; EMPTY_TRACK and ERROR_TRACK have zero
   * length, and TRACK2_DATA_EMPTY adds RESP_OK so it has the same layout as a readTrack2Data
   * result.
   */
  private static final byte[] EMPTY_TRACK = { MSR_NO_DATA, 0, 0 };
  private static final byte[] ERROR_TRACK = { MSR_READ_ERROR, 0, 0 };
  private static final byte[] TRACK2_DATA_EMPTY = { EMPTY_TRACK[0], EMPTY_TRACK[1], EMPTY_TRACK[2], RESP_OK[0], RESP_OK[1] };
  /**
   * Inherited marker stored by clearMagStripeBuffer; build3TrackMSRResponseFromTrack2Response
   * drops its last two bytes like those of any track 2 value.
   */
  private static final byte[] NO_TRACK2_AVAILABLE = NO_BACKGROUND_MSR;

  /**
   * Evaluates to 12: three 3-byte empty tracks, the 2-byte status word and one more;
   * getBackgroundTracks stores only replies longer than this, so an 11-byte all-empty reply is
   * never kept.
   */
  private static final int MIN_VALID_MSR_BYTES = EMPTY_TRACK.length*3 + 2 + 1; // 3 empty tracks + status word + 1

  /**
   * Last track 2 read by getCardStatus, or the cleared marker; readBackgroundTracks turns it into
   * a three-track reply and then clears it.
   */
  private byte[] track2Data = TRACK2_DATA_EMPTY;
  /**
   * Set by getBackgroundTracks and consumed, then set to null, by getTrack.
   */
  private byte[] msr;         // temporary storage for background MSR data
  /**
   * Switched on by command 25 and off by command 27; while false, command 26 answers
   * SET_BACKGROUND_MSR_ERROR.
   */
  private boolean backgroundMagEnabled = false;
  /**
   * Milliseconds allowed for loading the PIN key when the registry reader timeout cannot be
   * parsed.
   */
  private int DEFAULT_LOADKEY_TIMEOUT = 2000;
  /**
   * Kept by cardOn and cardOff so waitForEvent restarts insertion polling only while no card is
   * powered on.
   */
  private boolean cardOn = false;

  /**
   * Card-status replies from getCardStatus: one flag byte, 0xFF for a card in the slot and 0 for
   * none, then RESP_OK; protocolLayer's first-sync check relies on this three-byte length.
   */
  private static final byte[] RESP_CARD_IN = new byte[] {(byte)0xff,RESP_OK[0],RESP_OK[1]};
  private static final byte[] RESP_CARD_OUT = new byte[] {0,RESP_OK[0],RESP_OK[1]};
  /**
   * Same bit as CARD_IN_ICC_SLOT; getAnswerToReset uses it to tell a card in the slot without an
   * ATR from an empty slot.
   */
  private static final byte CARD_IN_SLOT_NO_ATR = 0x10;
  private final static byte[] LOAD_PIN_KEY = {(byte)0x52,0x51,0x4C,0x4B};
  private final static byte[] GET_PIN = {(byte)0x52,0x51,0x47,0x50};

  /**
   * TLV tags for the load-key and get-PIN payloads: exponent and modulus in sendKey, and in
   * checkPIN either PLAINTEXT_TAG or ENCYPHERED_TAG depending on whether key data was loaded
   * first.
   */
  private static final byte[] EXPONENT_TAG = new byte[]{'E','X'};
  private static final byte[] MODULUS_TAG = new byte[]{'K','Y'};
  private static final byte[] PLAINTEXT_TAG = new byte[]{'P','P'};
  private static final byte[] ENCYPHERED_TAG = new byte[]{'E','P'};

  /**
   * Four-byte exponent values chosen by sendKey from byte 2 of the key data: 2, 3, or EXPONENT_FF
   * for any other value.
   */
  private static final byte[] EXPONENT_2 = new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x02};
  private static final byte[] EXPONENT_3 = new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x03};
  private static final byte[] EXPONENT_FF = new byte[]{(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x01};

  protected String[] displayedText = new String[getDisplayRows()];

  /**
   * Last status byte from the reader, stored by getCardStatus and getAnswerToReset.
   */
  private byte cardStatus = 0;

  /**
   * Set by interruptTransportLayer; checkPIN skips sending the PIN request while it is set, and
   * transportLayer clears it at the start of each exchange.
   */
  protected boolean interruptTransportLayer = false;
  /**
   * Checked by waitForEvent before each poll, so another thread can end the wait with
   * COMMAND_WAS_CANCELLED.
   */
  protected boolean interruptWaitForEvent = false;
  /**
   * True only while doPowerOff runs; receiveMessage then treats a read failure as a completed
   * power-off.
   */
  protected boolean isPowerOffCommand = false;

  /**
   * False after open until the first OK card-status poll, which then sets firstEvent and turns the
   * backlight on exactly once.
   */
  private boolean synced = false;

  /**
   * Creates a new Smart Card Reader object.
   */
  public VerifoneVx610IPDriver() {
    super();
    // Rows start as empty strings, not null, so splitAndStoreDisplayText can compare them and
    // displayTextLines can write them before any text has been shown.
    for (int i = 0; i < displayedText.length; i++) {
      displayedText[i] = "";
    }
  }

  // For identifying card readers by the serial number, and ensuring multiple sockets
  // aren't using the same card reader

  /**
   * The serial number of this driver
   */
  private String serialNumber = null;

  /**
   * All serial numbers in use. <br>
   * key : value -> serial number in use : serial number in use
   */
  private static Hashtable serialsInUse = new Hashtable();

  /**
   * Sets the serial number for this driver, and atomically updates the
   * serialsInUse Hashtable
   *
   * @param number the serial number to set for this driver, or null if
   * this instance's serial number is to be cleared.
   * @return false if the serial number is already claimed by another driver, otherwise true
   */
  private boolean setSerialNumber(String number) {
    // Locking the shared table makes releasing the old number and claiming the new one a single
    // step as seen by other drivers.
    synchronized (serialsInUse) {
      if (serialNumber != null) {
        serialsInUse.remove(serialNumber);
      }
      serialNumber = number;
      if (serialNumber != null) {
        // Passing the number this driver already holds succeeds, because it was removed just
        // above; a number held by another driver is refused.
        if (!serialsInUse.containsKey(number)) {
          serialsInUse.put(serialNumber,serialNumber);
          return true;
        } else {
          // The old claim was already released, so a refused claim leaves this driver with no
          // serial number at all.
          serialNumber = null;
          return false;
        }
      } else {
        return true;
      }
    }
  }

  private String getSerialNumberInternal() {
    return serialNumber;
  }

  /**
   * A null number counts as in use, so it can never be treated as free to claim.
   */
  private static boolean isSerialNumberInUse(String number) {
    if (number == null) {
      return true;
    } else {
      synchronized (serialsInUse) {
        return serialsInUse.containsKey(number);
      }
    }
  }

  /**
   * Serial number and firmware come from the same probe reply, looked up by two-byte tag.
   */
  private String getSerialNumberForSocket(Socket socket, int timeout) {
    return getProbeDataByTag(socket,timeout,'T','S'); // tag 'TS' is serial number
  }

  private String getFirmwareForSocket(Socket socket, int timeout) {
    return getProbeDataByTag(socket,timeout,'F','V'); // tag 'FV' is firmware version
  }

  /**
   * Sends PROBE and scans its payload, which from byte 7 is a run of entries: two tag bytes, a
   * two-byte big-endian length, then the value. An entry with the wanted tag and length 0x00 0x08
   * returns its 8 value bytes as a String. A failed exchange, a non-OK status or an absent tag
   * yields null, which internalOpen treats as a lost connection.
   */
  private String getProbeDataByTag(Socket socket, int timeout, char desiredTag0, char desiredTag1) {
    debugTime("[VerifoneVx610IPDriver-getProbeDataByTag] " + socket + "\n");
    try {
      byte[] vx610response = sendReceiveMessage(socket,PROBE,globalTimeout);
      byte[] stsResponse = vx610ResponseProcessing(vx610response);
      if ((stsResponse[0] == RESP_OK[0]) && (stsResponse[1] == RESP_OK[1])) {
        // read payload
        for (int index = 7; index < vx610response.length; ) {
          int tag0 = vx610response[index];
          int tag1 = vx610response[index+1];
          int len = ((vx610response[index+2] & 0xff) << 8) + ((vx610response[index+3] & 0xff) << 0);
          if ((tag0 == desiredTag0) && (tag1 == desiredTag1)) {
            return new String(vx610response,index + 4,len);
          } else {
            // Steps over the 4-byte tag and length plus the value to reach the next entry.
            index += 4+len;
          }
        }
      }
    } catch (Exception ex) {
      debugError("[VerifoneVx610IPDriver-getProbeDataByTag]",ex);
    }
    return null;
  }

  /**
   * The ipServerManager that this instance listens to for new sockets
   */
  private STSIPServerManager ipServerManager = null;
  /**
   * When true, printed lines are buffered in pendingPrintText and sent in batches; read from the
   * registry in internalOpen.
   */
  private boolean printOnEject = false;
  /**
   * Receipt text waiting to print; sent when adding more would pass MAX_PRINTABLE_CHARACTERS or a
   * form feed forces it, and emptied on open and on reader reset.
   */
  private final ByteArrayOutputStream pendingPrintText = new ByteArrayOutputStream();
  private static final int MAX_PRINTABLE_CHARACTERS = 500;

  /**
   * The socket (null, if the driver is not connected to the card reader).
   */
  private Socket currentSocket = null;

  /**
   * Guards currentSocket; getSocket waits for it while setSocket only tries it and gives up if
   * another thread holds it.
   */
  private final STSCriticalSection socketLock = new STSCriticalSection();

  /**
   * @see STSIPServerManager.ManagedSocket#getSocket()
   */ 
  private Socket wrapInSSLSocket(Socket plain) throws IOException {
    // The TLS layer is built from the registry's key store, trust store, CRL, authorised name list
    // and cipher suite settings on each call; getSocketFromManagedSocket caches the result so this
    // runs once per connection.
    STSRegistry registry = terminal.registry;
    STSSecureSocketFactory factory = STSSecureSocketFactory.getInstance(registry.getSmartCardReaderSSLKeyStore(),
                                                                        registry.getSmartCardReaderSSLKeyStorePassword(),
                                                                        registry.getSmartCardReaderSSLTrustStore(),
                                                                        registry.getSmartCardReaderSSLTrustStorePassword(),
                                                                        registry.getSmartCardReaderSSLAuthenticate(),
                                                                        registry.getSmartCardReaderSSLCRL(),
                                                                        registry.getSmartCardReaderSSLAuthorisedDNList(),
                                                                        registry.getSmartCardReaderSSLCipherSuites());
    return factory.createSocket(plain,plain.getInetAddress().getHostName(),plain.getPort(),true,false); // autoClose = true, client mode = false
  }

  /**
   * Keys for values cached on a ManagedSocket, so the TLS wrapper and the probed serial number are
   * made once per connection and then reused by any driver that examines it.
   */
  private static final String SSL_SOCKET_INFO = "sts.drivers.cardholder.ssl.socket";
  private static final String SERIAL_NUMBER_INFO = "sts.drivers.cardholder.serial.number";

  /**
   * With TLS enabled, the wrapper is stored on the managed socket the first time it is needed;
   * later calls, including other driver instances checking the same connection, get that same
   * wrapper instead of wrapping the plain socket again.
   */
  private Socket getSocketFromManagedSocket(STSIPServerManager.ManagedSocket managedSocket) throws IOException {
    if (terminal.registry.getSmartCardReaderSSL()) {
      debugTime("[VerifoneVx610Driver-getSocketFromManagedSocket] Getting SSL socket\n");
      Socket socket = (Socket) managedSocket.getInfo(SSL_SOCKET_INFO);
      if (socket == null) {
        debugTime("[VerifoneVx610Driver-getSocketFromManagedSocket] Wrapping plain socket in SSL socket\n");
        socket = managedSocket.getSocket();
        socket = wrapInSSLSocket(socket);
        managedSocket.setInfo(SSL_SOCKET_INFO,socket);
        debugTime("[VerifoneVx610Driver-getSocketFromManagedSocket] Created " + socket + "\n");
      } else {
        debugTime("[VerifoneVx610Driver-getSocketFromManagedSocket] Using existing SSL socket " + socket + "\n");
      }
      return socket;
    } else {
      debugTime("[VerifoneVx610Driver-getSocketFromManagedSocket] Using plain socket\n");
      return managedSocket.getSocket();
    }
  }

  /**
   * Opens the smart card reader. No change to SMART CARD PRESENT! state.
   *
   * @exception STSRegistryException
   * @exception IOException
   * @exception STSCardReaderException already open, parent not defined, no socket found,
   *            no serial number from the reader or serial number already claimed
   */
  public void internalOpen() throws STSRegistryException, IOException, STSCardReaderException {
    // These checks run before anything changes, so a second open or a driver without a terminal
    // leaves the driver as it was.
    if (this.state) {
      throw new STSCardReaderException("already open");
    }
    if (this.terminal == null) {
      throw new STSCardReaderException("parent has not been set");
    }
    this.messageHandler = new STSDisplayMultiLineMessageLanguage(this.terminal);
    try {
      // A missing or non-numeric registry timeout keeps the globalTimeout value already in place.
      this.globalTimeout = Integer.parseInt(this.terminal.registry.getSmartCardReaderTimeout());
    } catch (STSRegistryException | NumberFormatException ex) {
      // do nothing, use default value
    }
    try {
      this.enhancedReporting = this.terminal.registry.getSmartCardInsertionReporting();
    } catch (STSRegistryException e) {
      // not important, use default value of false
      this.enhancedReporting = false;
    }
    this.printOnEject = this.terminal.registry.getSmartCardReaderPrintOnEject();
    this.pendingPrintText.reset();
    // Registering before a socket is fetched means connections accepted from here on are reported
    // to socketConnected.
    this.ipServerManager = STSIPServerManager.getManager(this.terminal.registry.getSmartCardReaderIPPort());
    this.ipServerManager.addSocketConnectedListener(this);
    // getSocket asks the manager, with this driver as matcher and globalTimeout as limit, for a
    // suitable connection; null means none matched in time.
    Socket ipSocket = getSocket();
    if (ipSocket == null) {
      throw new STSCardReaderException("[VerifoneVx610IPDriver - internalOpen]: no socket found");
    }
    // The serial number is probed again on the chosen socket and then claimed; a number already
    // claimed by another driver fails the open.
    String newSerialNumber = getSerialNumberForSocket(ipSocket,this.globalTimeout);
    if (newSerialNumber == null) {
      throw new STSCardReaderException("Serial number from new socket is null - connection has been lost");
    }
    if (!setSerialNumber(newSerialNumber)) {
      throw new STSCardReaderException("Serial number " + newSerialNumber + " already claimed by another driver");
    }
    debugTime("[STSIPSmartCardReader-open] IP connection from accepted from " + ipSocket.getInetAddress().getHostAddress() + getSerialNumberInternal() + "\n");
    // Driver state is reset only once the reader is claimed; state set to true is what lets the
    // other commands reach the reader.
    this.atr = null;
    this.eraseMsr = true;
    this.state = true;
    this.synced = false;
    this.msr = null;                                    // set up for MSR
    this.track2Data = TRACK2_DATA_EMPTY;
    this.msrCount = MAXMSRCOUNT;
  }

  /**
   * Opens the driver; on failure the socket is closed.
   */
  public void open() throws STSCardReaderException {
    // Any failure, including a refused serial number, drops the current socket and is rethrown
    // wrapped in STSCardReaderException.
    try {
      internalOpen();
    } catch (Exception e) {
      debugTime("[STSIPSmartCardReader-open] Exception: closing" + e.getMessage());
      setSocket(null);
      throw new STSCardReaderException("Failed to open driver " + e.toString(),e);
    }
  }

  /**
   * The serial claim is released first so another driver can take this reader, then the socket is
   * closed and connection events stop.
   */
  public void close() {
    debugTime("[VerifoneVx610IPDriver-close]\n");
    this.setSerialNumber(null);
    this.setSocket(null);
    if (this.ipServerManager != null) {
      this.ipServerManager.removeSocketConnectedListener(this);
    }
    super.close(); // remove all listeners
  }

  /**
   * An unclosed driver that is garbage collected still releases its serial claim and socket
   * through close.
   */
  protected void finalize() {
    debugTime("[VerifoneVx610IPDriver-finalize]\n");
    this.close();
  }

  protected Socket getSocket() {
    boolean newSocket = false;
    // The lock covers only the check and the lookup; the redraw below runs after unlocking because
    // displayTextLines goes back through transportLayer and getSocket.
    this.socketLock.lock();
    try{
      if (this.currentSocket == null) {
        // open new socket
        STSIPServerManager.ManagedSocket managedSocket = this.ipServerManager.getMatchingManagedSocket(this,this.globalTimeout);
        if (managedSocket != null) {
          newSocket = true;
          this.currentSocket = getSocketFromManagedSocket(managedSocket);
        }
      }
    } catch (IOException e) {
      // A failure to fetch or wrap the socket leaves currentSocket null instead of propagating.
      debugError("[VerifoneVx610IPDriver-getSocket",e);
    } finally {
      this.socketLock.unlock();
    }
    // A fresh connection does not show the cached rows, so they are redrawn; the nested getSocket
    // call finds currentSocket already set and does not repeat this.
    if (newSocket) {
      // Update display on new socket connection
      this.displayTextLines(this.displayedText,this.globalTimeout);
    }
    return this.currentSocket;
  }

  /**
   * Replaces the socket and closes the old one. With tryLock, a call made while getSocket holds
   * the lock changes nothing and returns false; the callers shown ignore that result.
   */
  public boolean setSocket(Socket s) {
    if (this.socketLock.tryLock()) {
      try {
        Socket oldSocket = this.currentSocket;
        this.currentSocket = s;
        if (oldSocket != null) {
          try {
            debugTime("[VerifoneVx610IPDriver-setSocket] Closing old socket: " + oldSocket);
            STSAppLog.getLogger(VerifoneVx610IPDriver.class).debug("setSocket","Closing socket " + oldSocket);
            // Closing the old socket makes any thread still blocked reading from it fail with an
            // IOException.
            oldSocket.close();
          } catch (IOException ex) {
            debugError("[VerifoneVx610IPDriver-setSocket] IO exception while closing old socket",ex);
          }
        }
      } finally {
        this.socketLock.unlock();
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Can Get Card Status return a key press?
   *
   * @return  true if the implementation is able to return keypresses from Get Card Status
   */
  protected boolean canCardStatusReturnKeyPress() {
    // Returning true makes waitForEvent poll with the extended status request, whose replies can
    // report key presses.
    return true;
  }

  /**
   * The number of card reader display text lines.
   */
  protected int getDisplayRows() {
    // Sizes displayedText, which is created in a field initialiser from this value.
    return 4;
  }

  /**
   * Display the specified text on the card reader.
   *
   * @param column column number
   * @param row row number
   * @param text text to display
   * @param clear true, if clear previous text.
   * @return the response to the display command, RESP_OK if text is null,
   *     or SERIAL_PORT_GENERAL_ERROR if the driver is not open.
   */
  public byte[] displayText(int column, int row, String text, boolean clear) {
    // Unlike displayTextLine, this path updates the row cache only when clear is true, and the
    // text goes out as a display APDU through exchangeAPDU instead of directly to the reader.
    if (!this.state) {
      return SERIAL_PORT_GENERAL_ERROR;
    }
    if (text == null) {
      return RESP_OK;
    }
    // Prepare the default text for the screen.
    if (clear) {
      // Clearing sets row 1 to sixteen spaces and blanks the others, the same as clearDisplay.
      this.displayedText[0] = "                ";
      for (int i = 1; i < this.displayedText.length; i++) {
        this.displayedText[i] = "";
      }
    }

    byte[] preCommand = {(byte) 0xff, (byte) 0x05, 0x00, 0x00, 0x00, 0x00};
    byte[] textBytes = STSLanguageUtilities.getSafeBytes(text);

    // The command is the text plus eight bytes: bytes 0-3 from preCommand, byte 4 the text length
    // plus 2, bytes 5-6 column and row, the text from byte 7, and a final byte left zero. For "HI"
    // at column 1, row 2 it is 10 bytes with byte 4 equal to 4.
    byte[] command = new byte[textBytes.length+preCommand.length+2];
    System.arraycopy(preCommand,0,command,0,4);
    System.arraycopy(textBytes,0,command,7,textBytes.length);
    command[4] = (byte) (textBytes.length + 2);
    command[5] = (byte) column;
    command[6] = (byte) row;

    return this.exchangeAPDU(command,this.globalTimeout);
  }

  protected synchronized byte[] protocolLayer(byte[] command, int timeout) {
    // Synchronized together with transportLayer and the other synchronized methods, so one
    // terminal command at a time talks to the reader; sendCancelCommand avoids this because
    // sendMessage is not synchronized.
    try {
      debug("\n\n\n");
      debugBytes("[VerifoneVx610-protocolLayer] --------> Entered Protocol Layer with :\n", command);
      // A driver that is not open answers every command with SERIAL_PORT_GENERAL_ERROR.
      if (!this.state) {
        return SERIAL_PORT_GENERAL_ERROR;
      }
      int APDUCode;
      try {
        APDUCode = translator.translateAPDU(command);
      } catch (STSCardReaderException e) {
        return e.getErrorResponse();
      }

      byte[] response;

      switch(APDUCode) {

      case 0:
        // Reader reset
        debugTime("[Verifone Vx610Driver protocolLayer] Reader Reset\n");
        // Reset gets two extra seconds; the row cache is blanked so later displayTextLine calls
        // compare against an empty screen, and the backlight is switched on again.
        response = this.transportLayer(RESET, timeout + 2000);
        for (int i = 0; i < this.displayedText.length; i++) {
          this.displayedText[i] = "";
        }

        this.transportLayer(BACKLIGHT_ON, timeout + 2000);

        // We must not hang onto the previous text
        pendingPrintText.reset();
        // Only the RESET reply decides the result; the backlight reply is ignored.
        return vx610ResponseProcessing(response);

      case 1:
        // Explicitly probe the capabilities of the current application on the reader
        response = this.transportLayer(PROBE,timeout);
        byte[] probeStatus = vx610ResponseProcessing(response);
        if (probeStatus != RESP_OK) {
          return probeStatus;
        }
        byte[] data = extractVx610Data(response);
        if ((data != null) && ((data.length) > 0)) {
          byte[] retData = new byte[data.length+2];
          System.arraycopy(data,0,retData,0,data.length);
          retData[retData.length - 2] = RESP_OK[0];
          retData[retData.length - 1] = RESP_OK[1];
          return retData;
        } else {
          return SERIAL_PORT_GENERAL_ERROR;
        }

      /* Read reader capabilities */
      case 2:
        return doReadCapabilities(timeout);

      /* Pass a native command straight to the reader. */
      case 5:
        // Byte 4 is the native message length and the message starts at byte 5; it is sent
        // unchanged and the raw reply, status digits included, is returned without conversion.
        byte[] nativeRequest = new byte[command[4]&0xFF];
        System.arraycopy(command,5,nativeRequest,0,nativeRequest.length);
        return this.transportLayer(nativeRequest,timeout);

      /* Poll the card slot status. */
      case 6:
        // The first OK three-byte status reply after open sets firstEvent once, guarded by synced,
        // and switches the backlight on.
        byte[] tempResp = getCardStatus(timeout);

        if ((tempResp.length==3) && (tempResp[1] == RESP_OK[0]) && (tempResp[2] == RESP_OK[1]) && (!this.synced)) {
          debugTime("[VerifoneVx610-protocolLayer] WARNING - setting firstEvent true, [synced=true]\n");
          this.firstEvent = true;
          this.synced = true;
          this.transportLayer(BACKLIGHT_ON, timeout + 2000);
        }
        return tempResp;

      /* Poll for card power on. */
      case 10:
      case 11:
        // A new power-on starts a new transaction, so the next PIN prompt captures the amount row
        // again (see getPinPrompt).
        this.sameTransaction = false;
        return this.getAnswerToReset(timeout);

      case 13:
        /*  Release card (lift contacts), return to idle state. */
        return RESP_OK;

      /* Get the boot ROM version. */
      case 14:
        return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

      /*  Display a line of text */
      case 15:
        StringBuffer text = new StringBuffer();
        // Byte 5 is a 1-based column turned into leading spaces, column 3 giving two spaces; byte
        // 6 is the line; the text runs from byte 7 up to but not including the last byte.
        for (int i = 1;i<command[5]; i++) {
          text.append(" ");
        }
        text.append(new String(command,7,command.length-8));
        return displayTextLine(command[6],text.toString(),timeout);

      case 17:
        // Key commands 17 and 35 both go through readKeypad, which chooses the mode from bytes 2
        // and 3.
        return readKeypad(command, timeout, null);

      case 18:
        byte[] response1 = this.transportLayer(BEEP,timeout);
        return vx610ResponseProcessing(response1);

      case 19:
        return STSSerialPortConstants.RESP_OK;

      /* Exchange data with the currently inserted/swiped card. */
      case 20:
        return doExchangeAPDU(command,timeout);

      // Enable background magstripe reading.
      case 25:
        // Enabling also drops any track already held, so command 26 returns only swipes read after
        // this point.
        this.backgroundMagEnabled = true;
        clearMagStripeBuffer();
        return RESP_OK;

      // Get the backgound-read magstripe tracks.
      case 26:
        if (this.backgroundMagEnabled) {
          return readBackgroundTracks();
        } else {
          return SET_BACKGROUND_MSR_ERROR;
        }

      // Disable background magstripe reading.
      case 27:
        clearMagStripeBuffer();
        this.backgroundMagEnabled = false;
        return RESP_OK;

      case 29:
        // Handled like the probe: the payload with RESP_OK appended, or a general error when the
        // reply carries no payload.
        byte[] emvVerResp = this.transportLayer(ENC_PIN_VER,timeout);
        byte[] emvVerStatus = vx610ResponseProcessing(emvVerResp);
        if (emvVerStatus != RESP_OK) {
          return emvVerStatus;
        }
        byte[] retEmvData=extractVx610Data(emvVerResp);
        if((retEmvData!=null) && ((retEmvData.length)>0)){
          byte[] retEmvData1 = new byte[retEmvData.length+2];
          System.arraycopy(retEmvData,0,retEmvData1,0,retEmvData.length);
          retEmvData1[retEmvData1.length - 2] = RESP_OK[0];
          retEmvData1[retEmvData1.length - 1] = RESP_OK[1];
          return retEmvData1;
        }else{
          return SERIAL_PORT_GENERAL_ERROR;
        }

      case 30:
        return doPowerOff(timeout);

      // Wait for key pressed.
      case 35:
        return readKeypad(command,timeout,null);

      // Clear the display.
      case 104:
        return clearDisplay(timeout);

      /* Printer commands */
      case 220:
        // The printer sub-command is byte 2 and its parameter byte 3; for 0x10 the text runs from
        // byte 5 to the byte before last, and for 0x20 byte 3 is the number of half lines to feed.
        switch (command[2]) {
        case 0x01:
          return doSetPrintJustification(command[3]);

        case 0x02:
          return doSetPrintFont(command[3]);

        case 0x03:
          return RESP_OK; // no-op

        case 0x10:
          return printTextLine(new String(command,5,command.length-6),timeout);

        case 0x20:
          return formFeed(command[3],timeout);

        default:
          debugTime("[Verifone-protocolLayer] Unsupported printer command " + APDUCode);
          return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

        }

      /* Perform PIN entry. */
      case 301:
      case 302:
        return doPin(command, timeout);

      case 304:
        return waitForEvent(command,timeout);

      case 305:
        return applicationSelection(command, timeout);

      case 308:
        return selectFromMenu(command, timeout);

      default:
        debugTime("[Verifone-protocolLayer] Unsupported command " + APDUCode);
        return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }
    } catch (Exception e) {
      // Any unexpected exception, such as reading past the end of a short command, becomes an
      // error response instead of escaping to the caller.
      if (isDebugOn()) {
        debugTime("[Verifone-protocolLayer] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  // Device Utilities
  public int getReadMode() {
    // Read mode 1 is the only mode in which getBackgroundTracks reads the stripe.
    return 1;
  }

  public byte[] cardOn() {
    // Recorded before delegating so waitForEvent knows not to restart insertion polling while a
    // card is powered.
    this.cardOn = true;
    return super.cardOn();
  }

  public byte[] cardOff() {
    this.cardOn = false;
    return super.cardOff();
  }

  public String getAddress() {
    if (!this.state) {
      return null;
    }
    try {
      // This can connect: getSocket fetches a socket when none is held, and any failure, including
      // having no socket, gives null.
      return getSocket().getInetAddress().getHostAddress();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Appends a line break and the small-font marker after the language prompt; protected, so a
   * subclass may use other markers.
   */
  protected String addPinPromptControlCharacters(String promptMsg) {
    return promptMsg + NEWLINE_STRING + SMALL_FONT_STRING;
  }
  
  /**
   * Builds the prompt for the PIN pad display<br>
   * Prompt is of the form:<br>
   * <b>Amount</b><br>
   * Second display line<br>
   * language string 09, followed by control characters
   *
   * @return the prompt
   */
  protected String getPinPrompt() {
    // Row 1 is captured only on the first PIN entry of a transaction, so later entries in the same
    // transaction show the same amount even if the row has changed; row 2 is read afresh each
    // time. Powering a card on (commands 10 and 11) ends the transaction.
    if (!this.sameTransaction) {
      this.sameTransaction = true;
      this.amountDuringPin = this.displayedText[0];
    }
    String infoDuringPin = this.displayedText[1];
    // The prompt text is registry language string "09" in the cardholder display's language.
    String promptMsg = this.terminal.registry.getLangString(this.terminal.getCardHolderDisplay().getLanguage(), "09");
    promptMsg = addPinPromptControlCharacters(promptMsg);
    // Parts are joined with NEWLINE_STRING and prefixed by normaliseFontSize; an amount row with
    // no size marker makes the result start with the small-font marker and a line break.
    return normaliseFontSize(amountDuringPin+NEWLINE_STRING+infoDuringPin+NEWLINE_STRING+promptMsg);
  }

  /**
   * Shared by getPinPrompt and protocolLayer: true from the first PIN prompt until the next card
   * power-on.
   */
  private boolean sameTransaction = false;
  private String amountDuringPin = "";

  /**
   * Hook called just before each PIN request; it waits for nothing here.
   */
  protected void delayBeforePinEntry() {
    // No delay needed
  }

  /**
   * This method start pin entry
   * @param pinDataAPDU contains APDU for doing PIN
   * @param timeout timeout value
   * @return response to PIN
   */
  protected byte[] doPin(byte[] pinDataAPDU, int timeout) {
    try {
      debugTime("[Verifone Vx610Driver doPin] pinDataAPDU:" +
                   STSPacking.fromPackedByteSpaced(pinDataAPDU, 0, pinDataAPDU.length) +
                   " Timeout:" + timeout + "\n");
      // -- extract pinData from pinDataAPDU
      byte[] pinData = new byte[pinDataAPDU.length - 6];
      // The PIN data is the APDU without its 5-byte header and final byte; a 20-byte APDU gives 14
      // bytes copied from offset 5.
      System.arraycopy(pinDataAPDU,5,pinData,0,pinData.length);
      debugTime("[Verifone Vx610Driver doPin] pinData:" +
                    STSPacking.fromPackedByteSpaced(pinData, 0, pinData.length) + "\n");
      delayBeforePinEntry();
      byte[] response = checkPIN(pinData,getPinPrompt());
      // The terminal's PIN cancel control overrides the reader: 1 always becomes
      // PIN_TRANSACTION_CANCELLED, and a result starting 0x8E 0x0B becomes PIN_TIME_OUT unless the
      // control is 2.
      int ix = this.terminal.pinVerification.getPinCancelControl();
      debugTime("[VerifoneVx610IPDriver doPIN] checkPIN returns :"
                + STSPacking.fromPackedByte(response, 0, response.length)
                + " getPinCancelControl:" + ix + "\n"
                    );
      if (ix == 1) {
        response = STSPinVerification.PIN_TRANSACTION_CANCELLED;
      } else if ((response[0]==(byte) 0x8e) && (response[1] == 0x0b) && (ix != 2)) {
        response = STSPinVerification.PIN_TIME_OUT;
      }
      return response;
    } catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-doPin] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  /**
   *
   * @param pinData data to be sent to external key pad
   * @param dspMsg display message to be showed
   * @return response to PIN entry
   */
  private byte[] checkPIN(byte[] pinData,String dspMsg) {
    try {
      debugTime("[VerifoneVx610IPDriver checkPIN] dspMsg:" + dspMsg + "\n");

      byte[] response = null;

      // Send the working key data:
      if (pinData.length > 2) {
        // More than two bytes of PIN data means key material is present; it is loaded first using
        // the registry reader timeout, or DEFAULT_LOADKEY_TIMEOUT when that cannot be parsed, and
        // the PIN is then requested in enciphered form.
        int timeout = 0;
        try {
          timeout = Integer.parseInt(this.terminal.registry.getSmartCardReaderTimeout());
        } catch (Exception e) {
          timeout = DEFAULT_LOADKEY_TIMEOUT;
        }
        debugTime("[VerifoneVx610IPDriver checkPIN] -data:" + STSPacking.fromPackedByteSpaced(pinData, 0, pinData.length) + " dspMsg:" + dspMsg + "\n");
        debugTime("[VerifoneVx610IPDriver checkPIN] sendKey with timeout:" + timeout + "\n");
        byte[] resp = sendKey(pinData,timeout);
        debugTime("[VerifoneVx610IPDriver checkPin] : sendKey response"+STSPacking.fromPackedByte(resp, 0, resp.length)+"\n");
        // sendKey hands back the raw reply, so success is checked here on its two trailing digits;
        // anything else ends with a general error before the PIN prompt is shown.
        if ((resp == null) || (resp.length < 2) || (resp[resp.length - 2] != 0x30) || (resp[resp.length - 1] != 0x30)) {
          // return very generic error
          debugTime("[VerifoneVx610IPDriver checkPin] Got bad response to sendKey returning CARD_INTERFACE_GENERAL_ERROR\n");
          return CARD_INTERFACE_GENERAL_ERROR;
        }
      }

      byte[] dspMsgBytes = STSLanguageUtilities.getSafeBytes(dspMsg);

      int dspMsgLength = dspMsgBytes.length;

      // The payload is the 2-byte tag, a 2-byte message length and the message: a 30-byte prompt
      // gives 34, sent as 0x00 0x00 0x22.
      int payloadLength = dspMsgLength + 4;

      ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
      commandStream.write(GET_PIN);

      commandStream.write((byte)(payloadLength/65536));
      commandStream.write((byte)(payloadLength/256));
      commandStream.write((byte)(payloadLength%256));

      if (pinData.length > 2) {
        commandStream.write(ENCYPHERED_TAG);
      } else {
        commandStream.write(PLAINTEXT_TAG);
      }

      // <msg_size_hi><msg_size_lo>

      commandStream.write((byte)(dspMsgLength/256));
      commandStream.write((byte)(dspMsgLength%256));

      // display message text

      commandStream.write(dspMsgBytes);

      // PIN entry waits for the registry PIN verification timeout, not the timeout passed to
      // doPin.
      int pinTimeout = this.terminal.registry.getPinVerificationTimeout();

      byte[] command = commandStream.toByteArray();

      debugTime("[VerifoneVx610IPDriver checkPIN] sending to transportLayer (timeout:" + pinTimeout + ") :" + STSPacking.fromPackedByteSpaced(command, 0,command.length) + "\n");
      // An interrupt already requested skips the exchange, and the result below is then treated
      // like a reader that did not respond.
      if (interruptTransportLayer) {
        response = SERIAL_PORT_NOT_RESPONDING;
      } else {
        // Sent as a customer action command, so a failed or timed-out read sends a cancel to the
        // reader and returns the cancel's reply instead.
        response = this.transportLayer(command,pinTimeout, true);
      }
      debugTime("[VerifoneVx610IPDriver checkPin] transportLayer returns:"+STSPacking.fromPackedByteSpaced(response,0,response.length)+"\n");
      // A reader that did not respond is reported as COMMAND_WAS_CANCELLED when the PIN cancel
      // control is non-zero, and otherwise as TIMEOUT_HAS_EXPIRED.
      if ((response[response.length-2]==SERIAL_PORT_NOT_RESPONDING[0]) && (response[response.length-1]==SERIAL_PORT_NOT_RESPONDING[1])) {
        debugTime("[VerifoneVx610IPDriver checkPin] WARNING SERIAL_PORT_NOT_RESPONDNG\n");
        if (this.terminal.pinVerification.getPinCancelControl()!=0) return COMMAND_WAS_CANCELLED;
        else return TIMEOUT_HAS_EXPIRED;
      }
      debugBytes("[VerifoneVx610IPDriver checkPin] Respone from pin pad:",response,true);

      if ((response == null) || (response.length < 9)) {
        return CARD_INTERFACE_GENERAL_ERROR;
      }
      // Reply layout: 7-byte header with the payload length in bytes 4-6, the payload, then two
      // result digits. A 16-byte payload needs at least 25 bytes, and digits '0' '5' give respCode
      // 5.
      int respLen = ((response[4] & 0xff) * 65536) + ((response[5] & 0xff) * 256) + (response[6] & 0xff);
      if (response.length < 9 + respLen) {
        return SERIAL_PORT_GENERAL_ERROR;
      }
      byte[] payLoad = new byte[respLen];
      System.arraycopy(response,7,payLoad,0,respLen);
      int respCode = ((response[7+respLen] - '0') * 10) + (response[8+respLen] - '0');
      debugTime("[VerifoneVx610 checkPin] respCode:" + respCode + "\n");

      switch (respCode) {
      // A successful PIN and a plaintext PIN both return the payload bytes alone, with no status
      // word appended.
      case 0:  // PIN typed successfully
        return payLoad;

      case 4:  // Plaintext pin
        return payLoad;

      case 1: // reader error
        return CARD_INTERFACE_GENERAL_ERROR;

      case 5: //cancel
        return STSPinVerification.PIN_TRANSACTION_CANCELLED;

      case 9: // pin check failure
        return STSPinVerification.PIN_PAD_FAILURE;

      case 6: // PIN skipped
        return STSPinVerification.PIN_SKIPPED;

      case 7: // Card not present or not fully inserted
        return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;

      default:
        return CARD_INTERFACE_GENERAL_ERROR;

      }
    } catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-checkPIN] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  /**
   * send key to external pin pad
   * @param command key data; byte 2 selects the exponent, the modulus starts at byte 3
   * @param timeout timeout value
   * @return load key response
   */
  private byte[] sendKey(byte[] command, int timeout) {
    debugTime("[VerifoneVx610IPDriver sendKey] Entered with:"+STSPacking.fromPackedByteSpaced(command, 0, command.length)+"\n");
    try {
      // Byte 2 picks the exponent and the modulus is everything from byte 3; the payload adds 12
      // bytes for the TLV framing (exponent tag, length and 4-byte value, modulus tag and length).
      // 131 bytes of key data give a 128-byte modulus and payload 140, sent as 0x00 0x00 0x8C.
      int modulusLength = command.length-3;

      int payloadLength = modulusLength+12;
      debugTime("[VerifoneVx610IPDriver sendKey] modulusLength:" + modulusLength + "\n");
      debugTime("[VerifoneVx610IPDriver sendKey] payloadLength:" + payloadLength + "\n");

      ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
      commandStream.write(LOAD_PIN_KEY);

      // TLV

      commandStream.write((byte)(payloadLength / 65536));
      commandStream.write((byte)(payloadLength / 256));
      commandStream.write((byte)(payloadLength % 256));

      // T="EX" L=00 04 Exponent
      commandStream.write(EXPONENT_TAG);        // EX
      commandStream.write(0);          // length = 4
      commandStream.write(4);          // length = 4

      int exponentIndex = command[2];

      switch (exponentIndex) {
      case 2:
        commandStream.write(EXPONENT_2);
        break;
      case 3:
        commandStream.write(EXPONENT_3);
        break;
      default:
        commandStream.write(EXPONENT_FF);
        break;
      }

      // T="KY" L=XX XX modulus
      commandStream.write(MODULUS_TAG);         // KY
      // The modulus length is two bytes big-endian, so a 256-byte modulus is written as 0x01 0x00.
      commandStream.write((modulusLength / 256) & 0xff); // length MSB
      commandStream.write((modulusLength % 256) & 0xff); // length LSB
      commandStream.write(command,3,modulusLength);  // modulus

      byte[] keyCommand = commandStream.toByteArray();
      debugTime("[VerifoneVx610IPDriver sendKey] :Command " + STSPacking.fromPackedByteSpaced(keyCommand, 0, keyCommand.length) + "\n");
      // The raw reply is returned without conversion; checkPIN reads its status digits itself.
      byte[] response = this.transportLayer(keyCommand,timeout);
      debugTime("[VerifoneVx610IPDriver sendKey] :Response:"+STSPacking.fromPackedByteSpaced(response, 0, response.length)+"\n");
      return response;
    } catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-sendKey] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  /**
   * Polls card status first so a swipe not yet collected is read into track2Data, then returns it
   * as a three-track reply and clears the buffer so the same swipe is not returned twice.
   */
  private byte[] readBackgroundTracks() {
    try {
      getCardStatus(this.globalTimeout);
      byte[] response = build3TrackMSRResponseFromTrack2Response(track2Data); // to be returned
      clearMagStripeBuffer();
      return response;
    } catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-readBackgroundTracks] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  /**
   * Builds track 1 empty, then track 2, then track 3 empty, then RESP_OK. The input is a
   * readTrack2Data-style array whose last two bytes are a status word that is dropped; an input of
   * only two bytes becomes ERROR_TRACK. TRACK2_DATA_EMPTY, for example, gives 11 bytes: three
   * empty track headers and RESP_OK.
   */
  private byte[] build3TrackMSRResponseFromTrack2Response(byte[] track2) {
    try {
      ByteArrayOutputStream response = new ByteArrayOutputStream(track2.length - 2 + 2*EMPTY_TRACK.length);
      response.write(EMPTY_TRACK);
      if (track2.length > 2) {
        response.write(track2,0,track2.length-2);
      } else {
        response.write(ERROR_TRACK);
      }
      response.write(EMPTY_TRACK);
      response.write(STSSerialPortConstants.RESP_OK);
      byte[] responseBytes = response.toByteArray();
      debugBytes("[VerifoneVx610IPDriver-build3TrackMSRResponseFromTrack2Response returns",responseBytes);
      return responseBytes;
    } catch (Exception e) {
      debugTime("[VerifoneVx610IPDriver-build3TrackMSRResponseFromTrack2Response] Unexpected error " + e.getMessage() + "\n");
      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    }
  }

  /**
   * Writes one track entry per selector byte in tracks[start..start+length-1]: value 2 copies
   * track 2 without its trailing status word and any other value gives EMPTY_TRACK, with no status
   * word appended. Selectors 1, 2, 3 give an empty entry, the track 2 entry, then another empty
   * entry.
   */
  private byte[] buildNTrackMSRResponseFromTrack2Response(byte[] track2, byte[] tracks, int start, int length) {
    try {
      debugBytes("[VerifoneVx610IPDriver-buildNTrackMSRResponseFromTrack2Response "+"tracks"+" (start="+start+" length="+length,tracks);
      ByteArrayOutputStream response = new ByteArrayOutputStream(track2.length - 2 + (length-start)*EMPTY_TRACK.length);
      for (int i = start; i < start + length; i++ ) {
        if (tracks[i] == 2) {
          response.write(track2,0,track2.length-2);
        } else {
          response.write(EMPTY_TRACK);
        }
      }
      byte[] responseBytes = response.toByteArray();
      debugBytes("[VerifoneVx610IPDriver-buildNTrackMSRResponseFromTrack2Response returns",responseBytes);
      return responseBytes;                     
    } catch (Exception e) {
      debugTime("[VerifoneVx610IPDriver-build3TrackMSRResponseFromTrack2Response] Unexpected error " + e.getMessage() + "\n");
      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    }
  }

  /**
   * Marks track 2 as absent with the inherited NO_BACKGROUND_MSR value, not with
   * TRACK2_DATA_EMPTY.
   */
  private void clearMagStripeBuffer() {
    this.track2Data = NO_TRACK2_AVAILABLE;
  }

  /**
   * Get card track data from the MSR. Only track 2 is supported.
   *
   * @param trackNo Track number of the card.
   * @return the track data with sentinels, LRC and RESP_OK, RESP_OK if no
   *     track data is available, or an error response.
   */
  public byte[] getTrack(int trackNo) {
    try {
      debugTime("[VerifoneVx610IPDriver getTrack] Entered function with:"+trackNo+"\n");
      if (!this.state) {
        return SERIAL_PORT_GENERAL_ERROR;
      }

      if (trackNo != 2) {
        return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }

      byte[] response = RESP_OK;
      debugTime("[VerifoneVx610IPDriver getTrack]:while true;\n");

      // Without insertion polling nothing else refreshes msr, so a background read is made here,
      // discarding whatever was stored.
      if (!this.cardInsertionStatusPolling.isEnabled()) {
        debugTime("[VerifoneSC500Driver getTrack]:if (!cardInsertionStatusPolling.isEnabled())->getBackgroundTracks \n");
        getBackgroundTracks(true);
      }

      byte[] magStripeData = this.msr;
      // Needs at least 11 bytes ending in RESP_OK, the size of three empty tracks plus the status
      // word.
      if ((magStripeData != null) && (magStripeData.length >= 11) && (magStripeData[magStripeData.length-2] == RESP_OK[0]) && (magStripeData[magStripeData.length-1] == RESP_OK[1])) {
        ByteSubsequence trackInfo = findTrack(magStripeData,trackNo);
        if (trackInfo != null) {
          // extract just the track 2 data
          response = new byte[trackInfo.length + 5];
          // The result is start sentinel, track bytes, end sentinel, an LRC over everything before
          // it and RESP_OK, so a 10-byte track gives 15 bytes.
          System.arraycopy(magStripeData,trackInfo.start,response,1,trackInfo.length);
          response[0] = START_SENTINEL;
          response[response.length-4] = END_SENTINEL;
          response[response.length-3] = calculateLRC(response,0,response.length-3);
          response[response.length-2] = RESP_OK[0];
          response[response.length-1] = RESP_OK[1];
        }
      }
      // msr is consumed on every call, whether or not track 2 was found.
      this.msr = null;
      debugTime("[VerifoneVx610IPDriver getTrack] returns:" + STSPacking.fromPackedByte(response, 0, response.length) + "\n");
      return response;
    } catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[VerifoneVx610IPDriver-getTrack] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  /**
   * XOR of data[start..end-1] with 0x30 ORed into the result: for the two bytes ';' (0x3B) and '?'
   * (0x3F) the XOR is 0x04 and the LRC 0x34.
   */
  private byte calculateLRC(byte[] data, int start, int end) {
    int lrc = 0;
    for (int i = start; i < end; i++) {
      lrc = lrc ^ data[i];
    }
    return (byte) (lrc | 0x30);
  }

  /**
   * Offset and length of one track's data inside a magnetic-stripe reply, as returned by
   * findTrack.
   */
  private class ByteSubsequence {

    public int start;
    public int length;

    public ByteSubsequence(int s, int l) {
      start = s;
      length = l;
    }

  }

  /**
   * Walks 3-byte track headers (status, length high, length low), counting tracks from 1. For 00
   * 00 00 00 00 03 a b c 00 00 00 plus a status word, track 2 is found at offset 6 with length 3.
   * A track whose data would reach or pass the end of the array gives null.
   */
  public ByteSubsequence findTrack(byte[] data,int trackToFind) {
    int offset = 0;
    int track = 1;
    while ((offset + 3) < data.length) {
      int length = (data[offset+1] << 8) + data[offset+2];
      if ((offset+3+length) < data.length) {
        if (track == trackToFind) {
          return new ByteSubsequence(offset+3,length);
        } else {
          offset = offset + length + 3;
          track = track+1;
        }
      } else {
        return null;
      }
    }
    return null;
  }

  /**
   * Index of the count-th start sentinel, counting from 1, or -1 when there are fewer.
   */
  public int findStartSentinel(byte[] data, int count) {
    int found = 0;
    for (int i = 0; i < data.length; i++) {
      if ((data[i] == START_SENTINEL) && (++found == count)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Index of the first end sentinel at or after start, or -1.
   */
  public int findEndSentinel(byte[] data,int start) {
    for (int i = start; i < data.length; i++) {
      if (data[i] == END_SENTINEL) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Position just after the first end sentinel from start, where the LRC sits; -1 when there is no
   * sentinel or it is the last byte.
   */
  public int findLrc(byte[] data, int start) {
    int lrc = findEndSentinel(data,start) + 1;
    if ((lrc > 0) && (lrc < data.length)) {
      return lrc;
    } else {
      return -1;
    }
  }

  /**
   * Countdown of failed background reads; any OK reply resets it to MAXMSRCOUNT, and after 141
   * consecutive failures the stored msr is dropped.
   */
  private int msrCount;
  private final static int MAXMSRCOUNT = 140;
  /**
   * Terminal APDUs that getBackgroundTracks sends through exchangeAPDU to enable and to read
   * background stripe data.
   */
  private final byte[] ENABLE_BACKGROUND_MSR = {(byte)0xff,0x03,0x02,0x01,0x00};
  private final byte[] READ_BACKGROUND_MSR = {(byte)0xff,0x03,0x02,0x02,0x00};

  /**
   * Get track data from MSR if the card reader
   * previously has read an incoming card. Calling this
   * method will not wait for cards to be inserted.
   * @return Reader response data for a read track data command.
   * All bytes in the specification are returned
   * including NAKs and other errors.
   */
  public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
    try {
      debugTime("[VerifoneVx610IPDriver getBackgroundTracks] entered function with " + clearBuffer + "\n");

      // Clearing happens before the open check, so even a call on a closed driver forgets the
      // stored data.
      if (clearBuffer) {
        this.msr = null;
      }

      if (!this.state) {
        return SERIAL_PORT_GENERAL_ERROR;
      }

      if (getReadMode() == 1) {
        debugTime("[VerifoneVx610IPDriver getBackgroundTracks] going to READ_BACKGROUND_MSR ADPU\n");
        byte[] response = this.exchangeAPDU(READ_BACKGROUND_MSR, this.globalTimeout);
        debugTime("[VerifoneVx610IPDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:"+STSPacking.fromPackedByteSpaced(response, 0, response.length)+"\n");
        // A reply ending 0x8E 0x0C leads to one enable command and a single retry of the read.
        if ((response.length > 1) && (response[response.length-2] == (byte) 0x8e) && (response[response.length-1] == 12)) { // Not enabled for this READ_BACKGROUND_MSR command
          this.exchangeAPDU(ENABLE_BACKGROUND_MSR, this.globalTimeout);
          debugTime("[VerifoneVx610IPDriver getBackgroundTracks] ENABLED_BACK_MSR, going to READ_BACKGROUND_MSR ADPU\n");
          response = this.exchangeAPDU(READ_BACKGROUND_MSR, this.globalTimeout);
          debugTime("[VerifoneVx610IPDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:"+STSPacking.fromPackedByteSpaced(response, 0, response.length)+"\n");
        }
        // An OK reply resets the failure count but is stored in msr only if longer than
        // MIN_VALID_MSR_BYTES, so a reply of empty tracks leaves earlier data in place.
        if ((response.length > 1) && (response[response.length-2] == STSSerialPortConstants.RESP_OK[0]) && (response[response.length-1] == STSSerialPortConstants.RESP_OK[1])) {
          this.msrCount = MAXMSRCOUNT; // we've got something so restore the count for subsequent passes.
          if (response.length > MIN_VALID_MSR_BYTES) {
            debugTime("[VerifoneVx610IPDriver getBackgroundTracks] Tracks contain some data, Storing data\n");
            this.msr = response;
          }
          return response;
        } else {
          debugTime("[VerifoneVx610IPDriver getBackgroundTrakcs] decrementing msrcount :"+this.msrCount+" until 0 before clearing mag buffer\n");
          // Starting from 140, the 141st consecutive failure takes the count below zero, clears
          // msr and restarts the count; each failing reply is still returned unchanged.
          this.msrCount--;
          if (this.msrCount < 0) {
            this.msrCount = MAXMSRCOUNT;
            debugTime("[VerifoneVx610IPDriver getBackgroundTrakcs] Reached maximum count storing NULL\n");
            this.msr = null;
          }
          return response;
        }
      } else {
        return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }
    } catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[VerifoneVx610IPDriver-getBackgroundTracks] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  /**
   * Flags a pending PIN request and any waitForEvent loop, then writes a cancel straight to the
   * socket without waiting for a reply, so it can run while another thread is inside the
   * synchronized transportLayer.
   */
  public void interruptTransportLayer() {
    this.interruptTransportLayer = true;
    this.interruptWaitForEvent = true;
    this.sendCancelCommand();
  }
  /**
   * This method execute the passed APDU.
   * @param command apdu as mentioned in STS Unattended Term
   * @param timeout timeout value
   * @return response (RetData from Vx610 APDU Response) to passed APDU
   */
  private byte[] doExchangeAPDU(byte[] command,int timeout) {
    try {
      // cardReader cmd = 0x52,0x51,0x45,0x4d,[3 bytes data length]+command

      int commandLength = command.length;

      // The whole card APDU becomes the payload of an exchange request; a 13-byte APDU follows the
      // length bytes 0x00 0x00 0x0D. Only the reply payload is returned, or the status code when
      // the reply is not OK.
      ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
      commandStream.write(EXCHANGE_DATA);

      commandStream.write((byte) (commandLength / 65536));
      commandStream.write((byte) (commandLength / 256));
      commandStream.write((byte) (commandLength % 256));

      commandStream.write(command);

      byte[] vx610Response = this.transportLayer(commandStream.toByteArray(),timeout);
      return extractVx610Data(vx610Response);
    } catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-doExchangeAPDU] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  private byte[] getAnswerToReset(int timeout) {
    try {
      debugTime("[VerifoneVx610IPDriver getAnswerToReset] Entered function timeout:" + timeout + "\n");

      // A status request comes first; the ATR is fetched only when its status byte, reply byte 7,
      // has the ATR bit set.
      byte[] vx610response = this.transportLayer(CARD_STATUS,timeout);
      byte[] response = vx610ResponseProcessing(vx610response);
      if (response == RESP_OK) {
        this.cardStatus = vx610response[7];
        if ((cardStatus & CARD_HAS_ATR) == CARD_HAS_ATR) {
          debugTime("[VerifoneVx610IPDriver getAnswerToReset]CARD IN SLOT AND ATR -> Send APDU for ATR\n");
          byte[] atrResponse = this.transportLayer(CARD_DATA_GET_ATR,timeout);
          response = vx610ResponseProcessing(atrResponse);
          if (response == RESP_OK) {
            // The ATR data starts at reply byte 11; everything from there to the end is copied,
            // and the last two copied bytes, the reader's status digits, are overwritten with
            // RESP_OK.
            byte[] atr = new byte[atrResponse.length-11];
            System.arraycopy(atrResponse,11,atr,0,atr.length);
            atr[atr.length-2] = RESP_OK[0];
            atr[atr.length-1] = RESP_OK[1];
            debugTime("[VerifoneVx610IPDriver getAnswerToReset] returning ATR:" + STSPacking.fromPackedByte(atr, 0, atr.length) + "\n");
            return atr;
          } else {
            debugTime("[VerifoneVx610IPDriver getAnswerToReset] Error response :" + STSPacking.fromPackedByte(response, 0, response.length) + "\n");
            return response;
          }
        } else {
          // A card in the slot without the ATR bit gives POWER_COULD_NOT_BE_APPLIED_TO_CARD; no
          // card gives CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED.
          if ((cardStatus & CARD_IN_ICC_SLOT) == CARD_IN_SLOT_NO_ATR) {
            debugTime("[VerifoneVx610IPDriver getAnswerToReset] No ATR \n");
            return POWER_COULD_NOT_BE_APPLIED_TO_CARD;
          } else {
            debugTime("[VerifoneVx610IPDriver-getAnswerToReset] CARD NOT IN SLOT\n");
            return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
          }
        }
      }
      return response;
    } catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[VerifoneVx610IPDriver-getAnswerToReset] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  private byte[] getCardStatus(int timeout) {
    try {
      boolean cardin = false;
      debugTime("[VerifoneVx610IPDriver getCardStatus] Entered function\n");

      byte[] vx610response = this.transportLayer(CARD_STATUS,timeout);
      byte[] response = vx610ResponseProcessing(vx610response);
      if (response == RESP_OK) {
        this.cardStatus = vx610response[7];

        // A swipe with track 2 is read into track2Data and then cleared on the reader, before the
        // slot state is reported.
        if ((cardStatus & CARD_SWIPED) == CARD_SWIPED) {
          debugTime("[VerifoneVx610IPDriver getCardStatus] ***************** CARD SWIPED ***********************\n");
          if ((cardStatus & CARD_HAS_TRACK2) == CARD_HAS_TRACK2) {
            debugTime("[VerifoneVx610IPDriver getCardStatus] ***************** CARD HAS TRACK 2 ***********************\n");
            track2Data = readTrack2Data(timeout);
            clearCardReaderTrack2Data(timeout);           // Reset track 2
          } else {
            debugTime("[VerifoneVx610IPDriver getCardStatus] ***************** CARD does NOT have TRACK 2 ***********************\n");
          }
        }

        // The caller only learns whether a card is in the ICC slot; swipe data waits in track2Data
        // for readBackgroundTracks.
        if ((cardStatus & CARD_IN_ICC_SLOT) == CARD_IN_ICC_SLOT) { // Card in ICC slot.
          debugTime("[VerifoneVx610IPDriver getCardStatus] Returns CARD IN\n");
          return RESP_CARD_IN;
        } else {
          debugTime("[VerifoneVx610IPDriver getCardStatus] Returns CARD OUT\n");
          return RESP_CARD_OUT;
        }
      }
      return response;
    } catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[VerifoneVx610IPDriver-getCardStatus] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  /**
   * Returning true makes readTrack2Data skip the first byte and take three fewer bytes; protected
   * so a subclass can choose.
   */
  protected boolean track2DataIncludesSentinels(byte[] data, int start, int length) {
    return false;
  }

  private byte[] readTrack2Data(int timeout) {
    debugTime("[VerifoneVx610IPDriver-readTrack2Data] Entered");
    byte[] sc5000Response = this.transportLayer(CARD_DATA_GET_TRACK2,timeout);
    byte[] resp = vx610ResponseProcessing(sc5000Response);
    // The reply must be OK with tag bytes 0x54 0x32 at 7-8; byte 10 is the track length and the
    // data starts at byte 11. Any other reply gives TRACK2_DATA_EMPTY.
    if ((resp == RESP_OK) && (sc5000Response[7] == (byte) 0x54) && (sc5000Response[8] == (byte) 0x32)) { // "T2"
      int start;
      int length = sc5000Response[10];
      if (length+10 > sc5000Response.length) {
        return TRACK2_DATA_EMPTY;
      }
      debugTime("[VerifoneVx610IPDriver getCardStatus] Length of track 2 data:"+length+"\n");
      if (track2DataIncludesSentinels(sc5000Response,11,length)) {
        // Don't include start and end sentinels
        start = 12;
        length = length - 3;
      } else {
        start = 11;
      }
      debugTime("[VerifoneVx610IPDriver getCardStatus] Taking "+length+" bytes starting at "+start+"\n");
      // The result is read status 0, a two-byte length, the data and RESP_OK: 37 track bytes give
      // a 42-byte array.
      byte[] data = new byte[length+5];
      data[0] = 0; // read status: successful
      data[1] = (byte) (length >> 8); // track length
      data[2] = (byte) length;
      System.arraycopy(sc5000Response,start,data,3,length);
      data[data.length-2] = RESP_OK[0];
      data[data.length-1] = RESP_OK[1];
      debugTime("[VerifoneVx610IPDriver getCardStatus] track 2 data:" + STSPacking.fromPackedByteSpaced(data,0,data.length) + "\n");
      return data;
    }
    debugTime("[VerifoneVx610IPDriver getCardStatus] Bad response to get track2 data:" + STSPacking.fromPackedByteSpaced(resp,0,resp.length) + "\n");
    return TRACK2_DATA_EMPTY;
  }

  /**
   * Sends RESET_WITHOUT_CLS and ignores the reply; getCardStatus and waitForEvent call it after
   * taking track 2 and before polling.
   */
  private void clearCardReaderTrack2Data(int timeout) {
    this.transportLayer(RESET_WITHOUT_CLS,timeout);
  }

  // Display command

  /**
   * The card reader doesn't accept \n for newlines in the display operation
   */
  private String replaceNewlineCharacters(String input) {
    // Each real newline becomes the NEWLINE_STRING marker and other text is kept, so "A", newline,
    // "B" turns into A, the marker, B.
    StringBuffer output = new StringBuffer(input.length() * 2);
    StringTokenizer tokens = new StringTokenizer(input, "\n", true);
    while (tokens.hasMoreTokens()) {
      String nextLine = tokens.nextToken();
      if (nextLine.equals("\n")) {
        output.append(NEWLINE_STRING);
      } else {
        output.append(nextLine);
      }
    }
    return output.toString();
  }

  private boolean splitAndStoreDisplayText(String[] screen,String text,int line) {
    int newlineStringLength = NEWLINE_STRING.length();
    int offset = 0;
    boolean hasAnythingChanged = false;
    while (line <= screen.length) {
      int newline = text.indexOf(NEWLINE_STRING, offset);
      String newText = null;
      if (newline >= 0) {
        newText = text.substring(offset, newline);
      } else {
        newText = text.substring(offset);
      }
      if (!newText.equals(screen[line-1])) {
        hasAnythingChanged = true;
      }
      screen[line-1] = newText;
      if (newline >= 0) {
        offset = newline + newlineStringLength;
        line++;
      } else {
        return hasAnythingChanged;
      }
    }
    return hasAnythingChanged;
  }

  /**
   * This method use card reader APDU to display a string
   * @param line (1-4)
   * @param str the string to be displayed
   * @param timeout timeout value
   *
   */
  private byte[] displayTextLine(int line,String str,int timeout) {
    debugTime("*********  DISPLAY TEXT LINE **********:line:" + line + " str:" + str + "\n");

    // Separate the input string
    str = replaceNewlineCharacters(str);
    if (line > this.displayedText.length) {
      return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    }
    if (line == 0) {
      return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    }
    
    boolean hasAnythingChanged = splitAndStoreDisplayText(this.displayedText,str,line);
    // Nothing is sent when every affected row already holds the same text.
    if (!hasAnythingChanged) {
      return RESP_OK;
    }
    return displayTextLines(this.displayedText,timeout);
  }

  private byte[] displayTextLines(String[] displayedText, int timeout) {
    debugTime("[VerifoneVx610IPDriver-displayTextLines]\n");
    try {
      ByteArrayOutputStream displayedTextBuffer = new ByteArrayOutputStream();
      // Rows are joined with NEWLINE, and only row 1 gets the prefix from prefixForDisplayedText.
      for (int i = 0; i < displayedText.length; i++) {
        if (i == 0) {
          // Assume this text starts at the start of the line
          displayedTextBuffer.write(STSLanguageUtilities.getSafeBytes(prefixForDisplayedText(displayedText[i])));
        } else {
          displayedTextBuffer.write(NEWLINE);
        }
        displayedTextBuffer.write(STSLanguageUtilities.getSafeBytes(displayedText[i]));
      }
      int commandLength = displayedTextBuffer.size();
      // cardReader cmd = 0x52,0x51,0x44,0x4d,[3 bytes data length]+text
      ByteArrayOutputStream command = new ByteArrayOutputStream();
      command.write(DISPLAY_MESSAGE);
      // Three-byte big-endian length; ByteArrayOutputStream.write(int) keeps only the low 8 bits,
      // so a 300-byte buffer is sent as 0x00 0x01 0x2C.
      command.write((commandLength / 65536));
      command.write((commandLength / 256));
      command.write((commandLength % 256));
      command.write(displayedTextBuffer.toByteArray());

      byte[] response = this.transportLayer(command.toByteArray(), timeout);
      return vx610ResponseProcessing(response);
    } catch (IOException e) {
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  /**
   * Clear the existing text from the display
   */
  private byte[] clearDisplay(int timeout) {
    debugTime("[VerifoneVx610 - clearDisplay] Entered function\n");
    try {
      this.displayedText[0] = "                ";
      for (int i = 1; i < this.displayedText.length; i++) {
        this.displayedText[i] = "";
      }
      // The screen is cleared by showing a message made only of the NEWLINE marker, whose three
      // bytes match the fixed length 0x00 0x00 0x03.
      ByteArrayOutputStream command = new ByteArrayOutputStream();
      command.write(DISPLAY_MESSAGE);
      command.write(0);
      command.write(0);
      command.write(3);
      command.write(NEWLINE);
      byte[] response = this.transportLayer(command.toByteArray(),timeout);
      return vx610ResponseProcessing(response);
    } catch (IOException e) {
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  // Printing formatting constants

  private byte[] defaultPrintJustification = NONE;
  /**
   * Justification and font written before every printed line, changed by printer sub-commands 0x01
   * and 0x02; large font with no justification until then.
   */
  private byte[] defaultPrintFont = LARGE_FONT;

  private byte[] printTextLine(String str,int timeout) {
    debugTime("[VerifoneVx610IPDriver-printTextLine] " + str + "\n");
    try {
      ByteArrayOutputStream payload = new ByteArrayOutputStream(str.length() + 10);
      // Every line begins with the current justification and font markers, and a line not already
      // ending in the NEWLINE marker gets one, so "Total" prints as those markers, Total and a
      // line break.
      writeVerifoneFormattedPrint(payload,str);
      if (!str.endsWith(NEWLINE_STRING)) {
        payload.write(NEWLINE,0,NEWLINE.length);
      }
      // With print-on-eject the line is only buffered and RESP_OK returned, unless a full buffer
      // had to be printed first and that failed.
      if (this.printOnEject) {
        return addToPendingBytes(payload,false,timeout);
      } else {
        return sendPrintCommand(payload.toByteArray(),timeout);
      }
    } catch (IOException e) {
      debugError("[VerifoneVx610IPDriver-printTextLine]",e);
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  private byte[] sendPrintCommand(byte[] printData,int timeout) {
    int commandLength = printData.length;
    ByteArrayOutputStream command = new ByteArrayOutputStream();
    command.write(PRINT_MESSAGE,0,PRINT_MESSAGE.length);
    command.write((byte)(commandLength / 65536));
    command.write((byte)(commandLength / 256));
    command.write((byte)(commandLength % 256));
    command.write(printData,0,printData.length);

    // Out of paper on the first attempt resends the same command once; a second out-of-paper or
    // any other status is returned as is, so at most two attempts are made.
    int attempt = 1;
    byte[] response;
    byte[] sc5000resp;
    do { // retry once if out of paper
      response = this.transportLayer(command.toByteArray(),timeout);
      sc5000resp = vx610ResponseProcessing(response);
      if ((attempt < 2) && (sc5000resp[0] == PRINTER_OUT_OF_PAPER[0]) && (sc5000resp[1] == PRINTER_OUT_OF_PAPER[1])) {
        attempt++;
        debugTime("PRINTER_OUT_OF_PAPER\n");
      } else {
        break;
      }
    } while (true);
    return sc5000resp;
  }

  private byte[] addToPendingBytes(ByteArrayOutputStream newBytes,boolean forceSendCommand,int timeout) {
    return addToPendingBytes(newBytes.toByteArray(),forceSendCommand,timeout);
  }

  private byte[] addToPendingBytes(byte[] newBytes,boolean forceSendCommand,int timeout) {
    if (isDebugOn()) {
      debugBytes("[VerifoneVx610IPDriver-addToPendingBytes] forceSendCommand=" + forceSendCommand + " timeout=" + timeout, newBytes);
    }
    try {
      // A batch that would pass MAX_PRINTABLE_CHARACTERS is printed first: with 450 bytes pending
      // and 60 new, the 450 go out and the 60 start a new batch. If that print fails, its error is
      // returned and the new bytes are not buffered.
      if (pendingPrintText.size()+newBytes.length > MAX_PRINTABLE_CHARACTERS) {
        if (isDebugOn()) {
          debugTime("[VerifoneVx610IPDriver-addToPendingBytes] Printing existing buffer " + pendingPrintText.size() + "+" + newBytes.length + ">" + MAX_PRINTABLE_CHARACTERS + "");
        }
        byte[] response = sendPendingBytes(timeout);
        if ((response.length >= 2) && (response[response.length - 2] == RESP_OK[0]) && (response[response.length - 1] == RESP_OK[1])) {
          // no error
        } else {
          return response;
        }
      }
      if (isDebugOn()) {
        debugTime("[VerifoneVx610IPDriver-addToPendingBytes] Adding new characters");
      }
      pendingPrintText.write(newBytes);
      // forceSendCommand prints the buffer, new bytes included, straight away, as form feeds do.
      if (forceSendCommand) {
        return sendPendingBytes(timeout);
      } else {
        return RESP_OK;
      }
    } catch (IOException e) {
      debugError("[VerifoneVx610IPDriver-addPendingBytes]",e);
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  private byte[] sendPendingBytes(int timeout) throws IOException {
    debugTime("[VerifoneVx610IPDriver-sendPendingBytes]");
    byte[] response;
    try {
      response = sendPrintCommand(pendingPrintText.toByteArray(),timeout);
    } finally {
      // The buffer is emptied even when sending throws, so the same text is never sent twice.
      pendingPrintText.reset();
    }
    debugBytes("[VerifoneVx610IPDriver-sendPendingBytes] returned",response);
    return response;
  }

  private byte[] formFeed(int halfLines,int timeout) {
    debugTime("[VerifoneVx610IPDriver-formFeed] halfLines=" + halfLines + " timeout=" + timeout);
    // One NEWLINE marker per two half lines, rounded up: 5 gives three markers, and 255 (0xFF) is
    // taken as 14 half lines, seven markers.
    StringBuffer lines = new StringBuffer();
    if ((halfLines & 0xff) == 255) {
      halfLines = 14;
    }
    for (int i = 0; i < halfLines; i+=2) {
      lines.append(NEWLINE_STRING);
    }
    // With print-on-eject the markers are appended raw, without justification or font, and the
    // whole buffer is printed at once; otherwise they go out as an ordinary print line.
    if (this.printOnEject) {
      return addToPendingBytes(lines.toString().getBytes(),true,timeout);
    } else {
      return printTextLine(lines.toString(),timeout);
    }
    
  }

  //Application Selection

  private byte[] applicationSelection(byte[] command, int timeout) {
    try {
      // Under 19 bytes there is no room for the AID list, which getAIDList reads from offset 19.
      if (command.length < 19) {
        return INVALID_INSTRUCTION;
      }
      Vector aidList = getAIDList(command);
      byte[] payload = getAIDPayload(MENU_HEADER,aidList);
      ByteArrayOutputStream request = new ByteArrayOutputStream();
      request.write(APPL_SELECTION);
      request.write((byte)(payload.length / 65536));
      request.write((byte)(payload.length / 256));
      request.write((byte)(payload.length % 256));
      request.write(payload);
      // Bytes 6-9 hold the selection timeout as a 32-bit big-endian value used unchanged as the
      // transport timeout: 0x00 0x00 0x75 0x30 gives 30000.
      int appSelTimeout = ((command[6] & 0xff) << 24) + ((command[7] & 0xff) << 16) + ((command[8] & 0xff) << 8) + (command[9] & 0xff);
      // As a customer action command, a failed read sends a cancel to the reader; a not-responding
      // result is then reported as TIMEOUT_HAS_EXPIRED.
      byte[] response = this.transportLayer(request.toByteArray(),appSelTimeout,true);
      if ((response[response.length-2]==SERIAL_PORT_NOT_RESPONDING[0]) && (response[response.length-1]==SERIAL_PORT_NOT_RESPONDING[1])) {
        debugTime("[VerifoneVx610IPDriver-applicationSelection] WARNING - SERIAL_PORT_NOT_RESPONDING sendCancelIfRequired\n");
        return TIMEOUT_HAS_EXPIRED;
      }
      return this.appSelResponseProcessing(response);
    } catch (IOException e) {
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  /**
   * A successful reply must carry exactly two payload bytes, the chosen item's two-digit number
   * from getAIDPayload; the second digit minus '1' gives the zero-based index, so item 03 returns
   * 2 followed by RESP_OK.
   */
  private byte[] appSelResponseProcessing(byte[] vx610Response) {
    byte[] resp = vx610ResponseProcessing(vx610Response);
    if (resp != RESP_OK) {
      return resp;
    }
    int respLen = ((vx610Response[4] & 0xff) * 65536) + ((vx610Response[5] & 0xff) * 256) + (vx610Response[6] & 0xff);
    if (vx610Response.length < 7 + respLen) {
      return SERIAL_PORT_GENERAL_ERROR;
    }
    if (respLen != 2) {
      return CARD_INTERFACE_GENERAL_ERROR;
    }
    byte[] appSelResponse = new byte[3];
    appSelResponse[0] = (byte) (vx610Response[8] - '1');
    appSelResponse[1] = RESP_OK[0];
    appSelResponse[2] = RESP_OK[1];
    return appSelResponse;
  }

  /**
   * The payload is the header tag with a two-byte length and the header text, then each item as a
   * two-digit ASCII number counting from 01, a two-byte length and its bytes; the third AID is
   * numbered 03.
   */
  private byte[] getAIDPayload(byte[] header, Vector aidList) throws IOException {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    payload.write(MENU_HEADER_TAG);
    payload.write(header.length/256);
    payload.write(header.length%256);
    payload.write(header);
    int ix = 0;
    for (Enumeration e = aidList.elements(); e.hasMoreElements(); ) {
      byte[] item = ((ByteArrayOutputStream) e.nextElement()).toByteArray();
      payload.write('0'+((ix+1)/10));
      payload.write('0'+((ix+1)%10));
      payload.write(item.length/256);
      payload.write(item.length%256);
      payload.write(item);
      ix++;
    }
    return payload.toByteArray();
  }


  private int indexOf(byte[] data,int pos,char val) {
    for (int ix = pos; ix < data.length; ix++) {
      if (data[ix] == val) {
        return ix;
      }
    }
    return -1;
  }

  /**
   * AIDs are comma-separated from offset 19 up to the byte before last, and a backslash before a
   * comma escapes it: A,B\,C followed by the final byte yields two items, A and B,C.
   */
  private Vector getAIDList(byte[] command) {
    Vector result = new Vector();
    int startPos = 19;
    int searchPos = startPos;
    while (startPos < command.length-1) {
      int endPos = indexOf(command, searchPos, ',');
      if (endPos == -1) {
        endPos = command.length-1;
      }
      // An escaped comma is not a separator: the search resumes after it while startPos stays
      // where it was.
      if ((endPos < command.length-1) && (endPos > 0) && (command[endPos-1] == '\\')) {
        searchPos = endPos + 1;
        continue;
      }
      ByteArrayOutputStream item = new ByteArrayOutputStream();
      int ix = 0;
      for (int iy = startPos; iy < endPos; iy++) {
        if ((iy+1 < endPos) && (command[iy] == '\\') && (command[iy+1] == ',')) {
          // Escaped comma
          ;
        } else {
          item.write(command[iy]);
          ix++;
        }
      }
      result.addElement(item);
      startPos = endPos + 1;
      searchPos = startPos;
    }
    return result;
  }

  private byte[] selectFromMenu(byte[] command,int timeout) {
    try {
      if (command.length < 12) {
        return INVALID_INSTRUCTION;
      }
      Vector aidList = getMenuList(command);
      // Unlike application selection, the menu title comes from the command instead of
      // MENU_HEADER, and a bad title length arrives as the STSCardReaderException caught below.
      byte[] payload = getAIDPayload(getMenuHeader(command),aidList);
      ByteArrayOutputStream request = new ByteArrayOutputStream();
      request.write(APPL_SELECTION);
      request.write((byte)(payload.length / 65536));
      request.write((byte)(payload.length / 256));
      request.write((byte)(payload.length % 256));
      request.write(payload);
      int appSelTimeout = ((command[6] & 0xff) << 24) + ((command[7] & 0xff) << 16) + ((command[8] & 0xff) << 8) + (command[9] & 0xff);
      byte[] response = this.transportLayer(request.toByteArray(),appSelTimeout,true);
      if ((response[response.length-2]==SERIAL_PORT_NOT_RESPONDING[0]) && (response[response.length-1]==SERIAL_PORT_NOT_RESPONDING[1])) {
        debugTime("[VerifoneVx610IPDriver-applicationSelection] WARNING - SERIAL_PORT_NOT_RESPONDING sendCancelIfRequired\n");
        return TIMEOUT_HAS_EXPIRED;
      }
      return this.appSelResponseProcessing(response);
    } catch (IOException e) {
      return new STSCardReaderException(e.toString()).getErrorResponse();
    } catch (STSCardReaderException e) {
      return e.getErrorResponse();
    }
  }


  /**
   * The title length is byte 6 and the title starts at byte 7; it must end before the command's
   * last byte, otherwise INVALID_INSTRUCTION is thrown. A length of 5 needs a command longer than
   * 13 bytes.
   */
  private byte[] getMenuHeader(byte[] command) throws STSCardReaderException {
    int offset = 5; // command header first 5 bytes are standard;
    int length = command[offset+1];
    if (offset+2+length < command.length-1) {
      byte [] result = new byte [length];
      System.arraycopy(command, offset + 2, result, 0, result.length);
      return result;
    } else {
      throw new STSCardReaderException(INVALID_INSTRUCTION);
    }
  }

  /**
   * Items start after the title and one further byte; each is a code-table byte, a length byte and
   * the text. Parsing stops within the last three bytes of the command or at an item that would
   * run to its end.
   */
  private Vector getMenuList(byte[] command) {
    Vector result = new Vector();
    int offset = 5; // command header first 5 bytes are standard;
    offset += 2 + (command[offset+1] & 0xff) + 1;
    for(int length; offset < command.length - 3; ) {
      int codetable = command[offset] & 0xff;
      length = command[offset+1] & 0xff;
      if (offset+2+length >= command.length) {
        break;
      }
      ByteArrayOutputStream item = new ByteArrayOutputStream(length);
      item.write(command,offset+2,length);
      result.addElement(item);
      offset+= 2 + length;
    }
    return result;
  }

  /**
   * Waits for a key press, a card swipe or a card insertion on the card reader.
   *
   * @param command byte 3 holds the events to wait for
   * @param timeout timeout in milliseconds
   * @return the event response, TIMEOUT_HAS_EXPIRED, COMMAND_WAS_CANCELLED or an error response
   */
  private byte[] waitForEvent(byte[] command, int timeout) {
    // Insertion polling is stopped for the whole wait and restarted in the finally block only
    // while listeners exist and no card is powered on.
    cardInsertionStatusPolling.stop();
    interruptWaitForEvent = false;
    try {
      int targetEvents = command[3];
      // Before the loop the reader's track 2 is cleared and one status reply is read and
      // discarded.
      clearCardReaderTrack2Data(timeout);
      if (canCardStatusReturnKeyPress()) {
        transportLayer(CARD_STATUS_EXTENDED,timeout);
      } else {
        transportLayer(CARD_STATUS,timeout);
      }
      long endTime = System.currentTimeMillis() + timeout;
      int vx610events;
      do {
        byte[] vx610response;
        byte[] stsResponse;
        long now = System.currentTimeMillis();
        if (now >= endTime) {
          return TIMEOUT_HAS_EXPIRED;
        } else if (this.interruptWaitForEvent) {
          return COMMAND_WAS_CANCELLED;
        }
        // Each poll waits for the remaining time but never less than globalTimeout, so a poll
        // begun near the deadline can run past it by up to globalTimeout.
        int nextTimeout = (int) (endTime-now);
        if (nextTimeout < this.globalTimeout) {
          nextTimeout = this.globalTimeout;
        }
        if (canCardStatusReturnKeyPress()) {
          vx610response = transportLayer(CARD_STATUS_EXTENDED,nextTimeout);
        } else {
          vx610response = transportLayer(CARD_STATUS,nextTimeout);
        }
        // A reply under 10 bytes cannot hold header, status byte and result digits, so it is
        // converted to a status code and ends the wait.
        if (vx610response.length < 10) {
          stsResponse = vx610ResponseProcessing(vx610response);
          return stsResponse;
        }
        vx610events = vx610response[7] & 0xff;
        // Per poll the order is Enter key, cancel key, swipe, then card insertion; an event not
        // requested in targetEvents is ignored and polling goes on.
        if (((vx610events & ENTER_KEY_PRESSED) != 0) && ((targetEvents & STS_EVENT_KEY) != 0)) {
          // key pressed event, enter key (carriage return)
          stsResponse = new byte[] {4,13,RESP_OK[0],RESP_OK[1]};
          return stsResponse;
        }
        if (((vx610events & 0x80) != 0) && ((targetEvents & STS_EVENT_KEY) != 0)) {
          byte keyCode = 0;
          // Other keys count only when bytes 8-9 hold the key block tag and the key code at byte
          // 12 is 0x1B; other key codes are ignored.
          if ((vx610response.length > 13) && (vx610response[8] == (byte) 'K') && (vx610response[9] == (byte) 'P')) {
            keyCode = vx610response[12];
          }
          if (keyCode == 0x1b) { // CANCEL key
            stsResponse = new byte[] {4,keyCode,RESP_OK[0],RESP_OK[1]};
            return stsResponse;
          }
        }
        if (((vx610events & CARD_HAS_TRACK2) != 0) && ((targetEvents & STS_EVENT_SWIPED) != 0)) {
          // A swipe reply is event code 2 followed by the three-track reply built from track 2,
          // whose own RESP_OK ends the array.
          byte[] msrData = build3TrackMSRResponseFromTrack2Response(readTrack2Data(timeout));
          clearCardReaderTrack2Data(timeout);
          byte[] response = new byte[msrData.length+1];
          response[0] = 2; // card swiped event
          System.arraycopy(msrData,0,response,1,msrData.length);
          return response;
        }
      } while (((vx610events & CARD_IN_ICC_SLOT) == 0) || ((targetEvents & STS_EVENT_ICC) == 0));
      // card inserted event
      return new byte[] {1,RESP_OK[0],RESP_OK[1]};
    } finally {
      // Runs on every exit, including timeouts, cancels and exceptions.
      if (this.eventListeners.size() > 0 && !this.cardOn) {
        this.cardInsertionStatusPolling.start();
      }
    }
  }

  /**
   * Byte 2 must be 0 and byte 3 picks the mode: 0 a single keystroke, 1 or 3 digit entry, 2 or 4
   * the same with the currency field; modes 3 and 4 also carry a default value.
   */
  private byte[] readKeypad(byte[] command, int timeout, String defaultValue) {
    if (command[2] != 0) {
      return INVALID_PARAMETERS;
    }
    switch (command[3]) {
    case 0:
      return readKeystroke(command, timeout);
    case 1:
    case 3:
      return readKeypadSecure(command, timeout, false);
    case 2:
    case 4:
      return readKeypadSecure(command, timeout, true);
    default:
      return INVALID_PARAMETERS;
    }
  }

  /**
   * @return the key pressed followed by RESP_OK, or an error response
   */
  private byte[] readKeystroke(byte[] command, int timeout) {
    // The keypad timeout is in whole seconds: the transport timeout divided by 1111 and at least
    // 1, or for an 8-byte command the milliseconds in bytes 5-6 divided by 1000. The transport
    // timeout is then raised to at least 1100 ms per keypad second: 6000 ms gives 5 s and stays
    // 6000, while 0x27 0x10 in the command gives 10 s and 11000 ms.
    int timeout2 = timeout / 1111;
    if (timeout2 <= 0) {
      timeout2 = 1;
    }

    // Read the timeout value if the command is 8 bytes long

    if (command.length == 8) {
      timeout2 = ((((command[5] & 0xFF) << 8) | (command[6] & 0xFF)) / 1000);
    }

    if (timeout < timeout2*1100) {
      timeout = timeout2*1100; // to deal with slower readers
    }
    return readKeystroke(timeout2,timeout);
  }

  private byte[] readKeystroke(int keypadTimeout, int transportTimeout) {
    try {
      ByteArrayOutputStream vx610command = new ByteArrayOutputStream();

      // The keypad timeout is sent as decimal text in a TO field: 15 s gives payload length 0x00
      // 0x00 0x06, then the tag, 0x00 0x02 and the characters 1 and 5.
      byte[] timeout2Bytes = STSLanguageUtilities.getSafeBytes(Integer.toString(keypadTimeout));
      vx610command.write(WAIT_FOR_KEY);
      vx610command.write(0xFF & ((4+timeout2Bytes.length) >> 16));
      vx610command.write(0xFF & ((4+timeout2Bytes.length) >> 8));
      vx610command.write(0xFF & ((4+timeout2Bytes.length) >> 0));
      vx610command.write(GETKEY_TIMEOUT);
      vx610command.write(0xFF & (timeout2Bytes.length >> 8));
      vx610command.write(0xFF & (timeout2Bytes.length >> 0));
      vx610command.write(timeout2Bytes);

      byte[] vx610response = this.transportLayer(vx610command.toByteArray(),transportTimeout);
      byte[] stsResponse = vx610ResponseProcessing(vx610response);
      if ((stsResponse[0] != RESP_OK[0]) || (stsResponse[1] != RESP_OK[1])) {
        return stsResponse;
      }
      byte[] vx610key = extractVx610Data(vx610response);
      if ((vx610key != null) && (vx610key.length >= 2)) {
        stsResponse = new byte[3];
        // The first two payload characters are packed into one byte with STSPacking.toPackedByte;
        // some reader codes are then mapped to the negative STS key codes and other values pass
        // through.
        STSPacking.toPackedByte(stsResponse,0,STSLanguageUtilities.getByteString(vx610key),0,2);
        stsResponse[1] = RESP_OK[0];
        stsResponse[2] = RESP_OK[1];
        // Map the reader's key codes to STS key codes
        switch (stsResponse[0]) {
        case (byte) 0xc1:
          stsResponse[0] = -6;
          break;

        case (byte) 0xc2:
          stsResponse[0] = -5;
          break;

        case (byte) 0xc3:
          stsResponse[0] = -4;
          break;

        case (byte) 0xc4:
          stsResponse[0] = -3;
          break;

        case 0x6e:
          stsResponse[0] = -16;
          break;

        case 0x6f:
          stsResponse[0] = -11;
          break;

        case 0x7a:
          stsResponse[0] = -15;
          break;

        case 0x7b:
          stsResponse[0] = -14;
          break;

        case 0x7c:
          stsResponse[0] = -13;
          break;

        case 0x7d:
          stsResponse[0] = -12;
          break;

        default:
          break;
        }
        return stsResponse;
      } else {
        return SERIAL_PORT_GENERAL_ERROR;
      }
    } catch (IOException neverHappens) {
      return SERIAL_PORT_GENERAL_ERROR;
    } catch (STSPackingException e) {
      return SERIAL_PORT_GENERAL_ERROR;
    }
  }

  /**
   * Last field of every readKeypadSecure payload; protected so a subclass can send a different
   * one.
   */
  protected byte[] getGetKeyMaxDigits() {
    return GETKEY_MAX_DIGITS;
  }

  /**
   * @return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
   *         or STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
   *         or STSSerialPortConstants.CANCELLED_BY_USER;
   *         or STSSerialPortConstants.RESP_OK;
   *         or the entered keys followed by RESP_OK
   */
  private byte[] readKeypadSecure(byte[] command, int timeout, boolean currency) {
    ByteArrayOutputStream prompt = new ByteArrayOutputStream();
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // Default keypad timeout in seconds, derived as in readKeystroke.
    int timeout2 = timeout / 1111;
    if (timeout2 <= 0) {
      timeout2 = 1;
    }
    try {
      String defaultValue = null;
      // From byte 5: for modes 3 and 4 a length byte and default value, then a count of prompt
      // strings each with a length byte, a count of text strings the same way, the echo line, and
      // optionally a two-byte millisecond timeout. Prompts are joined with NEWLINE, and a command
      // that runs out of bytes gives INVALID_PARAMETERS.
      int index = 5;
      int echoLine;
      try {
        if ((command[3] == 3) || (command[3] == 4)) {
          int length = command[index++];
          byte[] bytes = new byte[length];
          System.arraycopy(command, index, bytes, 0, length);
          defaultValue = new String(bytes);
          index += length;
        }
        int promptCount = command[index++];
        for (int i = 1; i <= promptCount; ++i) {
          int promptLength = command[index++];
          prompt.write(command, index , promptLength);
          if (i < promptCount) {
            prompt.write(NEWLINE);
          }
          index += promptLength;
        }
        int textCount = command[index++];
        for (int i = 1; i <= textCount; ++i) {
          int textLength = command[index++];
          text.write(command, index, textLength);
          if (i < textCount) {
            text.write(NEWLINE);
          }
          index += textLength;
        }
        echoLine = command[index++];
        if (index < command.length) {
          timeout2 = (((command[index] & 0xFF) << 8) | (command[index+1] & 0xFF));
          timeout2 = timeout2 / 1000;
          index += 2;
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        return INVALID_PARAMETERS;
      }
      // The echo line is sent as decimal text behind a fixed length of one byte, so only values up
      // to 9 fit.
      if ((echoLine) > 9) {
        return INVALID_PARAMETERS;
      }

      if (timeout < timeout2*1100) {
        timeout = timeout2*1100; // to deal with slower readers
      }

      // Payload fields in order: optional default value, optional currency field, echo line,
      // timeout in seconds, prompt text, maximum digits; the prompt passes through
      // normaliseFontSize and then convertSTSPromptEscapes.
      ByteArrayOutputStream vx610payload = new ByteArrayOutputStream();

      ByteArrayOutputStream vx610command = new ByteArrayOutputStream();

      if ((defaultValue != null) && (defaultValue.length() > 0)) {
        vx610payload.write(GETKEY_DEFAULT_VALUE);
        byte[] value = STSLanguageUtilities.getSafeBytes(defaultValue);
        vx610payload.write(0xFF & (value.length >> 8));
        vx610payload.write(0xFF & (value.length >> 0));
        vx610payload.write(value);
      }
      if (currency) {
        vx610payload.write(GETKEY_CURRENCY);
      }
      vx610payload.write(GETKEY_LINE_NUMBER);

      vx610payload.write(STSLanguageUtilities.getSafeBytes(Integer.toString(echoLine)));

      vx610payload.write(GETKEY_TIMEOUT);
      byte[] value = STSLanguageUtilities.getSafeBytes(Integer.toString(timeout2));
      vx610payload.write(0xFF & (value.length >> 8));
      vx610payload.write(0xFF & (value.length >> 0));
      vx610payload.write(value);

      vx610payload.write(GETKEY_DISPLAY_TEXT);
      value = convertSTSPromptEscapes(normaliseFontSize(prompt.toString()));
      vx610payload.write(0xFF & (value.length >> 8));
      vx610payload.write(0xFF & (value.length >> 0));
      vx610payload.write(value);

      vx610payload.write(getGetKeyMaxDigits());

      vx610command.write(GET_KEY_INPUT);

      vx610command.write(0xFF & (vx610payload.size() >> 16));
      vx610command.write(0xFF & (vx610payload.size() >> 8));
      vx610command.write(0xFF & (vx610payload.size() >> 0));
      vx610command.write(vx610payload.toByteArray());

      byte[] vx610response = this.transportLayer(vx610command.toByteArray(),timeout);

      byte[] stsResponseCode = vx610ResponseProcessing(vx610response);

      if ((stsResponseCode[0] != RESP_OK[0]) || (stsResponseCode[1] != RESP_OK[1])) {
        return stsResponseCode;
      }

      byte[] keys = extractVx610Data(vx610response);

      // A payload ending in CANCEL_KEY means the user cancelled, and exactly two bytes means
      // nothing was entered; otherwise the last two payload bytes are replaced by RESP_OK, so a
      // 6-byte payload returns its first four bytes followed by RESP_OK.
      if ((keys.length >= 2) && (keys[keys.length-2] == CANCEL_KEY[0]) && (keys[keys.length-1] == CANCEL_KEY[1])) {
        return CANCELLED_BY_USER;
      }

      if (keys.length==2 && keys[0] == RESP_OK[0] && keys[1] == RESP_OK[1]){
        return RESP_OK;
      }
      
      if (keys.length == 2) {
        return RESP_OK;    // nothing entered
      }

      if (keys.length == 1) {
        return SERIAL_PORT_GENERAL_ERROR;
      }

      keys[keys.length-2] = RESP_OK[0];
      keys[keys.length-1] = RESP_OK[1];
      return keys;
    } catch (IOException neverHappens) {
      return SERIAL_PORT_GENERAL_ERROR;
    }
  }

  private byte[] convertSTSPromptEscapes(String input) {
    ByteArrayOutputStream converted = new ByteArrayOutputStream(input.length() + 20);
    try {
      writeVerifoneFormattedPrompts(converted,input);
    } catch (IOException e) {
      // can't happen
    }
    return converted.toByteArray();
  }

  /**
   * Escape byte that introduces a formatting code in print text and a prompt number in key-entry
   * prompts.
   */
  public static final byte ESCAPE = 27;

  public static final byte[] PROMPT = {'\\','P'};

  /**
   * Copies the text unchanged except that each ESCAPE byte and the byte after it become the PROMPT
   * bytes plus that second byte as three decimal digits: ESCAPE followed by 0x07 becomes PROMPT,
   * 0, 0, 7.
   */
  private void writeVerifoneFormattedPrompts(OutputStream out, String stsText) throws IOException {
    debugTime("[VerifoneVx610-writeVerifoneFormattedText] Convert " + stsText + "\n");
    byte[] stsBytes = STSLanguageUtilities.getSafeBytes(stsText);
    for (int start = 0, escape = 0; escape >= 0 && start < stsBytes.length; start = escape+2) {
      escape = start;
      while ((escape < stsBytes.length) && (stsBytes[escape] != ESCAPE)) {
        escape++;
      }
      if (escape >= stsBytes.length) {
        out.write(stsBytes, start, stsBytes.length-start);
        return;
      }
      int prompt = stsBytes[escape+1] & 0xff;
      out.write(stsBytes, start, escape-start);
      out.write(PROMPT);
      out.write('0'+(prompt/100)%10);
      out.write('0'+(prompt/10)%10);
      out.write('0'+prompt%10);
    }
  }

  /**
   * Only the stored default changes; it applies from the next printed line.
   */
  private byte[] doSetPrintJustification(int justification) {
    switch (justification) {
    case 0: // None
      this.defaultPrintJustification = NONE;
      break;
    case 1:
      this.defaultPrintJustification = CENTRE_TEXT;
      break;
    case 2:
      this.defaultPrintJustification = RIGHT_JUSTIFY;
      break;
    default:
      // unknown values leave the justification unchanged
      break;
    }
    return RESP_OK;
  }

  /**
   * Only the stored default changes; it applies from the next printed line.
   */
  private byte[] doSetPrintFont(int font) {
    switch (font) {
    case 0: // Large normal
      this.defaultPrintFont = LARGE_FONT;
      break;
    case 1: // Normal big
    case 2: // bold big
    case 3: // Wide
    case 4: // wide bold
      this.defaultPrintFont = HUGE_FONT;
      break;
    case 5: // Small
    case 6:
      this.defaultPrintFont = SMALL_FONT;
      break;
    default:
      // unknown values leave the font unchanged
      break;
    }
    return RESP_OK;
  }

  /**
   * After the current justification and font, CR and LF each become a NEWLINE marker, ESCAPE plus
   * the next byte becomes the marker from printerFormatCommand, and other bytes are copied. A CR
   * LF pair therefore gives two markers, and an ESCAPE as the very last byte is dropped.
   */
  private void writeVerifoneFormattedPrint(OutputStream out, String stsText) throws IOException {
    debugTime("[VerifoneVx610-writeVerifoneFormattedPrint] Convert " + stsText + "\n");
    out.write(defaultPrintJustification);
    out.write(defaultPrintFont);
    byte[] stsBytes = STSLanguageUtilities.getSafeBytes(stsText);
    for (int start = 0, i = 0; i < stsBytes.length; i++) {
      byte b = stsBytes[i];
      switch (b) {
      case 13:
      case 10:
        out.write(NEWLINE);
        break;
      case ESCAPE:
        i++;
        if (i < stsBytes.length) {
          out.write(printerFormatCommand(stsBytes[i] & 0xff));
        }
        break;
      default:
        out.write(b);
      }
    }
  }

  /**
   * Maps the byte after ESCAPE to a marker: 0x17 centre, 0x18 right, 0x1C-0x1F huge, 0x20-0x21
   * small, 0xFF large; any other code writes nothing.
   */
  private byte[] printerFormatCommand(int command) {
    switch (command) {
    case 0x17:
      return CENTRE_TEXT;

    case 0x18:
      return RIGHT_JUSTIFY;

    case 0x1c:
    case 0x1d:
    case 0x1e:
    case 0x1f:
      return HUGE_FONT;

    case 0x20:
    case 0x21:
      return SMALL_FONT;

    case 0xff:
      return LARGE_FONT;

    default:
      return NONE; // no op.
    }
  }

  /**
   * Synchronized, with the flag cleared in finally, so receiveMessage's power-off handling of read
   * errors covers this one exchange only.
   */
  private synchronized byte[] doPowerOff(int timeout) {
    try {
      this.isPowerOffCommand = true;
      byte[] response = this.transportLayer(POWER_OFF, timeout);
      return vx610ResponseProcessing(response);
    } finally {
      this.isPowerOffCommand = false;
    }
  }

  private byte[] doReadCapabilities(int timeout) {
    try {
      // The reply is the fixed CAPABILITIES bytes, the serial number from a fresh probe of the
      // reader, a zero terminator and RESP_OK.
      ByteArrayOutputStream capabilities = new ByteArrayOutputStream();
      capabilities.write(CAPABILITIES);
      // next comes the card reader's serial number
      capabilities.write(getSerialNumberForSocket(getSocket(),this.globalTimeout).getBytes());
      capabilities.write(0);
      capabilities.write(RESP_OK);
      return capabilities.toByteArray();
    } catch (IOException e) {
      debugError("[VerifoneVx610IPDriver-doReadCapabilities]",e);
      return INVALID_PARAMETERS;
    } catch (ArrayIndexOutOfBoundsException e) {
      return SERIAL_PORT_GENERAL_ERROR;
    }
  }

  /**
   * Returns payload bytes 7 to 7+length-1 without header or result digits; a non-OK reply returns
   * its status code instead, and a reply shorter than its declared length gives
   * SERIAL_PORT_GENERAL_ERROR. Length bytes 0x00 0x00 0x03 in a 12-byte reply give the 3 bytes at
   * 7-9.
   */
  private byte[] extractVx610Data(byte[] vx610Response){
    try {
      byte[] resp = vx610ResponseProcessing(vx610Response);

      if (resp != RESP_OK) {
        return resp;
      }
      int respLen = ((vx610Response[4] & 0xff) * 65536) + ((vx610Response[5] & 0xff) * 256) + (vx610Response[6] & 0xff); // payload length is part of the header
      if (vx610Response.length < 7 + respLen) {
        return SERIAL_PORT_GENERAL_ERROR;
      }
      if (vx610Response.length == 0) {
        return RESP_OK;
      }
      resp = new byte[respLen];
      System.arraycopy(vx610Response,7,resp,0,respLen);
      debugBytes("[VerifoneVx610-extractVx610Data] Returns:", resp, true);
      return resp;
    } catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[VerifoneVx610-extractVx610Data] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }

  /**
   * Converts a Vx610 response message into an STS response code.
   */
  private byte[] vx610ResponseProcessing(byte[] vx610Response) {
    debugBytes("[VerifoneVx610IPDriver vx610ResponseProcessing] Input :",vx610Response,true);

    // Under 9 bytes cannot be a full reply (7-byte header plus two result digits); only the exact
    // two-byte SERIAL_PORT_NOT_RESPONDING passes through, as transportLayer returns it when no
    // socket is available.
    if (vx610Response == null) {
      return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
    } else if (vx610Response.length < 9) {
      if ((vx610Response.length == 2) && (vx610Response[0] == SERIAL_PORT_NOT_RESPONDING[0]) && (vx610Response[1] == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1])) {
        debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns :8E 00\n");
        return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
      } else {
        debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns : SERIAL_PORT_GENERAL_ERROR\n");
        return SERIAL_PORT_GENERAL_ERROR;
      }
    }

    // Convert Response
    if ((vx610Response[vx610Response.length-2] == 0x30) && (vx610Response[vx610Response.length-1] == 0x30)) {
      // Result digits 0x30 0x30 mean success; callers compare the result with == against RESP_OK,
      // so this case must return that constant and not a new array.
      debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns RESP_OK\n");
      return STSSerialPortConstants.RESP_OK;
    } else {
      // error codes depend on the command the response belongs to
      int cmd1 = vx610Response[2];
      // Error digits are read per command family from the opcode in bytes 2-3 and the last byte: a
      // print reply ending in 0x32 gives PRINTER_OUT_OF_PAPER. Codes with no mapping fall through
      // to SERIAL_PORT_GENERAL_ERROR.
      int cmd2 = vx610Response[3];
      int code = vx610Response[vx610Response.length-1];
      if ((cmd1 == APPL_SELECTION[2]) && (cmd2 == APPL_SELECTION[3])) {
        switch(code) {
        case 0x31:
          return SERIAL_PORT_REJECTED_COMMAND;

        case 0x32:
          debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns TIMEOUT_HAS_EXPIRED\n");
          return TIMEOUT_HAS_EXPIRED;

        case 0x33:
          debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns INVALID_INSTRUCTION\n");
          return INVALID_INSTRUCTION;

        case 0x34:
          debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns CANCELED_BY_USER\n");
          return CANCELLED_BY_USER;
        }
      } else if ((cmd1 == PRINT_MESSAGE[2]) && (cmd2 == PRINT_MESSAGE[3])) {
        switch(code) {
        case 0x31:
          debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns INVALID_TRANSMITTED_DATA\n");
          return INVALID_TRANSMITTED_DATA;

        case 0x32:
          debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns PRINTER_OUT_OF_PAPER\n");
          return PRINTER_OUT_OF_PAPER;
        }
      } else if (((cmd1 == GET_KEY_INPUT[2]) && (cmd2 == GET_KEY_INPUT[3])) || 
                 ((cmd1 == WAIT_FOR_KEY[2]) && (cmd2 == WAIT_FOR_KEY[3]))) {
        switch(code) {
        case 0x31:
          debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns INVALID_TRANSMITTED_DATA\n");
          return INVALID_TRANSMITTED_DATA;

        case 0x32:
          debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns TIMEOUT_HAS_EXPIRED\n");
          return TIMEOUT_HAS_EXPIRED;
        }
      } else if ((cmd1 == POWER_OFF[2]) && (cmd2 == POWER_OFF[3])) {

        switch(code) {
        case 0x31:
          debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns COMMAND_NOT_VALID_AT_THIS_POINT (attached to power)\n");
          return COMMAND_NOT_VALID_AT_THIS_POINT;

        }
      } else {
        switch(code) {
        case 0x31:
          debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns SERIAL_PORT_REJECTED_COMMAND\n");
          return SERIAL_PORT_REJECTED_COMMAND;

        case 0x32:
        case 0x33:
          debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns CARD_INTERFACE_GENERAL_ERROR\n");
          return CARD_INTERFACE_GENERAL_ERROR;
        }
      }
    }
    debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns SERIAL_PORT_GENERAL_ERROR\n");
    return SERIAL_PORT_GENERAL_ERROR;
  }

  /**
   * Sends a command to the card reader and waits for the response.
   */
  public synchronized byte[] transportLayer(byte[] command,int timeout) {
    // Ordinary commands: a failed exchange drops the socket instead of sending a cancel.
    return transportLayer(command,timeout,false);
  }

  /**
   * Sends a command to the card reader and waits for the response.
   * If a customer action command fails (for example on timeout), a cancel
   * command is sent and its response returned.
   */
  protected synchronized byte[] transportLayer(byte[] command,int timeout,boolean customerActionCommand) {
    debugBytes("[VerifoneVx610IPDriver-transportLayer] Command in: (" + timeout + ")",command,true);
    // Each exchange clears the interrupt flag first, so an interrupt only stops a PIN request that
    // has not yet been sent.
    this.interruptTransportLayer = false;
    // getSocket may fetch a new connection here; having none gives SERIAL_PORT_NOT_RESPONDING
    // without raising an exception.
    Socket ipSocket = getSocket();
    if (ipSocket == null) {
      return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
    }
    try {
      byte[] response = sendReceiveMessage(ipSocket,command,timeout);
      debugBytes("[VerifoneVx610IPDriver-transportLayer] Return :",response,true);
      return response;
    } catch (Exception e) {
      // For customer actions a cancel is sent on the same socket and the reply carrying the
      // original command's opcode is read and returned; the socket is dropped only if that also
      // fails. Any other failure drops the socket so the next exchange fetches a new one.
      if (customerActionCommand) {
        debugTime("[VerifoneVx610IPDriver-transportLayer] CustomerActionCommand received IOException (probably a timeout), cancelling their command\n");
        try {
          sendMessage(ipSocket,CANCEL_COMMAND,this.globalTimeout);
          return receiveMessage(ipSocket,command,this.globalTimeout);
        } catch (Exception ex) {
          debugError("[VerifoneVx610IPDriver-transportLayer] Cancel command couldn't be sent, returning SERIAL_PORT_NOT_RESPONDING",ex);
          setSocket(null);
          return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
        }
      } else {
        debugError("[VerifoneVx610IPDriver-transportLayer] Exception while sending or receiving command, returning SERIAL_PORT_NOT_RESPONDING",e);
        setSocket(null);
        if (e instanceof IOException) {
          return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
        } else {
          return new STSCardReaderException(e.toString()).getErrorResponse();
        }
      }
    }
  }

  /**
   * Writes and flushes the whole command on the socket's output stream; callers supply the
   * complete framed message.
   */
  protected void sendMessage(Socket ipSocket, byte[] command, int timeout) throws IOException {
    OutputStream out = ipSocket.getOutputStream();
    if (out != null) {
      out.write(command);
      out.flush();
    } else {
      throw new IOException("No output stream while trying to sendMessage");
    }
  }

  /**
   * Fills buffer from offset to its end, looping over short reads; end of stream throws
   * IOException, and each read is bounded by the socket timeout set in receiveMessage.
   */
  protected void receiveBytes(InputStream in, byte[] buffer, int offset) throws IOException {
    debugTime("[VerifoneVx610IPDriver-receiveBytes] Reading up to " + buffer.length + " bytes starting at offset=" + offset + "\n");
    while (offset < buffer.length) {
      int remainingBytes = buffer.length - offset;
      debugTime("[VerifoneVx610IPDriver-receiveBytes] Waiting for " + remainingBytes + " bytes\n");
      int readThisTime = in.read(buffer,offset,remainingBytes);
      debugBytes("[VerifoneVx610IPDriver-receiveBytes] Read " + readThisTime + " bytes: ",buffer,true);
      if (readThisTime < 0) {
        throw new IOException("Socket disconnected while expecting " + remainingBytes + " more bytes");
      }
      offset+=readThisTime;
    }
    debugBytes("[VerifoneVx610IPDriver-receiveBytes] Finished with " + offset + " bytes read:",buffer,true);
  }

  /**
   * Reads count bytes in chunks, so that memory only grows as data arrives.
   * If out is null the bytes are read and discarded.
   */
  private void receiveChunked(InputStream in, OutputStream out, int count) throws IOException {
    // Holds at most 4096 bytes at a time: 10000 bytes arrive as reads of 4096, 4096 and 1808, the
    // last into a smaller array so receiveBytes fills it exactly. A count of 0 reads nothing.
    byte[] chunk = new byte[Math.min(count, 4096)];
    while (count > 0) {
      int n = Math.min(count, chunk.length);
      if (n < chunk.length) {
        chunk = new byte[n];
      }
      receiveBytes(in, chunk, 0);
      if (out != null) {
        out.write(chunk, 0, n);
      }
      count -= n;
    }
  }

  /**
   * Waits for a response message from the VX610, until timeout occurs. Event messages are skipped.
   *
   * @param command - if not null, ensure that the response command bytes match the
   *                incoming command bytes before finishing reading.
   * @return the response, or POWER_OFF_OK if reading fails during a power off command
   * @throws IOException if there was an error reading from the input stream, or no valid response arrived in time.
   */
  protected byte[] receiveMessage(Socket ipSocket,byte[] command,int timeout) throws IOException {
    InputStream in = ipSocket.getInputStream();
    if ((ipSocket != null) && (in != null)) {
      try {
        // The socket timeout bounds each read, and the overall deadline is checked before each new
        // message. A timeout of zero or less sets no deadline, so the loop never runs and
        // IOException is thrown.
        ipSocket.setSoTimeout(timeout);
        byte[] header = new byte[7];
        long timeoutTime = (timeout > 0) ? System.currentTimeMillis() + timeout : -1l;
        while ((timeoutTime > 0) && (timeoutTime > System.currentTimeMillis())) {
          debugTime("[VerifoneVx610IPDriver-receiveResponse] Waiting for 7 byte header\n");
          receiveBytes(in,header,0);
          // Bytes 4-6 of every header are a 24-bit payload length; a response carries that many
          // payload bytes plus two result digits, so 0x00 0x00 0x05 means seven more bytes and 14
          // in total.
          int expectedPayloadLength = ((header[4] & 0xff) << 16) | ((header[5] & 0xff) << 8) | (header[6] & 0xff);
          if ((header[0] == EVENT_HEADER[0]) && (header[1] == EVENT_HEADER[1])) {
            debugTime("[VerifoneVx610IPDriver-receiveResponse] Event header complete: expecting " + expectedPayloadLength + " bytes of data\n");
            // Read the event and ignore it
            receiveChunked(in,null,expectedPayloadLength);
            // Go back and read a new message
          } else if ((header[0] == RESPONSE_HEADER[0]) && (header[1] == RESPONSE_HEADER[1])) {
            int responseLength = header.length+expectedPayloadLength+2;
            debugTime("[VerifoneVx610IPDriver-receiveResponse] Response header complete: expecting " + expectedPayloadLength + " bytes of data (total length " + responseLength +")\n");
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            responseStream.write(header,0,header.length);
            receiveChunked(in,responseStream,expectedPayloadLength+2);
            byte[] response = responseStream.toByteArray();
            // A reply is accepted when no command was given, the command is under 4 bytes, or the
            // opcode bytes 2-3 match; replies for other opcodes are read fully and skipped.
            if ((command == null) || (command.length < 4) || ((header[2] == command[2]) && (header[3] == command[3]))) {
              // We have received a reply for the desired opcode
              debugTime("[VerifoneVx610IPDriver-receiveResponse] Message complete\n");
              return response;
            } else {
              debugTime("[VerifoneVx610IPDriver-receiveResponse] Message complete but header does not match command\n");
              // Go back and read a new message
            }
          } else {
            debugBytes("[VerifoneVx610IPDriver-receiveMessage] Not a valid header",header);
            throw new IOException("Not an event or a response message from card reader");
          }
        }
      } catch (IOException e) {
        // While doPowerOff runs, any read error, a timeout included, is returned as POWER_OFF_OK,
        // which maps to success.
        if (this.isPowerOffCommand) {
          debugTime("[VerifoneVx610IPDriver-receiveMessage] Exception " + e.getMessage() + " and isPowerOffCommand=true: successful closure\n");
          return POWER_OFF_OK;
        } else {
          debugError("[VerifoneVx610IPDriver-receiveMessage] Exception and isPowerOffCommand=false: failure",e);
          throw e;
        }
      }
      // Reached when the timeout expires before a matching response arrived
      debugTime("[VerifoneVx610IPDriver-receiveMessage] Timeout expired while waiting for response\n");
      throw new IOException("No valid response arrived");
    } else {
      throw new IOException("No socket or no input stream while trying to receiveMessage");
    }
  }

  /**
   * The reply is matched on the command's opcode, so event messages and replies to other commands
   * that arrive first are skipped.
   */
  protected byte[] sendReceiveMessage(Socket ipSocket, byte[] command, int timeout) throws IOException {
    debugBytes("[VerifoneVx610IPDriver-sendReceiveMessage] Entered with " + ipSocket + " (Timeout:" + timeout + ") Command:",command,true);
    sendMessage(ipSocket,command,timeout);
    return receiveMessage(ipSocket,command,timeout);
  }

  /**
   * Writes CANCEL_COMMAND without reading its reply; that reply stays on the stream, where
   * receiveMessage skips it unless the command then waiting has the same opcode.
   */
  protected void sendCancelCommand() {
    try {
      debugTime("[sendCancelIfRequired] Sending CANCEL COMMAND\n");
      sendMessage(getSocket(),CANCEL_COMMAND,0); // Hit the line directly in effect
      debugTime("[sendCancelIfRequired] Returning\n");
    } catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-sendCancelIfRequired] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
    }
  }

  /**
   * True when the string starts with any of the three font markers.
   */
  protected boolean isSized(String str) {
    return str.startsWith(SMALL_FONT_STRING) || str.startsWith(LARGE_FONT_STRING) || str.startsWith(HUGE_FONT_STRING);
  }

  /**
   * Text with no leading font marker counts as small, as does text starting with the small marker.
   */
  protected boolean isSmall(String str) {
    return str.startsWith(SMALL_FONT_STRING) || !(str.startsWith(LARGE_FONT_STRING) || str.startsWith(HUGE_FONT_STRING));
  }

  /**
   * Returns the given string, prefixed, if necessary, with control characters to ensure the display text prints nicely
   */
  protected String normaliseFontSize(String str) {
    return prefixForDisplayedText(str) + str;
  }

  /**
   * Returns the control characters, if any, to put before the given string to ensure the display text prints nicely
   */
  protected String prefixForDisplayedText(String str) {
    // Small or unmarked text is moved down a line: text starting with the small marker gets only
    // the NEWLINE marker, plain text gets the small marker and the NEWLINE marker, and large or
    // huge text gets nothing.
    if (isSmall(str)) {
      if (isSized(str)) {
        return NEWLINE_STRING;
      } else {
        return SMALL_FONT_STRING + NEWLINE_STRING;
      }
    }
    return "";
  }

  /**
   * A reader that gave no serial number fails with IOException. A driver that already owns a
   * number accepts only that reader; one without a number accepts any reader whose number no other
   * driver has claimed.
   */
  private boolean isMatchingSerialNumber(String readerSerialNumber) throws IOException {
    debugTime("[VerifoneVx610Driver-isMatchingSerialNumber] Checking " + readerSerialNumber + "\n");
    if ((readerSerialNumber == null) || ("".equals(readerSerialNumber))) {
      debugTime("[VerifoneVx610Driver-isMatchingSocket] No match: serial number was null\n");
      throw new IOException("Socket returned no serial number for Verifone Vx610 IP Driver");
    }
    if (getSerialNumberInternal() != null) {
      if (getSerialNumberInternal().equals(readerSerialNumber)) {
        debugTime("[VerifoneVx610Driver-isMatchingSocket] Match: serial number " + getSerialNumberInternal() + " matches\n");
        return true;
      } else {
        debugTime("[VerifoneVx610Driver-isMatchingSocket] No match: driver serial number " + getSerialNumberInternal() + " does not match reader " + readerSerialNumber + "\n");
        return false;
      }
    } else { // this driver instance hasn't fetched the serial number yet
      if (isSerialNumberInUse(readerSerialNumber)) {
        debugTime("[VerifoneVx610Driver-isMatchingSocket] No match: another driver has already claimed serial number " + readerSerialNumber + "\n");
        return false;
      } else {
        debugTime("[VerifoneVx610Driver-isMatchingSocket] Match: serial number " + readerSerialNumber + " is unclaimed\n");
        return true;
      }
    }
  }

  /**
   * Returns true if this driver should accept the given socket. Called from
   * STSIPServerManager.getManagedSocket.
   * 
   * This is a potentially blocking call
   */
  public boolean isMatchingSocket(Socket socket) throws IOException {
    // Probes the socket directly on each call, unlike isMatchingManagedSocket, which reuses a
    // serial number cached on the managed socket.
    debugTime("[VerifoneVx610Driver-isMatchingSocket] Checking " + socket + "\n");
    String readerSerialNumber = getSerialNumberForSocket(socket,this.globalTimeout);
    return isMatchingSerialNumber(readerSerialNumber);
  }

  /**
   * The probed number is cached on the managed socket only when non-null, so a failed probe is
   * tried again by the next caller; an IOException while wrapping the socket gives null, which
   * isMatchingSerialNumber then rejects.
   */
  private String getSerialNumberForManagedSocket(STSIPServerManager.ManagedSocket managedSocket) throws IOException {
    try {
      debugTime("[VerifoneVx610Driver-getSerialNumberForManagedSocket] Checking " + managedSocket + "\n");
      String readerSerialNumber = (String) managedSocket.getInfo(SERIAL_NUMBER_INFO);
      if (readerSerialNumber == null) {
        readerSerialNumber = getSerialNumberForSocket(getSocketFromManagedSocket(managedSocket),this.globalTimeout);
        if (readerSerialNumber != null) {
          managedSocket.setInfo(SERIAL_NUMBER_INFO,readerSerialNumber);
        }
        debugTime("[VerifoneVx610Driver-getSerialNumberForManagedSocket] Serial number is: " + readerSerialNumber + "\n");
      } else {
        debugTime("[VerifoneVx610Driver-getSerialNumberForManagedSocket] Previous instance got serial number: " + readerSerialNumber + "\n");
      }
      return readerSerialNumber;
    } catch (IOException e) {
      debugError("[VerifoneVx610Driver-getSerialNumberForManagedSocket]",e);
      return null;
    }
  }

  public boolean isMatchingManagedSocket(STSIPServerManager.ManagedSocket managedSocket) throws IOException {
    debugTime("[VerifoneVx610Driver-isMatchingManagedSocket] Checking " + managedSocket + "\n");
    String readerSerialNumber = getSerialNumberForManagedSocket(managedSocket);
    return isMatchingSerialNumber(readerSerialNumber);
  }

  /**
   * Called when a socket connects. If the socket's serial number
   * matches this driver's serial number, then close the old socket. This handles
   * the case where the card reader has lost power briefly, but STSIPServerManager
   * hasn't had time to detect connection loss.
   *
   * This is a potentially blocking call.
   *
   * @param event ManagedSocket object specifying the socket that has connected
   */
  public void socketConnected(STSIPServerManager.SocketConnectedEvent event) {
    // Dropping the current socket lets the next getSocket obtain the new connection; setSocket
    // gives up without change if getSocket holds the lock at that moment.
    if (isDebugOn()) {
      debugTime("[VerifoneVx610IPDriver-socketConnected] " + event.getManagedSocket());
    }
    try {
      String readerSerialNumber = getSerialNumberForManagedSocket(event.getManagedSocket());
      if ((readerSerialNumber != null) && (readerSerialNumber.equals(getSerialNumberInternal()))) {
        debugTime("[VerifoneVx610IPDriver-socketConnected] Serial number matches current");
        STSAppLog.getLogger(VerifoneVx610IPDriver.class).debug("socketConnected","A socket connected with the same Serial Number as the current driver - attempting to close the current socket");
        setSocket(null);
      }
    } catch (IOException e) {
      debugError("[VerifoneVx610IPDriver-socketConnected] Exception while reading serial number",e);
    }
  }
}
