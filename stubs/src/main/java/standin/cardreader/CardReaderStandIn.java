package standin.cardreader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a TCP PIN pad card reader as sts.drivers.cardholder.IFPinPadIPHybridDriver talks
 * to it: every message, both ways, is a two-byte length followed by the bytes. Reader commands
 * (class FF) power the card, report it present, show text and take the PIN; other commands go to
 * the one contact card inserted, an {@link EmvCard}. The cardholder at this pad types the PIN given
 * on the command line.
 *
 * <pre>java standin.cardreader.CardReaderStandIn [port [pin-typed [card-pin [card-offline-limit]]]]</pre>
 */
public class CardReaderStandIn implements Runnable {

    private final ServerSocket server;
    private final EmvCard card;
    private final String typedPin;
    private boolean powered;

    public CardReaderStandIn(int port, EmvCard card, String typedPin) throws IOException {
        this.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.card = card;
        this.typedPin = typedPin;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** Serves one terminal connection after another until closed. */
    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    byte[] command = new byte[in.readUnsignedShort()];
                    in.readFully(command);
                    byte[] response = handle(command);
                    out.writeShort(response.length);
                    out.write(response);
                    out.flush();
                }
            } catch (EOFException e) {
                // terminal closed the connection
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("card reader stand-in: " + e);
                }
            }
        }
    }

    synchronized byte[] handle(byte[] c) {
        if (c.length < 4) {
            return EmvCard.sw(0x6700);
        }
        if (c[0] != (byte) 0xFF) {
            return powered ? card.process(c) : EmvCard.sw(0x6F00);
        }
        int ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
        switch (ins) {
            case 0x00: // reset reader, versions
                powered = false;
                return EmvCard.sw(0x9000);
            case 0x01: // card insertion status: a card is in
                // Always reports a card in, even after power down; a reader reports whether a card
                // sits in its slot.
                return EmvCard.withSw(new byte[] {(byte) 0xFF}, 0x9000);
            case 0x02: // power down / up / warm reset
                if (p1 == 0x00) {
                    powered = false;
                    return EmvCard.sw(0x9000);
                }
                powered = true;
                return EmvCard.withSw(card.powerOn(), 0x9000);
            case 0x03: // card profile, transport protocol
                return p1 <= 1 ? EmvCard.sw(0x9000) : EmvCard.sw(0x6A81);
            case 0x04: // display control
            case 0x05: // display text
            case 0x0A: // beep, LED
                return EmvCard.sw(0x9000);
            case 0x08: // PIN entry: the cardholder types the PIN and the pad verifies it with the card
                if (p2 != 0x01) {
                    return EmvCard.sw(0x6A81);
                }
                // The same PIN is typed on every PIN entry, so once it is wrong each retry fails
                // too and uses up another of the card's tries.
                return card.process(verifyCommand(typedPin));
            case 0x09: // read keypad: the cardholder presses ENTER
                return EmvCard.withSw(new byte[] {0x0D}, 0x9000);
            default:
                return EmvCard.sw(0x6D00);
        }
    }

    /** VERIFY with a plaintext PIN block: control 2, PIN length, BCD digits, padded with F. */
    static byte[] verifyCommand(String pin) {
        byte[] block = new byte[8];
        java.util.Arrays.fill(block, (byte) 0xFF);
        block[0] = (byte) (0x20 | pin.length());
        for (int i = 0; i < pin.length(); i++) {
            int d = pin.charAt(i) - '0';
            int at = 1 + i / 2;
            block[at] = (byte) (i % 2 == 0 ? (d << 4) | (block[at] & 0x0F) : (block[at] & 0xF0) | d);
        }
        return EmvCard.cat(new byte[] {0x00, 0x20, 0x00, (byte) 0x80, 0x08}, block);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7505;
        String typed = args.length > 1 ? args[1] : "1234";
        String pin = args.length > 2 ? args[2] : "1234";
        long limit = args.length > 3 ? Long.parseLong(args[3]) : 2000;
        CardReaderStandIn reader = new CardReaderStandIn(port, new EmvCard(pin, limit), typed);
        System.out.println("card reader stand-in on 127.0.0.1:" + reader.getPort());
        reader.run();
    }
}
