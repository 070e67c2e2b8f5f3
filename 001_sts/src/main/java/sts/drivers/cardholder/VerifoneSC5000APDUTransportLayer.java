package sts.drivers.cardholder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.UnsupportedCommOperationException;

import sts.common.CRC16;
import sts.common.STSRegistry;
import sts.drivers.common.STSSerialPortStreamWrapper;
import sts.drivers.common.STSSerialPortTimedOutException;

/**
 * Transport layer that deals with the Verifone SC5000 APDU protocol.  This is
 * handled differently from the download mode transport: there is no ENQ, each
 * message sent must be ACKed by the PIN pad, and each message received is
 * checked against its CRC and answered with an ACK or a NAK.
 */
 public class VerifoneSC5000APDUTransportLayer implements VerifoneSC5000TransportLayer {
  /** Result types available from waitForAck */
  public static final int UNEXPECTED=-1, NOTHING=0, ACK=1, NAK=2;

  /**
   * Every ACK wait after a send in sendMessage uses this limit in milliseconds, so it caps each of
   * the up to eight sends.
   */
  private static final int LINKLEVELTIMEOUT = 500;
  /**
   * Sends per protocol attempt; with two protocol attempts a message can go out at most eight
   * times.
   */
  private static final int MAXIMUM_SEND_ATTEMPTS=4;
  private static final int MAXIMUM_RECEIVE_ATTEMPTS=6;
  /**
   * Upper bound on the length taken from a received header; anything larger is NAKed rather than
   * allocated.
   */
  private static final int MAXIMUM_SENSIBLE_RESPONSE_SIZE=0xf00;
  private static final int ACK_CHARACTER=0x06;
  private static final int NAK_CHARACTER=0x15;
  private static final byte[] NO_DATA = new byte[0];
  private static final byte[] NAK_DATA = {NAK_CHARACTER};
  private static final byte[] ACK_DATA = {ACK_CHARACTER};
  /**
   * Framed with STX and ETX plus a trailing byte, this goes through the download transport to put
   * the PIN pad back into APDU mode.
   */
  private static final byte[] SELECT_APDU_APP = {2, 80,48,48,48,50, 3, 81};
  private STSRegistry registry;
  private static final int MAX_RECEIVE_ATTEMPTS = 4;
  private CRC16 lrcGen = new CRC16(0xA001);
  /**
   * Time of the last byte sent or received; waitToSend measures the gap from this value.
   */
  private long ackTimer=0;
  private STSSerialPortStreamWrapper port;
  private InputStream in;
  private OutputStream out;
  private DriverLogger log;
  private VerifoneSC5000DownloadTransportLayer downloadTransportLayer;
  private boolean interruptTransportLayer = false;
  private int stillExpected;
  private boolean waitingCustomerAction;
  VerifoneSC5000ErrorHandler verifoneSC5000ErrorHandler;
    /** VerifoneSC5000APDUTransportLayer constructor.
   * @param port The serial port to use for all underlying transport services.
   * @param log A log to deposit log messages into.  There is code in this
   * driver that can make use of a log.
   */
  public VerifoneSC5000APDUTransportLayer(STSSerialPortStreamWrapper port,
                                          VerifoneSC5000DownloadTransportLayer downloadTransportLayer,
                                          DriverLogger log,
                                          VerifoneSC5000ErrorHandler verifoneSC5000ErrorHandler) {
    this.port = port;
    in = port.getInputStream();
    out = port.getOutputStream();
    this.downloadTransportLayer = downloadTransportLayer;
    this.log=log;
    this.verifoneSC5000ErrorHandler = verifoneSC5000ErrorHandler;
  }

  /**
   * Send a message using APDU mode.
   * @param message The APDU message to send.
   */
  public void sendMessage(byte[] message) throws IOException {
     // If no ACK is received the message is resent a few times, then the
     // PIN pad is switched to APDU mode and the whole sequence is tried again
    for (int protocolAttempt=1; protocolAttempt<=2; protocolAttempt++) {
      // If both protocol attempts fail, the method throws an IOException, so callers can tell a
      // failed send from an ACKed one.
      log.debugTime("[VerifoneSC5000APDUTransportLayer-sendMessage] Protocol attempt "+protocolAttempt);
      //Send a few times looking for ACKs
      for (int sendAttempts=1;sendAttempts<=MAXIMUM_SEND_ATTEMPTS; sendAttempts++) {
        log.debugTime("[VerifoneSC5000APDUTransportLayer-sendMessage] Send attempt "+sendAttempts+" of "+MAXIMUM_SEND_ATTEMPTS);
        waitToSend();
        out.write(message);
        endWaitToSend();
        // A NAK, unexpected byte or timeout all count as a failed attempt and cause a resend.
        int ackType = waitForAck(LINKLEVELTIMEOUT);
        if (ackType == ACK) {
          return;
        }
      }
      //Try switch and send again
      log.debugTime("[VerifoneSC5000APDUTransportLayer-sendMessage] No ACKs received - try switching to APDU mode");
      try {
        // Pause before the mode switch so the PIN pad is idle when the select command arrives.
        Thread.sleep(1000);
      } catch (InterruptedException ie) {      }
      // Tells the owner the pad was not in APDU mode before the switch command is sent.
      verifoneSC5000ErrorHandler.incorrectTransportLayerDetected();
      downloadTransportLayer.sendMessage(SELECT_APDU_APP);
    }
    throw new IOException("Message not acknowledged by PIN pad after 2 protocol attempts");
  }

  /**
   * Attempt to receive an entire message in APDU mode.  This method sends an
   * ACK once a complete message with a valid CRC has been received, and a NAK
   * otherwise.
   */
  public byte[] receiveMessage(int timeout) throws STSSerialPortTimedOutException, IOException {
    try {
      log.debugTime("[VerifoneSC5000APDUTransportLayer-receiveMessage] Ready to receive, timeout="+timeout);
      // One timeout applies to every read in all attempts, so the total wait can reach several
      // times this value.
      port.setTimeout(timeout);
      for (int attempt=1; attempt<=MAXIMUM_RECEIVE_ATTEMPTS; attempt++) {
        log.debugTime("[VerifoneSC5000APDUTransportLayer-receiveMessage] Receive attempt "+attempt+" of "+MAXIMUM_RECEIVE_ATTEMPTS);
        byte[] header = new byte[7];
        // The header is seven bytes; bytes 4 to 6 hold a big-endian 24-bit body length.
        readInto(in, header, 0, header.length);
        endWaitToSend();
        // Only one of the two marker bytes has to match for the header to be accepted.
        if ( (header[0] & 0xff) == 'R' || (header[1]&0xff)=='P' ) {
          // The two extra bytes are added to the body length: a length field of 0x000010 gives 18
          // bytes after the header.
          int expectedLength = ( (header[4] & 0xff) << 16 |
                                 (header[5] & 0xff) << 8  |
                                 (header[6] & 0xff) << 0 ) + 2;
          // Without this bound a corrupt length of up to about 16 MB would be allocated and waited
          // for.
          if (expectedLength>MAXIMUM_SENSIBLE_RESPONSE_SIZE) {
            log.debugBytes("[VerifoneSC5000APDUTransportLayer-receiveMessage] Calculated expected length is very big",header);
            sendNAK();
            continue;
          }
          // The CRC is computed over header plus body, but the two CRC bytes read afterwards are
          // not part of the buffer.
          byte[] message = new byte[header.length+expectedLength];
          System.arraycopy(header, 0, message, 0, header.length);
          readInto(in, message, header.length, expectedLength);
          endWaitToSend();
          byte[] crc = new byte[2];
          readInto(in, crc, 0, crc.length);
          endWaitToSend();
          byte[] calculatedCRC = calcCRCC(message);
          if ( crc[0] == calculatedCRC[0] &&
               crc[1] == calculatedCRC[1]      ) {
            log.debugBytes("[VerifoneSC5000APDUTransportLayer-receiveMessage] Message OK",message);
            sendACK();
            return message;
          }
          log.debugBytes("[VerifoneSC5000APDUTransportLayer-receiveMessage] CRC expected",calculatedCRC);
          log.debugBytes("[VerifoneSC5000APDUTransportLayer-receiveMessage] CRC   actual",crc);
        } else {
          log.debugBytes("[VerifoneSC5000APDUTransportLayer-receiveMessage] Not a valid header",header);
        }
        // Reached for both a bad header and a CRC mismatch; the loop then waits for the pad to
        // resend.
        sendNAK();
      } // for (int attempt
    } catch (javax.comm.UnsupportedCommOperationException e) {
      throw new IOException("Unsupport COMM operation: "+e.getMessage());
    }
    // Reported as a timeout even when the failures were bad headers or CRCs.
    throw new STSSerialPortTimedOutException("Failed to receive message after "+MAXIMUM_RECEIVE_ATTEMPTS+" tries");
  }

  private void sendNAK() throws IOException {
    log.debugTime("[VerifoneSC5000APDUTransportLayer-sendNAK]");
    waitToSend();
    out.write(NAK_DATA);
    endWaitToSend();
  }

  private void sendACK() throws IOException {
    log.debugTime("[VerifoneSC5000APDUTransportLayer-sendACK]");
    waitToSend();
    out.write(ACK_DATA);
    endWaitToSend();
  }

  /**
   * Wait for an ACK response from the PIN pad, this should be the ACK for
   * something sent rather than the presence of an unexpected ACK.
   */
  public int waitForAck(int timeout) throws IOException {
    log.debugTime("[VerifoneSC5000APDUTransportLayer-waitForAck] Waiting for ACK");
    port.setTimeout(timeout);
    try {
      // A read of -1 (stream closed) falls through and is reported as UNEXPECTED rather than
      // raising an error.
      int b = in.read();
      // Restarts the send gap from the moment the reply arrived so the pad gets time before the
      // next send.
      endWaitToSend();
      if (b==ACK_CHARACTER) {
        log.debugTime("[VerifoneSC5000APDUTransportLayer-waitForAck] ACK received");
        return ACK;
      } else if (b==NAK_CHARACTER) {
        log.debugTime("[VerifoneSC5000APDUTransportLayer-waitForAck] NAK received");
        return NAK;
      } else {
        log.debugTime("[VerifoneSC5000APDUTransportLayer-waitForAck] Unexpected data received "+Integer.toString(b,16));
        return UNEXPECTED;
      }
    } catch(STSSerialPortTimedOutException e) {
      return NOTHING;
    }
  }

  /**
   * Read <code>length</code> bytes from the supplied input stream <code>in</code>.
   */
  private int readInto(InputStream in, byte[] buffer, int offset, int length)
                               throws javax.comm.UnsupportedCommOperationException,
                                      sts.drivers.common.STSSerialPortTimedOutException,
                                      java.io.IOException {
    int readSoFar = 0;
    while (readSoFar<length) {
      // Reads may return fewer bytes than asked; looping until the full length arrives keeps the
      // frame aligned.
      int readThisTime = in.read(buffer, offset+readSoFar, length-readSoFar);
      if (readThisTime < 0) {
        throw new IOException("Input stream unexpectedly closed while waiting for "+length+" bytes");
      }
      readSoFar += readThisTime;
    }
    return readSoFar;
  }

  /**
   * Causes any wait on the port interrupted.
   */
  public void interruptTransportLayer() {
    log.debugTime("[VerifoneSC5000MLDriver interruptTransportLayer] "+
        "Interrupting transport layer\n");
    // This flag is set here and not read elsewhere in this class; the wait is actually broken by
    // the port call.
    interruptTransportLayer = true;
    port.interruptPhysicalLayer();
  }


  /**
   * Adds the CRC to a message, returns a new array of those bytes.  This just
   * uses a seed value from the <code>CRC16</code> class.
   * @param message The real message to send, without any transport layer
   * bytes added.
   */
  private byte[] addCRCC(byte[] message) {
    byte[] LLMessage = new byte[message.length+2];
    System.arraycopy(message, 0, LLMessage, 0, message.length);
    lrcGen.reset();
    lrcGen.update(message, 0, message.length);
    long crc = lrcGen.getValue();
    // The CRC is stored high byte first, matching the order compared in receiveMessage.
    LLMessage[message.length] = (byte)(((crc >> 8) & 0xff));
    LLMessage[message.length+1] = (byte)(crc & 0xff);
    return LLMessage;
  }

  /**
   * Calculate the CRC for a supplied message.  This just uses a seed
   * value from the <code>CRC16</code> class.
   * @param message The real message to calculate on, without any transport
   * layer bytes added.
   * @return The CRC calculated as a big-endian pair in a two byte array.
   */
  private byte[] calcCRCC(byte[] message) {
    byte[] crcBytes = new byte[2];
    lrcGen.reset();
    lrcGen.update(message, 0, message.length);
    long crc = lrcGen.getValue();
    crcBytes[0] = (byte)(((crc >> 8) & 0xff));
    crcBytes[1] = (byte)(crc & 0xff);
    return crcBytes;
  }

  /**
   * This needs to be long enough for the SC5000 pin pad to be ready
   * again after it sends a response.
   */
  private static final int WAIT_BEFORE_SEND = 30;
  private void waitToSend() {
    long timeNow = System.currentTimeMillis();
    // Before any send ackTimer is 0, so the difference is large and no wait happens.
    long timeDiff = (timeNow)-ackTimer;
    if (timeDiff<WAIT_BEFORE_SEND) {
      try {
        log.debugTime("Waiting "+(WAIT_BEFORE_SEND-timeDiff)+"\n");
        // Sleeps only for the rest of the 30 ms gap, for example 12 ms if 18 ms have passed.
        Thread.sleep(WAIT_BEFORE_SEND-timeDiff);
      } catch (InterruptedException e) {}
    }
  }

  /**
   * Very important to add the wait before the next send, otherwise the
   * PIN pad may not have had enough processing time to ACK, which means
   * spurious NAKs come up.
   */
  private void endWaitToSend() {
    // Called after every write and read so the gap is measured from the latest line activity.
    ackTimer = System.currentTimeMillis();
  }

  /**
   * Returns true if there is no data, if the data starts with 01 or 02, or if
   * the data holds at least a complete header and body.
   */
  public boolean isNotify(byte[] data, int length) {
    if (length==0) {
      return true;
    }
    // A first byte of 1 or 2 counts as complete whatever length is given.
    if (data[0]==1 || data[0]==2) {
      return true;
    }
    // Eleven bytes is the shortest complete message: a 7-byte header plus four more bytes.
    if (length<11) {
      return false;
    }
    int bodyLength = ( (data[4] & 0xff) << 16 |
                       (data[5] & 0xff) << 8  |
                       (data[6] & 0xff) << 0 );
    // The frame is complete once the bytes reach the body length plus 11, as in receiveMessage's 7
    // + length + 2 + 2 CRC bytes.
    if (length<bodyLength+11) {
      return false;
    }
    return true;
  }


}
