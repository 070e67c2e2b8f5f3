package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sts.drivers.common.STSSerialPortStreamWrapper;
import sts.drivers.common.STSSerialPortTimedOutException;

/**
 * Transport layer that deals with the Verifone SC5000 download and OMNI protocol.
 * This is separated from APDU because the download protocol uses ENQ to start a
 * transmission and frames messages with STX, ETX and an LRC.
 */
public class VerifoneSC5000DownloadTransportLayer implements VerifoneSC5000TransportLayer {

  /** Result types available from waitForAck */
  public static final int UNEXPECTED=-1, NOTHING=0, ACK=1, NAK=2;
  private static final int STX_CHARACTER=0x02;
  private static final int ETX_CHARACTER=0x03;
  private static final int STX2_CHARACTER=0x0f;
  private static final int ETX2_CHARACTER=0x0e;
  private static final int EOT_CHARACTER=0x04;
  private static final int ENQ_CHARACTER=0x05;
  private static final int ACK_CHARACTER=0x06;
  private static final int NAK_CHARACTER=0x15;
  /**
   * Read attempts share the one starting timeout, each NAK asking the pad to resend.
   */
  private static final int MAXIMUM_READ_ATTEMPTS=3;
  private static final int MAXIMUM_WRITE_ATTEMPTS=3;
  private static final int MAXIMUM_PLAIN_SEND_ATTEMPTS=10;
  private static final int LINK_LEVEL_TIMEOUT=500;
  private STSSerialPortStreamWrapper port;
  private OutputStream out;
  private InputStream in;
  private DriverLogger log;
  /**
   * Minimum gap in milliseconds between any line activity and the next send.
   */
  private long waitBeforeSend = 100;
  private long nextResendTime = 0;

  /** VerifoneSC5000DownloadTransportLayer constructor. */
  public VerifoneSC5000DownloadTransportLayer(STSSerialPortStreamWrapper port,
                                              DriverLogger log) {
    this.port=port;
    out = port.getOutputStream();
    in = port.getInputStream();
    this.log = log;
  }

  /**
   * Calls either <code>plainSendMessage</code> or <code>transportLayerSendMessage</code> based
   * on the size of the message.
   * @param message The real message to send, without any transport layer
   * bytes added.
   */
  public void sendMessage(byte[] message) throws IOException {
    // If we have a magic short it is a notification message with a one byte code
    // this gets sent out without using the transport layer
    if (message.length==1 && message[0]<0x20) {
      plainSendMessage(message);
    } else {
      transportLayerSendMessage(message);
    }
  }

  /** Used for things that shouldn't be part of the link level transport protocol */
  public void plainSendMessage(byte[] message) throws IOException {
    // The loop starts at 1 and stops below the limit, so at most nine sends happen, and giving up
    // raises no error.
    for (int attempt=1; attempt<MAXIMUM_PLAIN_SEND_ATTEMPTS; attempt++) {
      waitToSend();
      clearReadData();
      out.write(message);
      endWaitToSend();
      try {
        int ack= waitForAck(LINK_LEVEL_TIMEOUT);
        if (ack==ACK) {
          return;
        }
      } catch (STSSerialPortTimedOutException spte) {
        debugTime("plainSendMessage","Timed out waiting for ACK");
      }
    }
  }

