/*
 * Tests the IP card reader drivers and the APDU classes they use, most of them through a loopback
 * server socket that answers like a reader on a daemon thread. setUp starts that server and opens
 * a CASIPDriver through a terminal whose properties give its port and a 500 ms timeout; tearDown
 * closes the driver, then the server. Received commands queue in `commands` as hex, and
 * readerAnswers lets a test stop the replies. Other tests check APDU encoding, response combining,
 * the secure keypad timeout, a reply split across reads, and how STSIPServerManager discards a
 * dropped pad.
 */
package sts.drivers.cardholder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sts.businesslogic.STSTerminal;
import sts.common.ImmutableByteArray;
import sts.common.STSConstants;
import sts.common.STSEvent;
import sts.common.STSEventListener;
import sts.common.stsapdu.STSAPDUMenuSelectionCommand;
import sts.common.stsapdu.STSAPDUReadKeystrokeCommand;
import sts.drivers.common.commandbuffering.STSResponseCombiner;
import sts.drivers.common.commandbuffering.STSResponseUncombiner;

/**
 * The CAS IP driver against a reader on a loopback port that answers each 'C' frame with an 'R'
 * frame of the same sequence number: the ICC answers 90 00 and the card is in, until the reader
 * stops answering.
 */
public class CASIPDriverLoopbackTest {

