package standin.cardreader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for one contact EMV card (one application, no offline data authentication). It answers
 * SELECT, GET PROCESSING OPTIONS, READ RECORD, GET DATA, VERIFY (plaintext offline PIN) and
 * GENERATE AC from its own data: its PIN and try counter, its ATC, its offline limit and its key.
 * Cryptograms are an HMAC over the CDOL data, so each answer depends on what the terminal sent.
 */
public class EmvCard {

    /** T=0 Answer To Reset with no interface bytes */
    static final byte[] ATR = hex("3B600000");

    private final byte[] aid = hex("A0000000031010");
    private final String pin;
    private int pinTries = 3;
    private int atc = 0;
    private final long offlineLimit;
    private final byte[] key = "standin-card-key".getBytes(StandardCharsets.US_ASCII);
    private boolean selected;
    /** cryptogram type of the first GENERATE AC, -1 before it */
    private int firstAc = -1;

    private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F3704";
    private static final String CDOL2 = "8A0295059F3704";
    private final Map<String, byte[]> record = new LinkedHashMap<>();

    /**
     * @param pin          the card's offline PIN, 4 to 12 digits
     * @param offlineLimit highest amount (minor units) the card approves offline when asked for a TC
     */
    public EmvCard(String pin, long offlineLimit) {
        this.pin = pin;
        this.offlineLimit = offlineLimit;
        record.put("57", hex("4761739001010010D30122011143804400000F"));
        record.put("5A", hex("4761739001010010"));
        record.put("5F20", "STANDIN/CARDHOLDER".getBytes(StandardCharsets.US_ASCII));
        record.put("5F24", hex("301231"));
        record.put("5F25", hex("200101"));
        record.put("5F28", hex("0826"));
        record.put("5F34", hex("01"));
        record.put("8C", hex(CDOL1));
        record.put("8D", hex(CDOL2));
        // CVM list: amounts X and Y zero; plaintext PIN by ICC if the terminal supports it, else no CVM
        record.put("8E", hex("00000000000000000103" + "1F03"));
        record.put("9F07", hex("FF00"));
        record.put("9F08", hex("008C"));
        record.put("9F0D", hex("0000000000"));
        record.put("9F0E", hex("0000000000"));
        record.put("9F0F", hex("0000000000"));
    }

    /** cold reset: returns the Answer To Reset */
    public byte[] powerOn() {
        selected = false;
        firstAc = -1;
        return ATR.clone();
    }

    /** Processes one command APDU and returns data plus status word. */
    public byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = new byte[0];
        if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length < 5 + lc) {
                return sw(0x6700);
            }
            data = new byte[lc];
            System.arraycopy(apdu, 5, data, 0, lc);
        }
        if (cla == 0x00 && ins == 0xA4) {
            return select(p1, data);
        }
        if (!selected) {
            return sw(0x6985);
        }
        if (cla == 0x80 && ins == 0xA8) {
            return withSw(tlv("80", cat(hex("1800"), hex("08010100"))), 0x9000);
        }
        if (cla == 0x00 && ins == 0xB2) {
            if (p1 != 1 || p2 != ((1 << 3) | 4)) {
                return sw(0x6A83);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<String, byte[]> e : record.entrySet()) {
                body.writeBytes(tlv(e.getKey(), e.getValue()));
            }
            return withSw(tlv("70", body.toByteArray()), 0x9000);
        }
        if (cla == 0x80 && ins == 0xCA) {
            String tag = String.format("%02X%02X", p1, p2);
            switch (tag) {
                case "9F36": return withSw(tlv(tag, u16(atc)), 0x9000);
                // Always zero: an EMV card keeps here the ATC of its last online transaction, but
                // this one records none, even after an online approval.
                case "9F13": return withSw(tlv(tag, u16(0)), 0x9000);
                case "9F17": return withSw(tlv(tag, new byte[] {(byte) pinTries}), 0x9000);
                default: return sw(0x6A88);
            }
        }
        if (cla == 0x00 && ins == 0x20) {
            return verify(p2, data);
        }
        if (cla == 0x80 && ins == 0xAE) {
            return generateAc(p1, data);
        }
        return sw(0x6D00);
    }

    private byte[] select(int p1, byte[] name) {
        // P2 is ignored, so a SELECT for the next occurrence (P2 02) selects this application
        // again, where a card with one application answers 6A82.
        selected = false;
        // partial selection: the name given may be the start of the card's AID
        if (p1 != 0x04 || name.length < 5 || name.length > aid.length || !startsWith(aid, name)) {
            return sw(0x6A82);
        }
        selected = true;
        firstAc = -1;
        byte[] prop = cat(tlv("50", "STANDIN CREDIT".getBytes(StandardCharsets.US_ASCII)), tlv("87", new byte[] {1}));
        return withSw(tlv("6F", cat(tlv("84", aid), tlv("A5", prop))), 0x9000);
    }

    private byte[] verify(int p2, byte[] block) {
        if (p2 != 0x80 || block.length != 8 || (block[0] & 0xF0) != 0x20) {
            return sw(0x6A86);
        }
        if (pinTries == 0) {
            return sw(0x6983);
        }
        int len = block[0] & 0x0F;
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < len && i < 14; i++) {
            int b = block[1 + i / 2] & 0xFF;
            digits.append((char) ('0' + (i % 2 == 0 ? b >> 4 : b & 0x0F)));
        }
        if (digits.toString().equals(pin)) {
            pinTries = 3;
            return sw(0x9000);
        }
        pinTries--;
        return sw(0x63C0 | pinTries);
    }

    private byte[] generateAc(int p1, byte[] cdolData) {
        int requested = p1 & 0xC0;
        int cid;
        if (firstAc < 0) {
            // The ATC moves at the first GENERATE AC here; an EMV card increments it at GET
            // PROCESSING OPTIONS, so GET DATA 9F36 between the two reads one lower than on a card.
            atc++;
            long amount = Long.parseLong(hexString(cdolData, 0, 6));
            if (requested == 0x40 && amount > offlineLimit) {
                cid = 0x80; // above the card's offline limit: go online
            } else {
                cid = requested;
            }
            firstAc = cid;
        } else {
            // second GENERATE AC: a TC unless the Authorisation Response Code, which leads the
            // CDOL2 data, says the issuer declined ('05')
            boolean declined = cdolData.length >= 2 && cdolData[0] == '0' && cdolData[1] == '5';
            cid = (requested == 0x40 && !declined) ? 0x40 : 0x00;
        }
        byte[] ac = cryptogram(cid, cdolData);
        byte[] iad = hex("06010A03A00000");
        byte[] body = cat(cat(new byte[] {(byte) cid}, u16(atc)), cat(ac, iad));
        return withSw(tlv("80", body), 0x9000);
    }

    private byte[] cryptogram(int cid, byte[] cdolData) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(new byte[] {(byte) cid});
            mac.update(u16(atc));
            byte[] full = mac.doFinal(cdolData);
            byte[] ac = new byte[8];
            System.arraycopy(full, 0, ac, 0, 8);
            return ac;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // --- small BER-TLV and byte helpers

    static byte[] tlv(String tag, byte[] value) {
        byte[] t = hex(tag);
        byte[] len = value.length < 0x80 ? new byte[] {(byte) value.length}
                : new byte[] {(byte) 0x81, (byte) value.length};
        return cat(cat(t, len), value);
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    static byte[] withSw(byte[] data, int sw) {
        return cat(data, sw(sw));
    }

    private static byte[] u16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static boolean startsWith(byte[] whole, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (whole[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    static String hexString(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len && i < b.length; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