  /** Sends a message using the SC5000 download message protocol */
  public void transportLayerSendMessage(byte[] message) throws IOException {
    for (int attempt=1; attempt<=MAXIMUM_WRITE_ATTEMPTS; attempt++) {
      debugTime("transportLayerSendMessage","ENQ attempt "+attempt+" of "+MAXIMUM_WRITE_ATTEMPTS);
      waitToSend();
      clearReadData();
      out.write(ENQ_CHARACTER);
      out.flush();
      try {
        // The ENQ loop ends on the first ACK, but when all ENQs fail the message is still sent
        // below.
        if (waitForAck(LINK_LEVEL_TIMEOUT)==ACK) {
          break;
        }
      } catch (STSSerialPortTimedOutException spte) {
        debugTime("sendMessage","Timed out waiting for message");
      }
    }
    for (int attempt=1; attempt<=MAXIMUM_WRITE_ATTEMPTS; attempt++) {
      debugTime("transportLayerSendMessage","Send attempt "+attempt+" of "+MAXIMUM_WRITE_ATTEMPTS);
      waitToSend();
      clearReadData();
      out.write(message);
      out.flush();
      try {
        if (waitForAck(LINK_LEVEL_TIMEOUT)==ACK) {
          return;
        }
      } catch (STSSerialPortTimedOutException spte) {
        debugTime("sendMessage","Timed out waiting for message");
      }
    }
    debugTime("receiveMessage","Send attempts failed");
    // Reached only after every send of the message itself went without an ACK.
    throw new IOException("No ACK from PIN pad");
  }

  /**
   * Wait for an ACK response from the PIN pad, this should be the ACK for
   * something sent rather than the presence of an unexpected ACK.
   */
  public int waitForAck(int timeout) throws IOException {
    debugTime("waitForAck","Waiting for ACK");
    port.setTimeout(timeout);
    // Unlike the APDU layer, a timeout here is thrown to the caller instead of returning NOTHING.
    int b = in.read();
    if (b==-1) {
      throw new IOException("Serial port was closed while waiting for ACK");
    } else if (b==ACK_CHARACTER) {
      debugTime("waitForAck","ACK received");
      return ACK;
    } else if (b==NAK_CHARACTER) {
      debugTime("waitForAck","NAK received");
      return NAK;
    } else {
      debugTime("waitForAck","Unexpected data received "+Integer.toString(b,16));
      return UNEXPECTED;
    }
  }

  /**
   * Attempt to receive an entire message from the PIN pad.  This has
   * every expectation of failing due to time out or CRC checks etc, so
   * we have to make some attempts.
   */
  public byte[] receiveMessage(int timeout) throws IOException {
    // This value is computed but not used; each attempt relies on the port timeout instead.
    long timeoutTime = System.currentTimeMillis()+timeout;
    port.setTimeout(timeout);
    for (int attempt=1; attempt<=MAXIMUM_READ_ATTEMPTS; attempt++) {
      debugTime("receiveMessage","Read attempt "+attempt+" of "+MAXIMUM_READ_ATTEMPTS);
      port.setTimeout(timeout);
      try {
        int stx = in.read();
        if (stx<0) {
          throw new IOException("Socket closed while waiting for STX");
        } else if (stx!=STX_CHARACTER && stx!=STX2_CHARACTER){
          throw new MessageRequiresResendException("Expected STX, got "+Integer.toString(stx,16));
        } else {
          // Once STX has arrived, the rest of the frame must arrive within the shorter link-level
          // timeout.
          port.setTimeout(LINK_LEVEL_TIMEOUT);
          byte[] response = readToETX(stx);
          sendACK();
          return response;
        }
      } catch (MessageRequiresResendException mrre) {
        debugTime("receiveMessage","Requires resend: "+mrre.getMessage());
        sendNAK();
        continue;
      } catch (STSSerialPortTimedOutException spte) {
        debugTime("receiveMessage","Timed out: "+spte.getMessage());
        sendNAK();
        continue;
      }
    }
    throw new sts.drivers.common.STSSerialPortTimedOutException("Timed out while waiting for response");
  }

