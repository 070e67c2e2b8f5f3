package sts.msginterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;

import standin.cardreader.CardReaderStandIn;
import standin.cardreader.EmvCard;

/**
 * Starts STSIPMsgServer as its user does, in a JVM of its own (its stop ends the JVM), on the
 * shipped properties pointed at the card reader stand-in and a free loopback port, and talks to it
 * as a client: I, T and C frames in, R answers and E events out.
 */
public class STSIPMsgServerTest {

    /**
     * Transaction reference sent in every command frame; its length goes out as two digits before
     * it, so A1 is written as 02A1.
     */
    private static final String TREF = "A1";

    /**
     * E frames seen by send, in arrival order, over the whole test; the list is never cleared.
     */
    private final List<String> events = new ArrayList<>();
    private CardReaderStandIn reader;
    private Path dir;
    private Process server;
    private Socket client;
    private InputStream in;
    private OutputStream out;
    /**
     * Plain sockets unless a test swaps in an SSL factory before start. ssl is the text that
     * replaces server.ssl=N in the copied msgserver.properties.
     */
    private SocketFactory sockets = SocketFactory.getDefault();
    private String ssl = "server.ssl=N";

    /**
     * Only tests that reached start have a server to stop; the client socket, the server JVM and
     * the reader are closed in that order.
     */
    @After
    public void stopAll() throws Exception {
        if (server != null) {
            client.close();
            server.destroy();
            reader.close();
        }
    }

    @Test(timeout = 120000)
    public void localSaleWithPinProgressEventsThenStopCommand() throws Exception {
        start();
        // Command 17 with the terminal properties must answer status 01 before the sale is set up.
        assertEquals("01", status(command("17", "properties/terminal.properties")));
        // status events to this client, PIN progress reported and waited for
        command("12", "Y", "", "", "Y");
        // Two parameters go out as the count 2, then 0010 and 0046000, which gives a 26-character
        // body and the header C0026.
        command("40", "0", "6000");
        command("20");
        // runToResult has already answered each result 36 or 37 with command 25, so the E frames
        // checked next arrived during those rounds.
        String done = runToResult();
        assertEquals("01", result(done));
        assertTrue(events.toString(), events.contains("E0013POS1S00363601"));
        assertTrue(events.toString(), events.contains("E0013POS1S00373701"));
        // parameter reads the four-digit length at offsets 19 to 23 and returns that many
        // characters after it.
        assertEquals("4761739001010010,1", parameter(command("45")));
        // the extended version needs exactly one parameter: the error answer
        String error = command("13");
        assertTrue(error, error.startsWith("R0215POS11309<unknown>5050"));
        assertTrue(error, error.endsWith("Invalid number of parameters passed with command 13."
                + " Cannot retrieve extended version information unless 1 parameter is passed."));
        command("29");
        assertEquals("00", status(command("19")));
        assertEquals("R0006POS100", send("T0011POS1000000G"));
        // A second JVM on the same properties with the argument S asks the running server to stop;
        // it logs to server1.log, so server0.log is kept.
        Process stop = java("S");
        assertTrue(stop.waitFor(30, TimeUnit.SECONDS));
        // The server JVM must exit by itself within 30 seconds; otherwise stopAll destroys it.
        assertTrue("the server stops", server.waitFor(30, TimeUnit.SECONDS));
    }

    @Test(timeout = 120000)
    public void standardModeAsksTheClientForOnlineApproval() throws Exception {
        start();
        command("15", "properties/terminal.properties");
        command("40", "0", "6000");
        command("20");
        // the hot list check waits on the client first
        String waiting = runToResult();
        assertEquals("30", result(waiting));
        // Command 25 lets the transaction go on past each wait on the client, first 30 and then
        // 31.
        command("25");
        waiting = runToResult();
        assertEquals("31", result(waiting));
        // approved by the issuer, with authorisation code and response code
        command("64", "1", "123456", "00");
        command("25");
        assertEquals("01", result(runToResult()));
        // Tags 8A and 89 are asked for in one parameter, and the whole returned parameter is
        // compared verbatim.
        String tags = command("46", "8A89");
        assertEquals(tags, "000230300006313233343536", parameter(tags));
    }

    @Test(timeout = 120000)
    public void aNegativeLengthInACommandIsAnsweredWithAnError() throws Exception {
        start();
        // The body is POS1100000, 02A1, a count of 1 and then the length -01, 18 characters in
        // all, so the parameter's length field is negative.
        String answer = send("C0018POS1100000" + "02" + TREF + "1" + "-01");
        assertTrue(answer, answer.contains("truncated before end of parameter #1"));
        // Here the length of the transaction reference itself is -1, so parsing fails one field
        // earlier.
        answer = send("C0014POS1100000" + "-1" + "AB");
        assertTrue(answer, answer.contains("truncated before end of transaction reference"));
    }

