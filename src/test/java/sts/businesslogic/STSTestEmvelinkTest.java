package sts.businesslogic;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;

import standin.cardreader.CardReaderStandIn;
import standin.cardreader.EmvCard;

/**
 * Runs the console harness STSTestEmvelink on the shipped terminal properties against the card
 * reader stand-in (card PIN 1234, card offline limit 20.00; terminal floor limit 50.00), as its
 * user types at it.
 */
public class STSTestEmvelinkTest {

    /** One sale: reference, goods, amount, not suspicious. */
    private static String[] sale(String reference, String amount) {
        // The five answers one sale takes, in the order the harness asks for them. The trailing
        // empty line is the "not suspicious" answer.
        return new String[] {"", reference, "G", amount, ""};
    }

    @Test(timeout = 60000)
    public void salesApprovedDeclinedAndReferredThroughTheOnlineHost() throws Exception {
        // 60.00 is above the 50.00 terminal floor limit, so these sales go to the online host.
        // null, null leaves the shipped EMV data as it is.
        String out = session("1234", null, null,
                sale("A1", "60.00"), sale("D2", "60.00"),
                // a mistyped amount is refused and asked again; the issuer refers, the attendant
                // calls and enters the authorisation code
                new String[] {"", "R3", "G", "12,50", "60.00", "", "123456"});
        assertTrue(out, out.contains("A1 APPROVED (ONLINE) TVR=80 00 00 80 00 TSI=68 00"));
        assertTrue(out, out.contains("D2 DECLINED (ONLINE) TVR=80 00 00 80 00 TSI=68 00"));
        // The harness prints this exception name when it refuses "12,50" and asks for the amount
        // again.
        assertTrue(out, out.contains("NumberFormatException"));
        assertTrue(out, out.contains("Card no: 4761739001010010"));
        assertTrue(out, out.contains("R3 APPROVED (MANUAL)"));
    }

    @Test(timeout = 60000)
    public void riskManagementAndActionAnalysisDecideOfflineOrOnline() throws Exception {
        String out = session("1234", null, null,
                // below the floor limit and the card's limit: the terminal asks for a TC and gets it
                sale("T1", "10.00"),
                // below the floor limit, above the card's limit: the card answers ARQC and goes online
                sale("T2", "30.00"));
        assertTrue(out, out.contains("T1 APPROVED (OFFLINE) TVR=80 00 00 00 00 TSI=68 00"));
        assertTrue(out, out.contains("T2 APPROVED (ONLINE) TVR=80 00 00 00 00 TSI=68 00"));
        // a denial action code that matches the TVR declines offline, without asking the host
        out = session("1234", "terminal.tag.DF0E.value=8000000000", null, sale("T3", "60.00"));
        assertTrue(out, out.contains("T3 DECLINED (OFFLINE) TVR=80 00 00 80 00"));
    }

    @Test(timeout = 60000)
    public void wrongPinUsesUpTheTriesAndFailsCardholderVerification() throws Exception {
        // 9999 never matches the card's 1234, so every PIN try fails until the try limit is
        // reached.
        String out = session("9999", null, null, sale("P1", "10.00"));
        // CVM not successful, PIN try limit exceeded: the online action code sends it online
        assertTrue(out, out.contains("P1 APPROVED (ONLINE) TVR=80 00 A0 00 00"));
    }

    @Test(timeout = 60000)
    public void applicationSelectionByPartialNameOrNoMatch() throws Exception {
        String partial = "terminal.aid.A00000000310.name=STANDIN\nterminal.aid.A00000000310.order=3\n"
                + "terminal.aid.A00000000310.dataset=1\n";
        // The lines for the full AID are dropped and the shorter A00000000310 is added in their
        // place. The sale can then only be selected by matching that AID as a prefix of the
        // card's.
        String out = session("1234", partial, "terminal.aid.A0000000031010.", sale("S1", "10.00"));
        assertTrue(out, out.contains("S1 APPROVED (OFFLINE)"));
        // Dropping the full AID without adding the shorter one leaves the terminal no application
        // in common with the card.
        out = session("1234", null, "terminal.aid.A0000000031010.", sale("S2", "10.00"));
        // no application in common: the transaction fails before any result is set
        assertTrue(out, out.contains("S2 UNKNOWN RESULT CODE=0 TVR=00 00 00 00 00"));
    }