  /** Read from just after the STX to just beyond the ETX */
  private byte[] readToETX(int stx) throws IOException, MessageRequiresResendException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    buffer.write(stx); // STX first
    while (true) {
      int b = in.read();
      if (b<0) {
        throw new IOException("Socket closed while reading to ETX");
      }
      buffer.write(b);
      // Either ETX form ends the frame; exactly one LRC byte follows it.
      if (b==ETX_CHARACTER || b==ETX2_CHARACTER) {
        break;
      }
    }
    {
      int b = in.read();
      if (b<0) {
        throw new IOException("Socket closed while waiting for LRC");
      } else {
        buffer.write(b);
      }
    }
    byte[] message = buffer.toByteArray();
    if (!checkLRC(message)) {
      throw new MessageRequiresResendException("Invalid CRC after ETX");
    }
    return message;
  }

  /** Very important to observe the wait before the next send */
  private void waitToSend() {
    // Before the first send there is no earlier activity to wait after.
    if (nextResendTime<=0) {
      return;
    }
    long sleepTime = nextResendTime-System.currentTimeMillis();
    if (sleepTime>0) {
      debugTime("waitToSend","Waiting "+sleepTime+" milliseconds before send");
      try {
        Thread.sleep(sleepTime);
      } catch (InterruptedException e) {}
    }
    // Sleeping counts as activity too, so a second send straight after this one still waits the
    // full gap.
    endWaitToSend();
  }

  /** Very important to add the wait before the next send */
  private void endWaitToSend() {
    nextResendTime = System.currentTimeMillis() + waitBeforeSend;
  }

  private void sendNAK() throws IOException {
    waitToSend();
    clearReadData();
    out.write(NAK_CHARACTER);
  }

  private void sendACK() throws IOException {
    waitToSend();
    clearReadData();
    out.write(ACK_CHARACTER);
  }

  /** Helper to clear the read buffer */
  private void clearReadData() throws IOException {
    // Stale bytes are dropped before each send so an old ACK or NAK cannot be taken as the reply
    // to this one.
    while(in.available()>0) {
      byte[] data = new byte[in.available()];
      in.read(data);
      debugBytes("clearReadData","Discarding unexpected data",data);
    }
  }

  /**
   * Append the LRC, calculated over every byte after the first, to the end
   * of the message.
   */
  private byte[] addLRC(byte[] message) {
    byte[] llMessage = new byte[message.length+1];
    System.arraycopy(message, 0, llMessage, 0, message.length);
    int lrc = 0;
    // The LRC is an XOR of every byte except the first (the STX).
    for (int i=1; i<message.length; i++) {
      lrc ^= (message[i]&0xff);
    }
    llMessage[message.length] = (byte)lrc;
    return llMessage;
  }

  /**
   * @return True if the LRC held at the end of the message corresponds to the
   * rest of the message after the STX.
   */
  private boolean checkLRC(byte[] message) {
    return checkLRC(message, 0, message.length);
  }
  private boolean checkLRC(byte[] message, int offset, int length) {
    int lrc = 0;
    // The XOR skips the first byte and the final stored LRC byte; with STX, 0x41, ETX the LRC
    // would be 0x41 ^ 0x03 = 0x42.
    for (int i=offset+1; i<length+offset-1; i++) {
      lrc ^= (message[i]&0xff);
    }
    return ((message[length+offset-1]&0xff)==lrc);
  }

  /** Helper exception that means a message is identifiable as not being a message and needs resending */
  private static class MessageRequiresResendException extends Exception {
    private String message;
    public MessageRequiresResendException(String message) {
      this.message = message;
    }
    public String getMessage() {
      return message;
    }
  }

  private boolean isDebugOn() {
    return log.isDebugOn();
  }

  private void debugTime(String method, String message) {
    log.debugTime("[VerifoneSC5000DownloadTransportLayer-"+method+"] "+message);
  }

  private void debugBytes(String method, String header, byte[] data) {
    log.debugBytes("[VerifoneSC5000DownloadTransportLayer-"+method+"] "+header, data);
  }

  private void debugBytes(String method, String header, byte[] data, boolean addASCII) {
    log.debugBytes("[VerifoneSC5000DownloadTransportLayer-"+method+"] "+header, data, addASCII);
  }

}
