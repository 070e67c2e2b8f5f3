/*
 * Carries card-reader APDUs to a message server over a TCP socket: each APDU is written as hex
 * text inside a "C" request frame, and the matching "R" reply is parsed back into bytes ending in
 * a status word. exchangeAPDU sends work through a command optimizer that open builds from
 * predictor classes named in the registry, or straight to the parent class when no optimizer
 * exists. protocolLayer picks a server command from the translated APDU code and calls
 * transportLayer. transportLayer numbers the request, builds the frame, sends it, waits for the
 * reply with one reconnect retry, and converts the result. Background magnetic-stripe reads are
 * cached in msr, and getTrack splits that cache into track 1 or track 2 and reframes the track
 * with sentinels and an LRC.
 */
package sts.drivers.cardholder;

import java.io.IOException;
import java.net.SocketException;

import sts.common.STSConstants;
import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.commandbuffering.STSAPDUPredictor;
import sts.drivers.common.commandbuffering.STSCommandOptimizer;

public class STSMsgServerIPDriver extends STSIPSmartHybridPinPadReader implements STSCommandOptimizer.APDUExchanger, STSConstants, STSSerialPortConstants {

    private static final String version = "STSMsgServerIPDriver 1.00 02/06/2009";
    /**
     * Maps raw APDU bytes to the integer codes that protocolLayer switches on: 0 is reset, 1 is
     * get version, 301 and 302 are PIN entry, and any other code is a plain exchange.
     */
    private STSAPDUTranslator translator = new STSAPDUTranslator();