    @Test(timeout = 60000)
    public void answersPipedAllAtOnceAreEachRead() throws Exception {
        // The harness receives all of its input in one read. Lines it reads ahead of the current
        // prompt must still answer the later prompts.
        String out = session(true, "1234", null, null, sale("T1", "10.00"));
        assertTrue(out, out.contains("T1 APPROVED (OFFLINE)"));
    }

    @Test
    public void releaseVersionsShowPresentAndMissingComponents() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(captured, true, "UTF-8"));
            // System.out is restored in finally, so later tests print to the console even when
            // main throws.
            jpos.EMVELINK.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String versions = captured.toString("UTF-8");
        assertTrue(versions, versions.contains("[Emvelink 2.8]") && versions.contains("[Hostlink: Missing]"));
    }

    /**
     * Starts a stand-in reader on a free port, writes the shipped properties with that port (plus
     * EMV data lines added, and lines starting with {@code drop} left out), and runs the harness.
     */
    private static String session(String typedPin, String addEmv, String drop, String[]... sales)
            throws Exception {
        return session(false, typedPin, addEmv, drop, sales);
    }

    /** As above; piped hands the harness all its input in one stream, as a shell pipe does. */
    private static String session(boolean piped, String typedPin, String addEmv, String drop,
            String[]... sales) throws Exception {
        CardReaderStandIn reader = new CardReaderStandIn(0, new EmvCard("1234", 2000), typedPin);
        new Thread(reader).start();
        // Paths are relative to the working directory. The shipped files are copied over on every
        // session, so edits from an earlier session do not carry over.
        Path src = Paths.get("../../001_sts/properties");
        Path dir = Files.createDirectories(Paths.get("properties"));
        for (Path p : Files.newDirectoryStream(src)) {
            Files.copy(p, dir.resolve(p.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Path terminal = dir.resolve("terminal.properties");
        Files.writeString(terminal, Files.readString(terminal)
                .replace("smartCardReader.IP.port=7505", "smartCardReader.IP.port=" + reader.getPort()));
        Path emv = dir.resolve("terminal.emv.properties");
        StringBuilder data = new StringBuilder();
        for (String line : Files.readAllLines(emv)) {
            // The drop prefix ends with a dot, so it removes every line of that one AID. Lines for
            // an AID that merely starts the same way, such as A00000000310, are kept.
            if (drop == null || !line.startsWith(drop)) {
                data.append(line).append('\n');
            }
        }
        if (addEmv != null) {
            data.append(addEmv).append('\n');
        }
        Files.writeString(emv, data);

        Deque<String> input = new ArrayDeque<>();
        // The first answer is the path of the terminal properties. The final "q" after the last
        // sale ends the transaction loop, so doTransactions returns.
        input.add("properties/terminal.properties");
        for (String[] sale : sales) {
            for (String line : sale) {
                input.add(line);
            }
        }
        input.add("q");
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        STSTestEmvelink harness = new STSTestEmvelink();
        try {
            // The trailing newline completes the last line, "q".
            System.setIn(piped ? new java.io.ByteArrayInputStream((String.join("\n", input) + "\n")
                    .getBytes(StandardCharsets.UTF_8)) : new OneLineAtATime(input));
            System.setOut(new PrintStream(captured, true, "UTF-8"));
            harness.startUpEmvelink();
            harness.doTransactions();
        } finally {
            System.setIn(in);
            System.setOut(out);
            // emvelink is still null if startup failed before creating it. Closing it and the
            // reader frees the port and threads for the next test.
            if (harness.emvelink != null) {
                harness.emvelink.close();
            }
            reader.close();
        }
        return captured.toString("UTF-8");
    }

    /** Hands out one line per read, as a person typing does. */
    private static class OneLineAtATime extends InputStream {
        private final Deque<String> lines;
        private byte[] current = new byte[0];
        private int at;

        OneLineAtATime(Deque<String> lines) {
            this.lines = lines;
        }

        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0];
        }

        /**
         * A read never goes past the end of the current line. A buffering reader therefore gets
         * one line per read, and -1 only once every line has been handed out.
         */
        public int read(byte[] b, int off, int len) {
            if (at == current.length) {
                String line = lines.poll();
                if (line == null) {
                    return -1;
                }
                current = (line + "\n").getBytes(StandardCharsets.UTF_8);
                at = 0;
            }
            int n = Math.min(len, current.length - at);
            System.arraycopy(current, at, b, off, n);
            at += n;
            return n;
        }
    }
}