    private ServerSocket server;
    /**
     * Capacity 100: add throws IllegalStateException when the queue is full, which the reader
     * thread's catch turns into the end of the thread.
     */
    private final BlockingQueue<String> commands = new ArrayBlockingQueue<String>(100);
    private CASIPDriver driver;
    /**
     * volatile because the test thread clears it while the reader thread reads it in its loop.
     */
    private volatile boolean readerAnswers = true;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    while (true) {
                        byte[] header = new byte[6];
                        // Header bytes: 0 is the frame letter, 1 the sequence number echoed in the
                        // reply, 2 to 5 the command length as four decimal digits, so an 8-byte
                        // command arrives with a header ending in 0008.
                        in.readFully(header);
                        byte[] command = new byte[Integer.parseInt(new String(header, 2, 4))];
                        in.readFully(command);
                        // Each command is recorded before the answer check, so a silenced reader
                        // still shows what it was sent.
                        commands.add(hex(command));
                        if (!readerAnswers) {
                            continue;
                        }
                        // A command starting FF01000000 gets a 3-byte answer; any other command
                        // gets 6F 00 90 00, the bytes the APDU test expects back.
                        byte[] reply = hex(command).startsWith("FF01000000") ? new byte[] {(byte) 0xFF, (byte) 0x90, 0x00}
                                : new byte[] {0x6F, 0x00, (byte) 0x90, 0x00};
                        // The reply header repeats the command's sequence byte and gives the
                        // length as four digits, for example 0004 for the four-byte answer.
                        out.write(("R" + (char) header[1] + String.format("%04d", reply.length)).getBytes());
                        out.write(reply);
                        out.flush();
                    }
                } catch (Exception e) {
                    // connection closed by the test
                }
            }
        });
        // Daemon, so a thread blocked in readFully cannot keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();

        driver = new CASIPDriver();
        // The terminal is set before open, so the driver has the reader's address, port and
        // timeout when it connects.
        driver.setParent(terminalFor(server));
        driver.open();
    }

    private static STSTerminal terminalFor(ServerSocket reader) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("smartCardReader.IP.address", "127.0.0.1");
        properties.setProperty("smartCardReader.IP.port", String.valueOf(reader.getLocalPort()));
        properties.setProperty("smartCardReader.timeout", "500");
        // The empty anonymous body lets the test create an STSTerminal directly; null is passed to
        // its constructor.
        STSTerminal terminal = new STSTerminal(null) {
        };
        terminal.setCommonProperties(properties);
        terminal.setLanguageProperties(new Properties());
        terminal.openRegistry("terminal.properties");
        return terminal;
    }

    @After
    public void tearDown() throws Exception {
        // The driver closes before the server socket, which also ends the reader thread's accept
        // or read.
        driver.close();
        server.close();
    }

    private static String hex(byte[] data) {
        // Two upper-case digits per byte, so 0x00, 0xA4 become 00A4, the form of the expected
        // strings in these tests.
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    @Test
    public void isoApduGoesToTheReaderAndItsResponseComesBack() throws Exception {
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00, 0x00};
        assertArrayEquals(new byte[] {0x6F, 0x00, (byte) 0x90, 0x00}, driver.exchangeAPDU(select, 2000));
        // poll waits up to a second for the reader thread; null here would mean the command never
        // reached the reader.
        assertEquals("00A40400023F0000", commands.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void insertionPollingTellsListenersTheCardIsInAndTheReaderOffLine() throws Exception {
        final BlockingQueue<Integer> statuses = new ArrayBlockingQueue<Integer>(10);
        driver.addEventListener(new STSEventListener() {
            public void eventOccurred(STSEvent event) {
                statuses.add(event.getStatus());
            }
        });
        // The driver polls for the card unasked, and the first event must be CARD_IN within five
        // seconds.
        assertEquals(Integer.valueOf(STSConstants.CARD_IN), statuses.poll(5, TimeUnit.SECONDS));
        assertEquals(STSConstants.CARD_IN, driver.getCardStatus());
        assertTrue(driver.isOnLine());

        // With the reader silent, the driver's polls get no answer within its timeout, and the
        // next event must be READER_OFF_LINE.
        readerAnswers = false;
        assertEquals(Integer.valueOf(STSConstants.READER_OFF_LINE), statuses.poll(5, TimeUnit.SECONDS));
        assertFalse(driver.isOnLine());
    }

    /** The menu header goes where the reader layer reads it: code table, length, text, then the options. */
    @Test
    public void menuSelectionCommandCarriesItsHeader() throws Exception {
        STSAPDUMenuSelectionCommand menu = new STSAPDUMenuSelectionCommand();
        menu.setMenuHeader(ImmutableByteArray.getInstance("TIP?".getBytes()));
        menu.setOption(1, 0, ImmutableByteArray.getInstance("YES".getBytes()));
        byte[] command = menu.getByteArray();
        // The expected bytes are joined in the order the method comment gives; parsing them back
        // must return the same header text.
        assertEquals("FF0D01000C" + "00045449503F" + "01" + "0003594553" + "00", hex(command));
        assertEquals("TIP?", new String(new STSAPDUMenuSelectionCommand(command).getMenuHeader().getArray()));
    }

    @Test
    public void readKeystrokeForTheRetailerKeypadSendsTheRetailerP1() throws Exception {
        STSAPDUReadKeystrokeCommand read = new STSAPDUReadKeystrokeCommand();
        read.setKeypad(STSAPDUReadKeystrokeCommand.RETAILER_KEYPAD);
        // Byte 2 of the command is P1, which must carry the layer's retailer keypad constant.
        assertEquals(STSAbstractCardReaderAPDULayer.ReaderKeypadConstants.KEYPAD_RETAILER, read.getByteArray()[2]);
    }

    @Test(expected = IllegalStateException.class)
    public void aShortApduRefusesAPayloadItsLcCannotHold() throws Exception {
        // 256 bytes do not fit the one-byte Lc of a short APDU, whose largest value is 255, so
        // getAPDU throws.
        new STSAPDU(0xFF, 0x05, 0x00, 0x00, new byte[256]).getAPDU();
    }

    /** A record of 256 bytes ends the combined response; the ones before it still come back. */
    @Test
    public void combinedResponsesStopBeforeOneTheLengthByteCannotHold() throws Exception {
        Vector<STSResponseAPDU> responses = new Vector<STSResponseAPDU>();
        responses.add(new STSResponseAPDU(new byte[] {0x70, 0x00, (byte) 0x90, 0x00}));
        // 258 bytes: 256 of data, then 90 at index 256 and 00 at 257; the 4-byte response before
        // it fits a length byte and is the only one that comes back.
        byte[] record = new byte[258];
        record[256] = (byte) 0x90;
        responses.add(new STSResponseAPDU(record));
        STSResponseAPDU[] read = new STSResponseUncombiner().uncombine(new STSResponseCombiner().combine(responses));
        assertEquals(1, read.length);
        assertArrayEquals(new byte[] {0x70, 0x00, (byte) 0x90, 0x00}, read[0].getAPDU());
    }

    /** No prompts, echo row 1, then the two-byte timeout: FF FF waits forever, 00 FF is a finite 255. */
    @Test
    public void secureKeypadReadTakesFfffAsTheInfiniteTimeout() throws Exception {
        // The first three bytes are the same in both calls, so only the two timeout bytes decide
        // useInfiniteTimeout.
        assertTrue(new STSAbstractCardReaderAPDULayer.ReadKeypadSecureCommand(
                new byte[] {0, 0, 1, (byte) 0xFF, (byte) 0xFF}).useInfiniteTimeout);
        assertFalse(new STSAbstractCardReaderAPDULayer.ReadKeypadSecureCommand(
                new byte[] {0, 0, 1, 0, (byte) 0xFF}).useInfiniteTimeout);
    }

    /** A Provenco reader (text frames) whose reply arrives in two reads: 'R', then the rest. */
    @Test
    public void provencoReplySplitAcrossReadsComesBackWhole() throws Exception {
        // A second loopback server with a one-shot reader thread; here the header is 9 bytes, with
        // the length as three digits at offsets 6 to 8.
        final ServerSocket provenco = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try (Socket socket = provenco.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    byte[] header = new byte[9];
                    in.readFully(header);
                    in.readFully(new byte[Integer.parseInt(new String(header, 6, 3))]);
                    // Sending 'R' alone and the rest 200 ms later gives the driver a partial frame
                    // on its first read.
                    out.write('R');
                    out.flush();
                    Thread.sleep(200);
                    out.write("0086F009000".getBytes());
                    out.flush();
                    // The long sleep keeps the connection open while the driver reads, so it sees
                    // no end of stream mid-reply.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    // connection closed by the test
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
        ProvencoIPDriver provencoDriver = new ProvencoIPDriver();
        provencoDriver.setParent(terminalFor(provenco));
        provencoDriver.open();
        try {
            assertArrayEquals(new byte[] {0x6F, 0x00, (byte) 0x90, 0x00},
                    provencoDriver.transportLayer(new byte[] {0x00, (byte) 0xB2, 0x01, 0x0C, 0x00}, 2000));
        } finally {
            provencoDriver.close();
            provenco.close();
        }
    }

    /** A pad that drops before a driver claims it, then connects again: the new connection is claimed. */
    @Test
    public void aDroppedUnclaimedPadIsClosedAndItsNewConnectionClaimed() throws Exception {
        int port;
        // A port found free by binding and closing; getManager then opens its own listener there
        // and keeps it in its static per-port table.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        STSIPServerManager manager = STSIPServerManager.getManager(port);
        // This connection closes at once and waits unclaimed; a matcher reading it gets -1,
        // throws, and the manager closes the socket.
        new Socket("127.0.0.1", port).close();
        try (Socket pad = new Socket("127.0.0.1", port)) {
            // One byte, so the matcher's read on this connection returns data instead of -1.
            pad.getOutputStream().write('S');
            final Vector<STSIPServerManager.ManagedSocket> probed = new Vector<STSIPServerManager.ManagedSocket>();
            STSIPServerManager.EnhancedSocketMatcher serialNumberRead = new STSIPServerManager.EnhancedSocketMatcher() {
                public boolean isMatchingManagedSocket(STSIPServerManager.ManagedSocket managedSocket) throws IOException {
                    probed.add(managedSocket);
                    if (managedSocket.getSocket().getInputStream().read() == -1) {
                        throw new IOException("no serial number");
                    }
                    return true;
                }
            };
            // The dropped connection was accepted first, so the first call probes it first; after
            // the manager closes it, the IOException leaves getMatchingManagedSocket.
            try {
                manager.getMatchingManagedSocket(serialNumberRead, 5000);
            } catch (IOException e) {
                // the dropped connection gives no serial number
            }
            // The second call starts with an empty checked list, so it probes the live pad and
            // claims it; the last probed socket must be the one returned.
            STSIPServerManager.ManagedSocket claimed = manager.getMatchingManagedSocket(serialNumberRead, 5000);
            assertSame(probed.get(probed.size() - 1), claimed);
            // getSocket throws once the socket is closed, which shows the manager closed the
            // dropped connection.
            assertThrows(IOException.class, () -> probed.get(0).getSocket());
        }
    }
}