    private static final byte[] CANCEL_APDU = new byte[]{(byte) 0xFF, (byte) 0x0B, 0x00, 0x00, 0x00};                    // cancel APDU command
    private static final byte[] LED_APDU = new byte[]{(byte) 0xFF, (byte) 0x0A, 0x01, 0x01, 0x00};                       // LED APDU command
    /**
     * getBackgroundTracks sends this only after a read answers with status 8E 0C, and then repeats
     * the read once.
     */
    private final byte[] ENABLE_BACKGROUND_MSR = {(byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x00};
    private final byte[] READ_BACKGROUND_MSR = {(byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x02, (byte) 0x00};
    /**
     * getTrack returns this when no track is available. It is the same frame getTrack builds for
     * an empty track: start sentinel 3B, end sentinel 3F, LRC 0x34, then 90 00. The LRC comes from
     * the seed 0x0B XOR 0xF, which gives 0x04, then OR 0x30, which gives 0x34.
     */
    private final byte[] NO_TRACK_DATA_AVAILABLE = {(byte) 0x3B, (byte) 0x3F, (byte) 0x34, (byte) 0x90, (byte) 0x00};

    // constant message strings
    private static final String INITLOCAL_CMD_NO_POLLING = "18";
    /**
     * Command IDs are two characters. parseSmartNSResponse checks the echoed ID over
     * EXCHANGEAPDU_CMD.length() characters, so every command ID used here has to stay two
     * characters long.
     */
    private static final String EXCHANGEAPDU_CMD = "93";
    private static final String EXTENDED_VERSION_CMD = "13", EXTENDED_VERSION_CMD_PARAM_5 = "5";

    private static final String RESP_OK_STR = "9000";
    /**
     * Every request starts with HEADER_C. SRCID gets a one-digit sequence number appended, which
     * gives a four-character source ID that fills response positions 5 to 8. The reply must echo
     * TXNREF unchanged.
     */
    private static final String HEADER_C = "C",
            SRCID = "ID_",
            TXNREF = "TXNREF";
    private static final int SMARTNS_MAX_TIMEOUT = 9999;            // 99.99 seconds
    // constants smartNS messages
    private static final int SMARTNS_COMMAND_LEN = 2,           // command len
            SMARTNS_TIMEOUT_LEN = 4,              // timeout len
            SMARTNS_TXNREF_LENGTH_LEN = 2,              // txnref len
            SMARTNS_PARAM_LENGTH_LEN = 3,              // length of parameter save at 3 bytes
            SMARTNS_HEADER_LEN = 1,              // length of header = 1
            SMARTNS_HEADER_IDX = 0,              // header index
            SMARTNS_COMBINED_LENGTH_LEN = 4,              // length of combined length field
            SMARTNS_COMBINED_LENGTH_IDX = 1;              // index of combined length field
    private static final String HEADER_R = "R";
    /**
     * These are offsets into a reply frame. 'R' is at 0, the four-digit combined length at 1, the
     * source ID at 5, the command at 9, the two-digit txnref length at 11, and the txnref itself
     * from 13. parseSmartNSResponse finds later fields relative to the real txnref length.
     * SMARTNS_ERROR marks an error in either the result or the status field.
     * SMARTNS_RSP_ERRMSG_IDX is how far past the parameter field the error text begins.
     */
    private static final int SMARTNS_RSP_HEADER_IDX = 0,
            SMARTNS_RSP_COMLEN_IDX = 1,
            SMARTNS_RSP_SRCID_IDX = 5,
            SMARTNS_RSP_CMD_IDX = 9,
            SMARTNS_RSP_TRANSREF_LEN_IDX = 11,
            SMARTNS_RSP_TRANSREF_IDX = 13,
            SMARTNS_RSP_TRANRESULT_IDX = 15,
            SMARTNS_RSP_STATUS_IDX = 17,
            SMARTNS_RSP_LEN_PARAM_IDX = 21,
            SMARTNS_ERROR = 50, // decimal; 0x32
            SMARTNS_RSP_ERRMSG_IDX = 25;

    /**
     * transportLayer cycles this through 0 to 9. open does not reset it.
     */
    private int seqNo = 0;

    // read mode
    private int readMode = 1;

    // last background MSR response holding track data
    private byte[] msr;
    /**
     * Number of failed background reads still allowed before the cached msr is dropped. A
     * successful read sets it back to MAXMSRCOUNT.
     */
    private int msrCount;
    private static int MAXMSRCOUNT = 140; /* failed background reads allowed before the msr data is reset */

    /**
     * Stays null until open builds it. While it is null, exchangeAPDU goes straight to the parent
     * exchange.
     */
    private STSCommandOptimizer optimizer;

    /**
     * The parent connection is opened first. Then each optimiser class named in the registry is
     * created by reflection, which needs a no-argument constructor. Any failure aborts open with
     * an exception that names the class. An empty list still produces an optimizer, just one with
     * no predictors. Finally the track-cache state is reset, so track data from before open is not
     * reused.
     */
    public void open() throws STSCardReaderException {
        super.open();
        debugTime("[STSMsgServerIPDriver-open] Connected to server OK\n");
        // try and initialise optimisers
        String[] optimisers = terminal.registry.getSmartCardReaderOptimisers();
        STSAPDUPredictor[] predictors = new STSAPDUPredictor[optimisers.length];
        for (int i = 0; i < optimisers.length; i++) {
            try {
                predictors[i] = (STSAPDUPredictor) Class.forName(optimisers[i]).newInstance();
            } catch (Exception e) {
                throw new STSCardReaderException("Could not create optimiser " + optimisers[i], e);
            }
        }
        // Passing this gives the optimizer the APDUExchanger it talks to the reader through.
        this.optimizer = new STSCommandOptimizer(predictors, this);
        readMode = 1;
        msr = null;
        msrCount = MAXMSRCOUNT;
    }

    public void close() {
        super.close();
    }

    public String getVersion() {
        return version;
    }

    /**
     * Skips the optimizer, sends the APDU bytes straight to the parent exchange, and wraps the
     * reply as an STSResponseAPDU.
     */
    public STSResponseAPDU exchangeAPDUUnoptimised(STSAPDU apdu, int internalTimeout) {
        if (isDebugOn()) {
            debugTime("[STSMsgServerIPDriver-exchangeAPDU] Doing exchange (Timeout:" + internalTimeout + ") Entered with :" + apdu);
        }
        return new STSResponseAPDU(super.exchangeAPDU(apdu.getAPDU(), internalTimeout));
    }

    /**
     * The background MSR commands in this class are sent through this method too, so once open has
     * run they also pass through the optimizer.
     */
    public byte[] exchangeAPDU(byte[] bytes, int internalTimeout) {
        debugBytes("[STSMsgServerIPDriver-exchangeAPDU] (Timeout:" + internalTimeout + ") Entered with :", bytes, true);
        if (optimizer == null) {
            return super.exchangeAPDU(bytes, internalTimeout);
        } else {
            // get optimised exchange
            return optimizer.exchangeAPDU(new STSAPDU(bytes), internalTimeout).getAPDU();
        }
    }

    public int getReadMode() {
        return readMode;
    }

    /**
     * Returns the raw reply of the last read command and keeps msr up to date as a side effect.
     * When readNewTracks is true the cache is cleared before the state and read-mode checks, so it
     * is cleared even if the method then returns an error. open sets readMode to 1, and nothing in
     * this class changes it.
     */
    public synchronized byte[] getBackgroundTracks(boolean readNewTracks) {
        if (readNewTracks) {
            msr = null;
        }

        byte[] respCmd = null;
        if (!state) {
            return SERIAL_PORT_GENERAL_ERROR;
        } else if (readMode != 1) {
            return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }
        // send read MSR command and get the response
        respCmd = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);

        // if background MSR not enabled, enable it and read again
        if (respCmd.length > 1 && respCmd[respCmd.length - 2] == -114 && respCmd[respCmd.length - 1] == 12) {
            exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
            respCmd = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
        }
        // -112 and 0 are status 90 00. A success reply is kept as track data only if it is longer
        // than 11 bytes, so a success with an empty payload clears msr.
        if (respCmd.length > 1 && respCmd[respCmd.length - 2] == -112 && respCmd[respCmd.length - 1] == 0) {
            // if good response, reset the msrCount and check if we have real data
            msrCount = MAXMSRCOUNT;
            if (respCmd.length > 11) {
                msr = respCmd;
            } else {
                msr = null;
            }
        } else {
            // if not good response, decrement msrcount and check if it reached zero
            msrCount--;
            // With MAXMSRCOUNT at 140, the 141st failed read in a row clears msr. Any success in
            // between restores the full count.
            if (msrCount < 0) {
                msrCount = MAXMSRCOUNT;
                msr = null;
            }
        }
        return respCmd;
    }

    /**
     * Gets the track corresponding to the value of the trackNo parameter.
     *
     * @param trackNo int track number (1 or 2) to be returned
     * @return byte[] containing the track data:<br>
     *         byte 0 - start sentinel (always 0x3B)<br>
     *         following bytes - track data<br>
     *         4th last byte - end sentinel (always 0x3F)<br>
     *         3rd last byte - LRC byte<br>
     *         last 2 bytes - 0x90 0x00<br>
     *         <br>
     *         alternatively, an error response if the port has been shut down,
     *         if the track number is not 1 or 2, or if no track data is available
     */
    public byte[] getTrack(int trackNo) {

        debugTime("[STSMsgServerIPDriver-getTrack] Entered function with:" + trackNo + "\n");
        if (!state) {
            return SERIAL_PORT_GENERAL_ERROR;
        }
        if (trackNo != 1 && trackNo != 2) {
            return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }
        try {
            byte[] track1 = null, track2 = null;

            // without card insertion polling the background tracks are not being read,
            // so read them now
            if (!cardInsertionStatusPolling.isEnabled()) {
                getBackgroundTracks(true);
            }

            if (msr != null) {
                debugBytes("MSR:", msr, false);
            }
            // Layout of msr: byte 0 is a zero tag, bytes 1 and 2 give the track 1 length high byte
            // first, and the track 1 data follows. Track 2 then repeats the same tag, length and
            // data layout. Example: the 13 bytes 00 00 03 '1' '2' '3' 00 00 02 '4' '5' 90 00 give
            // track 1 "123", and track 2 "45" with its tag at index 6.
            if (msr != null && msr.length >= 11 && msr[msr.length - 2] == -112 && msr[msr.length - 1] == 0) {
                if (msr[0] == 0) {
                    int lengthTK1 = (msr[1] * 256) + msr[2];
                    // Track 1 is copied only when msr extends past its data; in the example 13 > 3
                    // + 3. A shorter reply leaves track1 null.
                    if (msr.length > lengthTK1 + 3) {
                        track1 = new byte[lengthTK1];
                        System.arraycopy(msr, 3, track1, 0, lengthTK1);
                    }
                }
                // Track 2's tag is read at the offset after track 1 even when track 1's tag was
                // not zero.
                int highIdx = (msr[1] * 256) + msr[2];
                int track2StartIndex = highIdx + 3;
                if (msr[track2StartIndex] == 0) {
                    int lengthTK2 = (msr[track2StartIndex + 1] * 256) + msr[track2StartIndex + 2];
                    if (msr.length > track2StartIndex + lengthTK2 + 3) {
                        track2 = new byte[lengthTK2];
                        System.arraycopy(msr, track2StartIndex + 3, track2, 0, lengthTK2);
                    }
                }
                byte[] response_9000 = null;
                if (trackNo == 1) {
                    if (track1 == null) {
                        return NO_TRACK_DATA_AVAILABLE;
                    }
                    // The frame is 3B, the track bytes, 3F, the LRC, then 90 00, which is five
                    // bytes beyond the track length.
                    response_9000 = new byte[track1.length + 5];
                    System.arraycopy(track1, 0, response_9000, 1, track1.length);
                } else {
                    if (track2 == null) {
                        return NO_TRACK_DATA_AVAILABLE;
                    }
                    response_9000 = new byte[track2.length + 5];
                    System.arraycopy(track2, 0, response_9000, 1, track2.length);
                    // Taking track 2 clears the cache, so the next getTrack needs fresh background
                    // data. Taking track 1 leaves the cache in place, so track 2 can still be read
                    // from the same data.
                    msr = null;
                } // set start and end byte
                response_9000[0] = (byte) 0x3B;
                response_9000[response_9000.length - 4] = (byte) 0x3F;
                // calculate and add LRC value
                byte lrc = 0x0B;
                // The LRC XORs each data byte minus '0' into a seed of 0x0B, which is the start
                // sentinel 0x3B minus '0'. The XOR with 0xF below does the same for the end
                // sentinel 0x3F, and the OR with 0x30 moves the result into the '0' character
                // range. For data "45": 0x0B^4=0x0F, then ^5=0x0A, then ^0xF=0x05, then
                // |0x30=0x35, which is '5'.
                for (int ix = 1; ix < response_9000.length - 4; ix++) {
                    lrc = (byte) (lrc ^ (response_9000[ix] - '0'));
                }
                lrc = (byte) (lrc ^ 0xF);
                lrc = (byte) (lrc | 0x30);
                response_9000[response_9000.length - 3] = lrc;
                response_9000[response_9000.length - 2] = (byte) 0x90; // 9000 response
                response_9000[response_9000.length - 1] = 0x00;  // 9000 response

                return response_9000;
            } else {
                return NO_TRACK_DATA_AVAILABLE;
            }
        } catch (Exception e) {
            // Any exception, such as an index past the end of a malformed msr, is returned as the
            // reader's error response bytes rather than thrown.
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

    /**
     * Returns the reply bytes for one APDU, with the server command chosen by the translator's
     * code. A thrown STSCardReaderException is returned as its error response.
     */
    protected byte[] protocolLayer(byte[] bytes, int timeout) {
        try {
            debugBytes("[STSMsgServerIPDriver-protocolLayer] (Timeout:" + timeout + ") Entered with :", bytes, true);
            byte[] resp = null;
            String[] param = new String[2];
            String commandSrcID = SRCID;
            int APDUCode = translator.translateAPDU(bytes);
            switch (APDUCode) {
                // A reset either returns RESP_OK without contacting the server, when the registry
                // suppresses resets, or is replaced by the LED APDU, which is run through
                // protocolLayer again.
                case 0:
                    // reset

                    if (terminal.registry.getTerminalSupressReset()) {
                        debugTime("[STSMsgServerIPDriver] Supress reset - return RESP_OK");
                        resp = RESP_OK;
                    } else {
                        // send light ON command
                        resp = protocolLayer(LED_APDU, timeout);
                    }
                    break;
                case 1:
                    // get version
                    String[] paramVer = new String[1];
                    // A version request sends command 13 with the single parameter "5" and
                    // getversion set to true. The text reply is therefore returned as characters
                    // plus 90 00, not decoded as hex.
                    paramVer[0] = EXTENDED_VERSION_CMD_PARAM_5;
                    resp = transportLayer(HEADER_C, commandSrcID, EXTENDED_VERSION_CMD, timeout, TXNREF, paramVer, true);
                    break;
                case 301:
                case 302:
                    debugTime("[STSMsgServerIPDriver-protocolLayer] doing Pin entry...\n");
                    // pinentry handling
                    param[0] = STSPacking.fromPackedByte(bytes, 0, bytes.length);
                    param[1] = new Integer(timeout).toString();
                    resp = transportLayer(HEADER_C, commandSrcID, EXCHANGEAPDU_CMD, timeout, TXNREF, param, false);
                    // A reply ending 8E 0A marks a cancelled PIN entry. Under any other
                    // cancel-control mode it is passed through unchanged.
                    if (resp != null && resp.length > 1 && resp[resp.length - 2] == (byte) 0x8E && resp[resp.length - 1] == (byte) 0x0A) {
                        // pin entry was cancelled; for cancel control modes 1 and 2 report the command as cancelled
                        if (terminal.pinVerification.getPinCancelControl() == 1 || terminal.pinVerification.getPinCancelControl() == 2) {
                            resp = COMMAND_WAS_CANCELLED;
                        }
                    }
                    break;
                default:
                    param[0] = STSPacking.fromPackedByte(bytes, 0, bytes.length);
                    param[1] = new Integer(timeout).toString();
                    resp = transportLayer(HEADER_C, commandSrcID, EXCHANGEAPDU_CMD, timeout, TXNREF, param, false);
                    break;
            }
            return resp;
        } catch (STSCardReaderException e) {
            if (isDebugOn()) {
                e.printStackTrace();
            }
            debugTime("[STSMsgServerIPDriver-protocolLayer] Exception :" + e.getMessage());
            return e.getErrorResponse();
        }
    }

    /**
     * Never throws: every failure comes back as an error response array. The steps are: number the
     * request, reopen the socket if needed, set the read timeout, build the frame, send and
     * receive, parse, then convert the result. synchronized keeps one caller's numbering and
     * exchange from interleaving with another caller's on the same driver.
     */
    private synchronized byte[] transportLayer(String header, String srcID, String cmdID, int timeout, String txnRef, String[] params, boolean getversion) {

        try {
            // One digit 0 to 9 is appended, giving "ID_0" to "ID_9". tryReceiveMessage uses this
            // ID to skip replies that belong to other requests.
            srcID = srcID + seqNo;
            seqNo++;
            if (seqNo == 10) {
                seqNo = 0;
            }
            if (!ipState) {// just in case socket was closed for some reason - try reopen now
                debugTime("[STSMsgServerIPDriver-transportLayer] ipState is closed - trying to reopen before semding message\n");
                try {
                    openIP();
                } catch (Exception e) {
                    return new STSCardReaderException(e.toString()).getErrorResponse();
                }
            }
            try {
                // The socket read timeout is 5 seconds longer than the receive deadline. If
                // setting it fails, the previous setting stays in force.
                soc.setSoTimeout(timeout + 5000); // 5 seconds extra
            } catch (Exception soce) {
            }

            String respNS = "";
            String debugParam = "";
            if (params != null && params.length != 0) {
                for (int i = 0; i < params.length; i++) {
                    debugParam += "(Param[" + i + "]:" + params[i] + ")";
                }
            }
            debugTime("[STSMsgServerIPDriver-transportLayer] Entered with header:" + header + " | srcID:" + srcID + " | timeout:" + timeout + " |txnRef:" + txnRef + " |" + debugParam + "\n");
            String commandNS = buildSmartNSCommand(header, srcID, cmdID, timeout, txnRef, params);
            debugTime("[STSMsgServerIPDriver-transportLayer] smartNS Command :" + commandNS + "\n");

            try {
                // Any exception in this block, including a parse failure caused by a malformed or
                // mismatched reply, is reported as SERIAL_PORT_NOT_RESPONDING.
                String responseNS = sendReceiveMessage(srcID, commandNS, timeout);
                debugTime("[STSMsgServerIPDriver-transportLayer] smartNS Response :" + responseNS + "\n");
                respNS = parseSmartNSResponse(responseNS, header, srcID, cmdID, txnRef); //parse the response to get smartNS result
                // An empty parameter field means success with no data, which is reported as 9000.
                if (respNS.length() == 0) {
                    respNS = RESP_OK_STR;
                }
                debugTime("[STSMsgServerIPDriver-transportLayer] smartNS Result :" + respNS + "\n");
                if (getversion) {
                    byte[] versionByte = STSLanguageUtilities.getSafeBytes(respNS);
                    byte[] resultByte = new byte[versionByte.length + 2];
                    System.arraycopy(versionByte, 0, resultByte, 0, versionByte.length);
                    resultByte[resultByte.length - 2] = (byte) 0x90;
                    resultByte[resultByte.length - 1] = 0;
                    return resultByte;
                }
            } catch (Exception e) {   // probably timeout
                // don't throw any errors, just return error that card did not respond
                return SERIAL_PORT_NOT_RESPONDING;
            }
            // The result is hex text, two characters per byte: "6A82" becomes the bytes 6A 82.
            byte[] resultByte = new byte[respNS.length() / 2];

            try {
                STSPacking.toPackedByte(resultByte, 0, respNS, 0, respNS.length());
                return resultByte;
            } catch (STSPackingException e) {
                // Text that does not pack as hex is returned as its raw bytes followed by status
                // 8E 80.
                byte[] message = respNS.getBytes();
                resultByte = new byte[message.length + 2];
                System.arraycopy(message, 0, resultByte, 0, message.length);
                resultByte[resultByte.length - 2] = -114;
                resultByte[resultByte.length - 1] = -128;
            }

            return resultByte;
        } catch (Exception e) {
            debugTime("[STSMsgServerIPDriver-transportLayer] Exception :" + e.getMessage() + "\n");
            if (isDebugOn()) {
                e.printStackTrace();
            }
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

    private void trySendMessage(String command) throws IOException {
        // Flushing sends the whole frame now instead of leaving it in an output buffer.
        out.writeBytes(command);
        out.flush();
    }

    /**
     * Appends socket reads until the buffer holds a complete frame whose source ID equals srcID,
     * or until timeout milliseconds have passed.
     */
    private String tryReceiveMessage(String srcID, String command, int timeout) throws Exception {
        byte[] bigBuffer = new byte[1000];
        StringBuffer totalRead = new StringBuffer();
        // wait for length of the header
        boolean haveReceivedHeader = false;
        // wait for total receivebuffer
        boolean needMoreData = true;
        // The deadline is checked only between reads. A blocking read is limited by the socket
        // timeout, which transportLayer set to this timeout plus 5 seconds.
        long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
        int timeReceiveRemaining = 0;
        int dataRead = 0;
        int expectedLength = 0;
        while ((timeReceiveRemaining = (int) (stopReceiveMessageTime - System.currentTimeMillis())) > 0) {
            if (needMoreData) {
                // socket timeout is set by the caller
                dataRead = in.read(bigBuffer, 0, bigBuffer.length);
                // -1 means the server closed the stream. The SocketException thrown here is an
                // IOException, so trySendReceiveMessage reconnects and retries.
                if (dataRead == -1) {
                    debugTime("[BPADCardReaderDriver-tryReceiveMessage] read() returned -1");
                    throw new SocketException("Input stream closed (read returned -1)");
                }
                String readThisLoop = new String(bigBuffer, 0, dataRead);
                totalRead.append(readThisLoop);
            } // if need more data to read

            // the response starts with header 'R' followed by the combined length
            if (!haveReceivedHeader) {
                // The first five characters are 'R' plus the four-digit length. expectedLength
                // counts everything after those five, so a whole frame is 5 + expectedLength
                // characters; a length of "0023" needs 28.
                if (totalRead.toString().length() >= SMARTNS_COMBINED_LENGTH_LEN + 1) {
                    haveReceivedHeader = true;
                    debugTime("[BPADCardReaderDriver-tryReceiveMessage] Received HEADER:" + totalRead.toString().substring(0, 1)
                            + " COMBINED_LENGTH:" + totalRead.toString().substring(
                                    SMARTNS_COMBINED_LENGTH_IDX, SMARTNS_COMBINED_LENGTH_IDX + SMARTNS_COMBINED_LENGTH_LEN) + "\n");

                    String strExpectedLength = totalRead.toString().substring(
                            SMARTNS_COMBINED_LENGTH_IDX, SMARTNS_COMBINED_LENGTH_IDX + SMARTNS_COMBINED_LENGTH_LEN);
                    // determine expected length of SmartNS Header and parameter field
                    expectedLength = asciiToInt(strExpectedLength);
                }
            }// if receivedheader
            if (haveReceivedHeader) {
                if (totalRead.toString().length() >= SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN + expectedLength) // allow for garbage
                {
                    // cut the complete response out of the received data
                    String smartNSresponse = totalRead.toString().substring(SMARTNS_HEADER_IDX, SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN + expectedLength);
                    // Check srcID double
                    if (!(srcID.equals(smartNSresponse.substring(SMARTNS_RSP_SRCID_IDX, SMARTNS_RSP_CMD_IDX)))) {
                        debugTime("[BPADCardReaderDriver-tryReceiveMessage] srcid" + srcID + " mistmatch with " + smartNSresponse.substring(SMARTNS_RSP_SRCID_IDX, SMARTNS_RSP_CMD_IDX) + " Keep Listening\n");
                        haveReceivedHeader = false;
                        totalRead.delete(0, SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN + expectedLength);
                        // If at least five characters remain, the next header is parsed from the
                        // buffer without another read. Otherwise the loop reads again.
                        needMoreData = totalRead.length() < SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN;
                    } else {
                        return smartNSresponse;
                    }
                } else {
                    needMoreData = true;
                }
            }
        } // while
        // This is also an IOException, so a timeout here leads to the one reconnect retry in
        // trySendReceiveMessage.
        throw new SocketException("Timed out listening in on socket");
    }

    /**
     * Makes one retry on IOException, which covers a read timeout, a closed stream or the timeout
     * thrown above. The socket is closed and reopened and the same command, with the same source
     * ID, is sent again. If the retry fails, the STSCardReaderException carries the first error's
     * text with the retry error as its cause. Other exceptions are wrapped without any retry.
     */
    private String trySendReceiveMessage(String srcID, String command, int timeout) throws STSCardReaderException {
        String smartNSResponse = null;
        debugTime("[STSMsgServerIPDriver-trySendReceiveMessage] Entered with (Timeout:" + timeout + ") Command:" + command + "\n");

        try {
            trySendMessage(command);
            smartNSResponse = tryReceiveMessage(srcID, command, timeout);
        } catch (IOException e) {
            // if socket gone down --> try close and open
            debugError("[STSMsgServerIPDriver-trySendReceiveMessage] Socket gone down ! ERROR :", e);
            debugTime("[STSMsgServerIPDriver-trySendReceiveMessage] Try closing / opening port \n");
            try {
                closeIP();
                openIP();
                trySendMessage(command);
                smartNSResponse = tryReceiveMessage(srcID, command, timeout);
                debugTime("[STSMsgServerIPDriver-trySendReceiveMessage] Closing / opening port : successful\n");
                debugTime("[STSMsgServerIPDriver-trySendReceiveMessage] Receiving message : successful\n");
            } catch (Exception e3) {
                debugError("[STSMsgServerIPDriver-trySendReceiveMessage] ERROR while reconnecting or retrying command", e3);
                throw new STSCardReaderException(e.toString(), e3);
            }
        } catch (Exception e) {
            debugError("[STSMsgServerIPDriver-trySendReceiveMessage] ERROR while trying command", e);
            throw new STSCardReaderException(e.toString(), e);
        }
        return smartNSResponse;
    }

    public String sendReceiveMessage(String srcID, String command, int timeout) throws Exception {
        return trySendReceiveMessage(srcID, command, timeout);
    }

    public byte[] transportLayer(byte[] bytes, int i) {
        // This byte-array entry point always answers SERIAL_PORT_GENERAL_ERROR. Requests in this
        // class go through protocolLayer and the private transportLayer.
        return SERIAL_PORT_GENERAL_ERROR;
    }

    public void interruptTransportLayer() {
        // This override only logs; it does not stop an exchange in progress.
        debugTime("[STSMsgServerIPDriver-interruptTransportLayer] Entered function\n");
        return;
    }

    /**
     * builds smartNS command
     */
    private String buildSmartNSCommand(String header, String srcID, String cmdID, int timeout, String txnRef, String[] params) throws STSCardReaderException {
        try {
            // Milliseconds become hundredths of a second for the four-digit field. For example,
            // 30000 ms is sent as "3000", and the 9999 limit equals 99.99 seconds.
            timeout = timeout / 10;
            if (timeout > SMARTNS_MAX_TIMEOUT) {
                timeout = SMARTNS_MAX_TIMEOUT;
            }
            StringBuffer buf = new StringBuffer();
            // Frame layout: header, "LLLL" placeholder, source ID, two-digit command, four-digit
            // timeout, two-digit txnref length, txnref, then the parameters. For a version request
            // with a 30000 ms timeout, the start is "C" "LLLL" "ID_0" "13" "3000" "06" "TXNREF",
            // followed by "1" "001" "5".
            buf.append(header + "LLLL" + srcID + padString(cmdID, 2, '0')
                    + intToAscii(timeout, SMARTNS_TIMEOUT_LEN) + intToAscii((txnRef.length()), SMARTNS_TXNREF_LENGTH_LEN) + txnRef);
            if (params != null && params.length != 0) {
                // The parameter count is appended without padding, so it is a single digit when
                // there are fewer than ten parameters.
                buf.append(params.length);
                for (int i = 0; i < params.length; i++) {
                    buf.append(intToAscii(params[i].length(), SMARTNS_PARAM_LENGTH_LEN));
                    buf.append(params[i]);
                }
            }// end if
            // The combined length counts every character after the header and the length field.
            // The version example is 28 characters long, so the length is 23, written as "0023".
            int leng = buf.toString().length() - (SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN);
            String totalLen = intToAscii(leng, SMARTNS_COMBINED_LENGTH_LEN);
            // overwrite the "LLLL" placeholder with the combined length
            replace(buf, SMARTNS_COMBINED_LENGTH_IDX, (SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN), totalLen);
            return buf.toString();
        } catch (Exception e) {
            String msg = "Exception building smartNS command:" + e.getMessage();
            debugTime("[STSMsgServerIPDriver-buildSmartNSCommand] " + msg + "\n");
            if (isDebugOn()) {
                e.printStackTrace();
            }
            throw new STSCardReaderException(msg);
        }
    }

    private byte[] convertRespToBytes(String response) {
        return null;
    }

    /**
     * parses SmartNS response
     */
    private String parseSmartNSResponse(String response, String header, String srcID, String cmdID, String txnRef) throws STSCardReaderException {
        try {
            int lenTransRef = 0, retParaLen = 0, smartNSStatus = 0, transResult = 0;
            String result = null;
            if (!HEADER_R.equals(response.substring(SMARTNS_RSP_HEADER_IDX, SMARTNS_RSP_HEADER_IDX + HEADER_R.length()))) {
                throw new STSCardReaderException("does not start with " + HEADER_R);
            }
            if (!srcID.equals(response.substring(SMARTNS_RSP_SRCID_IDX, SMARTNS_RSP_CMD_IDX))) {
                throw new STSCardReaderException("does not have source ID:" + srcID);
            }
            // The width comes from EXCHANGEAPDU_CMD, so this check works for any two-character
            // command ID, including "13".
            if (!cmdID.equals(response.substring(SMARTNS_RSP_CMD_IDX, SMARTNS_RSP_CMD_IDX + EXCHANGEAPDU_CMD.length()))) {
                throw new STSCardReaderException("does not have commmand ID:" + cmdID);
            }
            try {
                lenTransRef =
                        Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_LEN_IDX, SMARTNS_RSP_TRANSREF_LEN_IDX + SMARTNS_TXNREF_LENGTH_LEN));
            } catch (NumberFormatException nfe) {
                throw new STSCardReaderException("does not have valid length of txnref entry for length of txnref");
            }
            if (!txnRef.equals(response.substring(SMARTNS_RSP_TRANSREF_IDX, SMARTNS_RSP_TRANSREF_IDX + lenTransRef))) {
                throw new STSCardReaderException("does not have txnRef:" + txnRef);
            }
            try {
                transResult =
                        Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_IDX + lenTransRef, SMARTNS_RSP_TRANSREF_IDX + lenTransRef + 2));
            } catch (NumberFormatException nfe) {
                throw new STSCardReaderException("does not have valid entry for transaction result");
            }
            try {
                smartNSStatus =
                        Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_IDX + lenTransRef + 2, SMARTNS_RSP_TRANSREF_IDX + lenTransRef + 4));
            } catch (NumberFormatException nfe) {
                throw new STSCardReaderException("does not have valid entry for status result");
            }
            try {
                retParaLen =
                        Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_IDX + lenTransRef + 4, SMARTNS_RSP_TRANSREF_IDX + lenTransRef + 8));
            } catch (NumberFormatException nfe) {
                throw new STSCardReaderException("does not have valid entry for length of parameter field");
            }
            // get the parameter field
            result = response.substring(
                    SMARTNS_RSP_TRANSREF_IDX + lenTransRef + 8,
                    SMARTNS_RSP_TRANSREF_IDX + lenTransRef + 8 + retParaLen);
            // On an error, the text starting 25 characters past the parameter field and running to
            // the end is returned with "8E82" appended in place of the parameter field.
            if (transResult == SMARTNS_ERROR || smartNSStatus == SMARTNS_ERROR) {
                // on error return the error message followed by an 8E82 status
                result = response.substring(SMARTNS_RSP_TRANSREF_IDX + lenTransRef + 8 + retParaLen + SMARTNS_RSP_ERRMSG_IDX, response.length());
                result = result + "8E82";
            }
            return result;
        } catch (Exception e) {
            if (isDebugOn()) {
                e.printStackTrace();
            }
            String msg = "Exception parsing response :(" + response + ") :" + e.getMessage();
            debugTime("[STSMsgServerIPDriver-parseSmartNSResponse] " + msg + "\n");
            throw new STSCardReaderException(msg);
        }
    }

    /**
     * Overwrites positions start to end-1 with the leading characters of str, and appends any that
     * fall past the buffer's end. str needs at least end - start characters, or charAt throws.
     */
    private static void replace(StringBuffer buffer, int start, int end, String str)
            throws StringIndexOutOfBoundsException {
        if (start < 0) {
            throw new StringIndexOutOfBoundsException("start is negative");
        }
        if (start > buffer.length()) {
            throw new StringIndexOutOfBoundsException("start exceeds length");
        }
        if (start > end) {
            throw new StringIndexOutOfBoundsException("start exceeds end");
        }
        for (int ix = start, iy = 0; ix < end; ix++) {
            if (ix >= buffer.length()) {
                buffer.append(str.charAt(iy++));
            } else {
                buffer.setCharAt(ix, str.charAt(iy++));
            }
        }
    }

    /**
     * Zero-pads the decimal form of number to returnSize digits, so intToAscii(7, 3) gives "007".
     * Longer numbers come back unshortened: intToAscii(12345, 4) gives "12345", which would push
     * every later field out of position.
     */
    private static String intToAscii(int number, int returnSize) {
        String numberStr = Integer.toString(number);
        StringBuffer strBuf = new StringBuffer(numberStr);
        for (int i = 0; i < (returnSize - numberStr.length()); i++) {
            strBuf.insert(0, '0');
        }
        return strBuf.toString();
    }

    /**
     * Left-pads with padder up to returnSize characters. Strings already that long, such as "93"
     * with a size of 2, come back unchanged.
     */
    private static String padString(String padMe, int returnSize, char padder) {
        StringBuffer strBuf = new StringBuffer(padMe);
        for (int i = 0; i < (returnSize - padMe.length()); i++) {
            strBuf.insert(0, padder);
        }
        return strBuf.toString();
    }

    /**
     * A non-digit length field throws NumberFormatException. That is not an IOException, so
     * trySendReceiveMessage wraps it without a reconnect retry.
     */
    private int asciiToInt(String ascii) {
        return Integer.parseInt(ascii);
    }

    private void jbInit() throws Exception {
    }
}
