package stubs.ped;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the Verifone PIN entry device (PED) that the payment kernel (002 driver, 005 TCP
 * connection) talks to over the VIPA protocol. It is not a device: it listens on a loopback TCP
 * port, reads frames {@code 01 PCB LEN CLA INS P1 P2 [Lc data] LRC} (chained blocks joined), and
 * answers each command from what it was sent and from its own state: an in-memory file store, a
 * clock, a display, a printer roll, a keypad whose presses are scripted ({@link #keys}), and one
 * contact EMV card whose GENERATE AC answers follow from the amount and the decision it is set
 * with. Unsolicited frames (key presses, card removal, HTML actions) go out with PCB 40/00 a short
 * while after the answer that caused them, as a device sends them after a person acts.
 * <p>
 * Start in-process with {@code new PedStandIn(0).start()}, or from the command line:
 * {@code java [-DofflineLimit=<minor units>] [-DcashbackCard=true] [-DcardholderAway=true] [-DcvmResult=1E0300] stubs.ped.PedStandIn <port> [approve|decline] [key ...]};
 * each further line on standard input is one more keypad entry.
 */
public class PedStandIn implements Closeable {

	/** How long after its cause an unsolicited frame is sent, in ms. */
	static final long PERSON_DELAY_MS = 400;
	private static final byte[] SW_OK = { (byte) 0x90, 0x00 };
	private static final String NOT_FOUND = "6A82";
	private static final String BAD_DATA = "6A80";
	private static final String CANCELLED = "9F41";
	private static final String NO_CARD = "9F23";

	public String serialNumber = "275-123-456";
	public String ptid = "12345678";
	public String model = "P400";
	public String firmwareVersion = "6.5.1";
	public boolean sred = true;
	/** DFA209 battery status: 00FF full, 0100 charging, 0001 low. */
	public String battery = "00FF";
	/** DF31 printer status: 00 ready, 01 paper jam, 02 no printer. */
	public String printerStatus = "00";
	/** Contact card: inserted or not, and its issuer's decision. */
	public boolean cardInserted = true;
	public boolean cardApproves = true;
	/** The card offers cashback (its indicator C1 is 01). */
	public boolean cashbackCard;
	/** The card's CVM result (9F34): 1F0302 no CVM, 1E0300 signature. */
	public String cvmResult = "1F0302";
	/** The cardholder inserts the card when the terminal asks for one. */
	public boolean insertsCard = true;
	/** Amounts (minor units) up to this are approved offline by the card; above go online. */
	public long offlineLimit = 0;
	public String pan = "4761739001010010";
	public String expiry = "301231";
	public String aid = "A0000000031010";
	public String label = "VISA CREDIT";

	private final Map<String, byte[]> files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Queue<String> keypad = new ConcurrentLinkedQueue<>();
	private final List<String> printed = new ArrayList<>();
	private final List<String> uploads = new ArrayList<>();
	private final ScheduledExecutorService person = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "ped-stand-in-person");
		t.setDaemon(true);
		return t;
	});
	private final int requestedPort;
	private ServerSocket server;
	private volatile OutputStream out;
	private volatile String display = "";
	private volatile String language = "EN";
	private long clockOffset;
	private String selected;
	private int atc;
	/** The amount of the card's last transaction, in minor units. */
	private volatile long amount;
	/** How often the PED was reset. */
	private volatile int resets;
	private ScheduledFuture<?> pending;

	public PedStandIn(int port) {
		this.requestedPort = port;
		for (String name : new String[] { "CARDAPP.CFG", "GUIAPP.CFG", "MAPP.CFG", "CONTL_HINTS.CFG",
				"WWW/MAPP/present_card.html" }) {
			files.put(name, new byte[0]); // files the firmware brings, empty
		}
	}

	public static void main(String[] args) throws IOException {
		PedStandIn ped = new PedStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		ped.cardApproves = args.length < 2 || !"decline".equalsIgnoreCase(args[1]);
		ped.offlineLimit = Long.getLong("offlineLimit", 0);
		ped.cashbackCard = Boolean.getBoolean("cashbackCard");
		ped.cvmResult = System.getProperty("cvmResult", ped.cvmResult);
		ped.insertsCard = !Boolean.getBoolean("cardholderAway");
		ped.cardInserted = ped.insertsCard;
		for (int i = 2; i < args.length; i++) {
			ped.keys(args[i]);
		}
		ped.start();
		System.out.println("PED stand-in listening on 127.0.0.1:" + ped.port());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			ped.keys(line.trim());
		}
		while (true) {
			try {
				Thread.sleep(60_000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Binds the loopback port and serves one connection at a time until closed. */
	public PedStandIn start() throws IOException {
		server = new ServerSocket(requestedPort, 1, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					serve(socket);
				} catch (IOException e) {
					// connection ended or server closed: wait for the next one
				}
			}
		}, "ped-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		person.shutdownNow();
		server.close();
	}

	/**
	 * Scripts the person at the keypad: each entry answers one prompt, in order. Data entry takes
	 * the text typed, a menu or HTML page the number of the choice, a YES/NO prompt ENTER, CANCEL
	 * or CLEAR; CANCEL cancels any prompt.
	 */
	public void keys(String... entries) {
		for (String entry : entries) {
			keypad.add(entry);
		}
	}

	public synchronized Map<String, byte[]> files() {
		return new TreeMap<>(files);
	}

	public String display() {
		return display;
	}

	public synchronized List<String> printed() {
		return new ArrayList<>(printed);
	}

	public String language() {
		return language;
	}

	public long amount() {
		return amount;
	}

	public int resets() {
		return resets;
	}

	public synchronized Date clock() {
		return new Date(System.currentTimeMillis() + clockOffset);
	}

	// ---- framing ----

	private void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		while (true) {
			int nad = in.read();
			if (nad < 0) {
				return;
			}
			int pcb = in.readUnsignedByte();
			byte[] block = new byte[in.readUnsignedByte()];
			in.readFully(block);
			in.readUnsignedByte(); // LRC: the host never checks ours, we don't check its
			message.write(block); // chained blocks after the first carry data only
			if ((pcb & 0x01) == 0) {
				byte[] apdu = message.toByteArray();
				message.reset();
				byte[] answer;
				synchronized (this) {
					answer = handle(apdu, in);
				}
				if (answer != null) {
					write(answer);
				}
			}
		}
	}

	private synchronized void write(byte[] frames) throws IOException {
		out.write(frames);
		out.flush();
	}

	/** Frames payload + status word, chaining blocks of at most 250 bytes, all in one write. */
	static byte[] frame(int pcbFinal, byte[] data, String sw) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.writeBytes(data);
		payload.writeBytes(hex(sw));
		byte[] all = payload.toByteArray();
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int start = 0; start < all.length || start == 0; start += 250) {
			int len = Math.min(250, all.length - start);
			boolean last = start + len >= all.length;
			byte[] block = new byte[len + 4];
			block[0] = 0x01;
			block[1] = (byte) (last ? pcbFinal : pcbFinal | 0x01);
			block[2] = (byte) len;
			System.arraycopy(all, start, block, 3, len);
			byte lrc = 0;
			for (int i = 0; i < block.length - 1; i++) {
				lrc ^= block[i];
			}
			block[block.length - 1] = lrc;
			frames.writeBytes(block);
			if (last) {
				break;
			}
		}
		return frames.toByteArray();
	}

	private static byte[] ok(byte[]... tlvs) {
		return frame(0x00, concat(tlvs), "9000");
	}

	private static byte[] error(String sw) {
		return frame(0x00, new byte[0], sw);
	}

	/** Sends a frame later, as a person acting after the prompt; an abort drops it. */
	private void later(byte[] frames, Runnable action) {
		pending = person.schedule(() -> {
			synchronized (this) {
				if (action != null) {
					action.run();
				}
			}
			try {
				write(frames);
			} catch (IOException | RuntimeException e) {
				// host gone
			}
		}, PERSON_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	// ---- commands ----

	private byte[] handle(byte[] apdu, DataInputStream in) throws IOException {
		String cmd = String.format("%02X%02X", apdu[0], apdu[1]);
		int p1 = apdu[2] & 0xFF;
		int p2 = apdu[3] & 0xFF;
		byte[] data = apdu.length > 5 ? java.util.Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
		switch (cmd) {
		case "D000":
			return reset(p1 == 0x01);
		case "D0FF":
			if (pending != null) {
				pending.cancel(false);
			}
			return ok();
		case "D060":
			return cardStatus(p2);
		case "D061":
			if (p1 == 0x01) {
				pressKeyLater();
			}
			return ok();
		case "D062":
			return ok(tlv("DFA209", hex(battery)));
		case "DD10":
			return p1 == 0x00 && p2 == 0x00 ? setClock(data) : ok();
		case "DD20":
			return sred ? ok(tlv("DFDB0E", new byte[] { 0x01 })) : ok();
		case "D201":
			display = p1 == 0x01 ? "" : text(data);
			return ok();
		case "D203":
			return menu(tlvs(data));
		case "D204":
			return dataEntry(tlvs(data), "DFA208", "DFA207", true);
		case "D2F1":
			return dataEntry(tlvs(data), "DF8301", "DF8305", false);
		case "D2E0":
			return html(tlvs(data));
		case "D2A4":
			return ok(tlv("DF31", hex(printerStatus)));
		case "D2A1":
			return print(data);
		case "D2D0":
			language = string(first(tlvs(data), "DFA222"));
			return ok();
		case "00A4":
			return select(string(data), p1 == 0x05);
		case "00D6":
			return writeAt((p1 & 0x7F) << 16 | p2 << 8 | (data[0] & 0xFF), java.util.Arrays.copyOfRange(data, 1, data.length));
		case "00B0":
			return readAt((p1 & 0x7F) << 16 | p2 << 8 | (data[0] & 0xFF), apdu[6] & 0xFF);
		case "00C0":
			return status(string(data));
		case "00AB":
			return files.remove(string(data)) != null ? ok() : error(NOT_FOUND);
		case "00AA":
			return rename(string(data));
		case "00A5":
			return streamUpload(tlvs(data), p1 == 0x04, in);
		case "C0A0":
			// contactless start shows "tap, insert or swipe": the cardholder inserts the card
			if (insertsCard) {
				later(frame(0x00, tlv("48", hex("0300")), "9000"), () -> cardInserted = true);
			}
			return ok();
		case "DED1":
			return startTransaction(tlvs(data));
		case "DED2":
			return generateAc(tlvs(data));
		default:
			return ok(); // reader, contactless and other switches: accepted
		}
	}

	private byte[] reset(boolean hard) {
		resets++;
		if (hard) {
			for (String upload : uploads) {
				int dash = upload.lastIndexOf('-');
				int dot = upload.lastIndexOf('.');
				if (dash > 0 && dot > dash) {
					firmwareVersion = upload.substring(dash + 1, dot); // package installed on reboot
				}
			}
			uploads.clear();
		}
		display = "";
		return ok(tlv("9F1E", ascii(serialNumber)), tlv("DF0D", ascii(model)), tlv("DF0D", ascii("RELEASE")),
				tlv("DF7F", ascii(firmwareVersion)), tlv("9F1C", ascii(ptid)),
				sred ? tlv("DFDB0E", new byte[] { 0x01 }) : new byte[0]);
	}

	private byte[] cardStatus(int p2) {
		byte[] status = tlv("48", hex(cardInserted ? "0300" : "0000"));
		if (cardInserted && display.toUpperCase().contains("REMOVE")) {
			// the cardholder reads "remove card" and pulls the card out
			later(frame(0x40, tlv("48", hex("0000")), "9000"), () -> cardInserted = false);
		}
		return p2 == 0x01 ? ok(status) : ok();
	}

	private void pressKeyLater() {
		String key = keypad.poll();
		if (key != null) {
			byte code = "CANCEL".equalsIgnoreCase(key) ? (byte) 0x1B : "CLEAR".equalsIgnoreCase(key) ? (byte) 0x08 : 0x0D;
			later(frame(0x40, tlv("E0", tlv("DFA205", new byte[] { code })), "9000"), null);
		}
	}

	private byte[] setClock(byte[] data) {
		try {
			Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse(string(java.util.Arrays.copyOfRange(data, 0, data.length)));
			clockOffset = date.getTime() - System.currentTimeMillis();
			return ok();
		} catch (ParseException | RuntimeException e) {
			return error(BAD_DATA);
		}
	}

	private byte[] menu(Map<String, List<byte[]>> tags) {
		List<byte[]> results = tags.getOrDefault("DFA202", List.of());
		StringBuilder shown = new StringBuilder(string(first(tags, "DFA211")));
		for (byte[] option : tags.getOrDefault("DFA203", List.of())) {
			shown.append('\n').append(string(option));
		}
		display = shown.toString();
		String key = keypad.poll();
		try {
			return ok(tlv("DFA202", results.get(Integer.parseInt(key) - 1)));
		} catch (RuntimeException e) {
			return error(CANCELLED); // cancelled, no choice, or no such option
		}
	}

	private byte[] dataEntry(Map<String, List<byte[]>> tags, String resultTag, String formatTag, boolean numeric) {
		byte[] prompt = first(tags, "DFA213");
		display = prompt.length > 0 ? string(prompt) : "";
		byte[] format = first(tags, formatTag);
		int max = numeric ? (format.length == 2 ? (format[0] & 0xFF) + (format[1] & 0xFF) : 0) : format.length > 0 ? format[0] & 0xFF : 0;
		byte[] min = first(tags, "DF8306");
		String key = keypad.poll();
		if (key == null || "CANCEL".equalsIgnoreCase(key)) {
			return error(CANCELLED);
		}
		String typed = key.isEmpty() ? string(first(tags, resultTag)) : key;
		if (numeric) {
			typed = typed.replaceAll("[^0-9]", "");
		}
		if (max > 0 && typed.length() > max) {
			typed = typed.substring(0, max); // the keypad takes no more digits
		}
		if (min.length > 0 && typed.length() < (min[0] & 0xFF)) {
			return error(BAD_DATA);
		}
		return ok(tlv(resultTag, ascii(typed)));
	}

	private byte[] html(Map<String, List<byte[]>> tags) {
		String page = string(first(tags, "DFAA01"));
		if (!files.containsKey("WWW/" + page)) {
			return error(NOT_FOUND);
		}
		display = page;
		if (page.endsWith("present_card.html")) {
			if (!cardInserted && insertsCard) { // the cardholder inserts the card when asked to present it
				later(frame(0x40, tlv("48", hex("0300")), "9000"), () -> cardInserted = true);
			}
			return ok();
		}
		String key = keypad.poll();
		if ("CANCEL".equalsIgnoreCase(key)) {
			later(error("9F43"), null);
		} else if (key != null) {
			List<byte[]> names = tags.getOrDefault("DFAA02", List.of());
			List<byte[]> values = tags.getOrDefault("DFAA03", List.of());
			ByteArrayOutputStream form = new ByteArrayOutputStream();
			for (int i = 0; i < names.size() && i < values.size(); i++) {
				form.writeBytes(tlv("DFAA02", names.get(i)));
				form.writeBytes(tlv("DFAA03", values.get(i)));
			}
			form.writeBytes(tlv("DFAA05", new byte[] { (byte) Integer.parseInt(key) }));
			later(frame(0x00, tlv("E0", form.toByteArray()), "9000"), null);
		}
		return ok();
	}

	private byte[] print(byte[] data) {
		if (!"00".equals(printerStatus)) {
			return frame(0x00, new byte[] { (byte) 0x8C }, "9F0D");
		}
		String text = string(data);
		if (text.startsWith("\u001Bw1")) {
			text = text.substring(3);
		}
		printed.add(text.replace('\r', '\n'));
		return ok();
	}

	// ---- file store ----

	private byte[] select(String name, boolean truncate) {
		if (truncate) {
			files.put(name, new byte[0]);
		} else if (!files.containsKey(name)) {
			return error(NOT_FOUND);
		}
		selected = name;
		return ok();
	}

	private byte[] writeAt(int offset, byte[] bytes) {
		if (selected == null) {
			return error(NOT_FOUND);
		}
		byte[] old = files.get(selected);
		byte[] now = java.util.Arrays.copyOf(old, Math.max(old.length, offset + bytes.length));
		System.arraycopy(bytes, 0, now, offset, bytes.length);
		files.put(selected, now);
		return ok();
	}

	private byte[] readAt(int offset, int count) {
		byte[] content = selected == null ? null : files.get(selected);
		if (content == null || offset > content.length) {
			return error(NOT_FOUND);
		}
		return ok(java.util.Arrays.copyOfRange(content, offset, Math.min(content.length, offset + count)));
	}

	private byte[] status(String name) {
		byte[] content = files.get(name);
		if (content == null) {
			return error(NOT_FOUND);
		}
		return ok(tlv("80", hex(String.format("%08X", content.length))), tlv("88", md5(content)), tlv("89", new byte[] { 0 }));
	}

	private byte[] rename(String names) {
		int bar = names.indexOf('|');
		byte[] content = bar < 0 ? null : files.remove(names.substring(0, bar));
		if (content == null) {
			return error(NOT_FOUND);
		}
		files.put(names.substring(bar + 1), content);
		return ok();
	}

	/** 00 A5: answers, then takes the announced number of raw bytes, then answers once more. */
	private byte[] streamUpload(Map<String, List<byte[]>> tags, boolean append, DataInputStream in) throws IOException {
		String name = string(first(tags, "84"));
		int size = (int) Long.parseLong(hexOf(first(tags, "80")), 16);
		write(ok());
		byte[] bytes = new byte[size];
		in.readFully(bytes);
		byte[] old = append ? files.getOrDefault(name, new byte[0]) : new byte[0];
		files.put(name, concat(old, bytes));
		uploads.add(name);
		return ok();
	}

	// ---- the contact EMV card ----

	private byte[] startTransaction(Map<String, List<byte[]>> tags) {
		if (!cardInserted) {
			return error(NO_CARD);
		}
		amount = Long.parseLong(hexOf(first(tags, "9F02")));
		return ok(tlv("E2", concat(cardData(), tlv("9F02", first(tags, "9F02")), tlv("9C", first(tags, "9C")))));
	}

	/**
	 * First GENERATE AC (no host decision C0 in the request): a declining card answers AAC (E5),
	 * an amount up to the offline limit TC (E3, 9F27 40), a higher one ARQC (E4, 9F27 80). Second
	 * GENERATE AC: TC when the host approved (C0 01) and the card approves, else AAC.
	 */
	private byte[] generateAc(Map<String, List<byte[]>> tags) {
		if (!cardInserted) {
			return error(NO_CARD);
		}
		byte[] hostDecision = first(tags, "C0");
		String template;
		String cid;
		// Only the floor-limit bit is ever set; with AIP 1800 offering no offline data
		// authentication, an EMV kernel would also set TVR byte 1 bit 8 (not performed).
		String tvr = amount > offlineLimit ? "0000008000" : "0000000000"; // floor limit exceeded
		if (hostDecision.length == 0) {
			if (tags.containsKey("9F02")) {
				amount = Long.parseLong(hexOf(first(tags, "9F02")));
			}
			atc++;
			boolean online = amount > offlineLimit;
			template = !cardApproves ? "E5" : online ? "E4" : "E3";
			cid = !cardApproves ? "00" : online ? "80" : "40";
		} else {
			boolean approved = hostDecision[0] == 0x01 && cardApproves;
			template = approved ? "E3" : "E5";
			cid = approved ? "40" : "00";
		}
		byte[] atcBytes = hex(String.format("%04X", atc));
		// Keyless MD5 of PAN, amount, CID and ATC, where an EMV card computes its cryptogram with
		// its own key over the terminal's CDOL data.
		byte[] cryptogram = java.util.Arrays.copyOf(md5(concat(ascii(pan + ":" + amount + ":" + cid), atcBytes)), 8);
		return ok(tlv(template, concat(tlv("9F27", hex(cid)), tlv("95", hex(tvr)), tlv("9F26", cryptogram),
				tlv("9F36", atcBytes), tlv("9F10", hex("06010A03A00000")), tlv("9F02", hex(String.format("%012d", amount))),
				cardData())));
	}

	private byte[] cardData() {
		String track2 = pan + "D" + expiry.substring(0, 4) + "201" + "0000000000";
		return concat(tlv("9F06", hex(aid)), tlv("50", ascii(label)), tlv("5A", hex(pan)),
				tlv("57", hex(track2.length() % 2 == 0 ? track2 : track2 + "F")), tlv("5F24", hex(expiry)),
				tlv("5F34", new byte[] { 0x01 }), tlv("82", hex("1800")), tlv("9F39", new byte[] { 0x05 }),
				tlv("9F34", hex(cvmResult)), cashbackCard ? tlv("C1", new byte[] { 0x01 }) : new byte[0]);
	}

	// ---- TLV and text helpers ----

	static byte[] tlv(String tag, byte[] value) {
		byte[] length = value.length > 255 ? new byte[] { (byte) 0x82, (byte) (value.length >> 8), (byte) value.length }
				: value.length > 127 ? new byte[] { (byte) 0x81, (byte) value.length } : new byte[] { (byte) value.length };
		return concat(hex(tag), length, value);
	}

	/** Tags of a request, with E0-E9, 6F and FF7F templates opened; repeated tags keep each value. */
	static Map<String, List<byte[]>> tlvs(byte[] data) {
		Map<String, List<byte[]>> tags = new LinkedHashMap<>();
		parse(data, 0, data.length, tags);
		return tags;
	}

	private static void parse(byte[] d, int from, int to, Map<String, List<byte[]>> tags) {
		int i = from;
		while (i < to) {
			int start = i;
			if ((d[i++] & 0x1F) == 0x1F) {
				while ((d[i++] & 0x80) != 0) {
					// multi-byte tag
				}
			}
			String tag = hexOf(java.util.Arrays.copyOfRange(d, start, i));
			int len = d[i++] & 0xFF;
			if (len == 0x81) {
				len = d[i++] & 0xFF;
			} else if (len == 0x82) {
				len = (d[i] & 0xFF) << 8 | (d[i + 1] & 0xFF);
				i += 2;
			}
			int end = Math.min(to, i + len);
			if (tag.matches("E[0-9]|6F|FF7F")) {
				parse(d, i, end, tags);
			} else {
				tags.computeIfAbsent(tag, k -> new ArrayList<>()).add(java.util.Arrays.copyOfRange(d, i, end));
			}
			i = end;
		}
	}

	private static byte[] first(Map<String, List<byte[]>> tags, String tag) {
		List<byte[]> values = tags.get(tag);
		return values == null ? new byte[0] : values.get(0);
	}

	/** Display text: 0D starts a line, 09 centres it. */
	private static String text(byte[] data) {
		return string(data).replace("\t", "").replace('\r', '\n').trim();
	}

	private static String string(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String hexOf(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			all.writeBytes(part);
		}
		return all.toByteArray();
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