    @Test(timeout = 120000)
    public void sslWithoutACipherSuiteSettingServesAClient() throws Exception {
        // The key store sits in msgserver and is deleted first, so keytool never meets an alias
        // left over from an earlier run.
        Path store = Files.createDirectories(Paths.get("msgserver")).toAbsolutePath().resolve("server.jks");
        Files.deleteIfExists(store);
        // keytool from the running JDK makes an RSA key pair with a self-signed certificate for
        // CN=localhost; it must exit with code 0.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS", "-keystore", store.toString(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor());
        ssl = "server.ssl=Y\njavax.net.ssl.keyStore=" + store + "\njavax.net.ssl.keyStorePassword=secret";
        SSLContext context = SSLContext.getInstance("TLS");
        // This trust manager checks no chain, so the client accepts the server's freshly generated
        // self-signed certificate.
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String type) {
            }

            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[0];
            }
        }}, null);
        sockets = context.getSocketFactory();
        start();
        assertEquals("01", status(command("17", "properties/terminal.properties")));
    }

    @Test
    public void commChannelMainParsesItsSampleAndPrintsTheState() throws Exception {
        // System.out is swapped for a UTF-8 buffer and restored in finally, so a failing main
        // cannot leave later output going into the buffer.
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(captured, true, "UTF-8"));
            STSIPCommChannel.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        assertTrue(captured.toString("UTF-8"), captured.toString("UTF-8").contains(
                "[HEADER:T] [SOURCEID:SRCD] [COMMANDID:CD] [TIMEOUT:0]"
                + " [IPADD:null] [PORT:0] [OPMODE: ] [ACTIONCODE:G]"));
    }

    /**
     * Starts the stand-in reader, the server on the shipped properties (with the stand-in's port and
     * a free server port) and connects to it with an I frame.
     */
    private void start() throws Exception {
        reader = new CardReaderStandIn(0, new EmvCard("1234", 2000), "1234");
        new Thread(reader).start();
        dir = Files.createDirectories(Paths.get("msgserver", "properties")).getParent();
        // Every shipped file is copied over any file left from an earlier run, so the port
        // rewrites below always start from the shipped text.
        for (Path p : Files.newDirectoryStream(Paths.get("../../001_sts/properties"))) {
            Files.copy(p, dir.resolve("properties").resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        Path terminal = dir.resolve("properties/terminal.properties");
        Files.writeString(terminal, Files.readString(terminal)
                .replace("smartCardReader.IP.port=7505", "smartCardReader.IP.port=" + reader.getPort()));
        int port;
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago,
        // for the server to listen on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path msg = dir.resolve("properties/msgserver.properties");
        Files.writeString(msg, Files.readString(msg).replace("server.port=7500", "server.port=" + port)
                .replace("server.ssl=N", ssl));
        server = java();
        // Refused connections are retried every 100 ms while the new JVM starts, up to 101
        // attempts or about ten seconds, after which the last ConnectException is rethrown.
        for (int i = 0; client == null; i++) {
            try {
                client = sockets.createSocket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Reads block for at most 30 seconds, so a missing answer fails the test instead of
        // waiting for the JUnit timeout.
        client.setSoTimeout(30000);
        in = client.getInputStream();
        out = client.getOutputStream();
        assertEquals("R0006POS100", send("I0030POS10000000009127.0.0.1007500A"));
    }

    /** STSIPMsgServer on the properties, with the given further arguments, in a JVM of its own. */
    private Process java(String... args) throws Exception {
        // The child uses this JVM's java binary and class path, and dir as its working directory,
        // so the relative properties path resolves to the copied files.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "sts.msginterface.STSIPMsgServer",
                "properties/msgserver.properties"));
        cmd.addAll(List.of(args));
        // Output and errors go to one log per argument count: server0.log for the server and
        // server1.log for the stop call.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(new File(dir.toFile(), "server" + args.length + ".log")).start();
    }

    /** Sends a frame and returns the answer (R), keeping the events (E) that come before it. */
    private String send(String frame) throws Exception {
        // Every reply starts with a type letter and a four-digit body length, so reading five
        // bytes and then that many more gives one whole frame.
        out.write(frame.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        while (true) {
            String header = new String(in.readNBytes(5), StandardCharsets.US_ASCII);
            String answer = header + new String(in.readNBytes(Integer.parseInt(header.substring(1))), StandardCharsets.US_ASCII);
            // E frames may arrive before the reply to this frame; they are stored and the loop
            // reads on.
            if (answer.charAt(0) != 'E') {
                return answer;
            }
            events.add(answer);
        }
    }

    /** A command frame of source POS1 with the transaction reference and parameters. */
    private String command(String id, String... parameters) throws Exception {
        // The header fields are source POS1, the command id, 0000, the reference length in two
        // digits and the reference. For command("20") the body is POS120000002A1, 14 characters.
        StringBuilder body = new StringBuilder("POS1" + id + "0000" + String.format("%02d", TREF.length()) + TREF);
        if (parameters.length > 0) {
            // The parameter count is appended unpadded, one digit for up to nine parameters, and
            // each parameter follows with a three-digit length; with no parameters the count is
            // left out.
            body.append(parameters.length);
            for (String p : parameters) {
                body.append(String.format("%03d", p.length())).append(p);
            }
        }
        // The frame is C plus the body length in four digits, for example C0014POS120000002A1.
        return send(String.format("C%04d", body.length()) + body);
    }

    /** Polls until the transaction waits on the client or has ended; PIN progress is answered. */
    private String runToResult() throws Exception {
        // Polls with command 10 every 100 ms, at most 300 times, which is about 30 seconds.
        for (int i = 0; i < 300; i++) {
            String answer = command("10");
            if (result(answer).equals("36") || result(answer).equals("37")) {
                command("25");
            } else if (status(answer).equals("01") && !result(answer).equals("00")) {
                return answer;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no result");
    }

    /**
     * result and status are two-character fields at offsets 15 and 17, so the answer needs at
     * least 19 characters.
     */
    private static String result(String answer) {
        return answer.substring(15, 17);
    }

    private static String status(String answer) {
        return answer.substring(17, 19);
    }

    private static String parameter(String answer) {
        return answer.substring(23, 23 + Integer.parseInt(answer.substring(19, 23)));
    }
}
