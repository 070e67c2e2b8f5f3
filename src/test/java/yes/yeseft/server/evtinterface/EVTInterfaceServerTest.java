/*
 * Drives EVTInterfaceServer end to end in its own daemon thread. The POS side sends requests as
 * inputN.txt files in a temporary folder, and the payment-instance side talks over a loopback
 * socket with one request per connection. startServer must run first, since it sets the pos and
 * port fields the other helpers use. Each test then waits by polling files or the socket, and the
 * JUnit timeouts end any wait that never finishes.
 */
package yes.yeseft.server.evtinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import yes.yeseft.util.CommonUtil;

/**
 * Runs the EVT interface server from its start with the shipped settings, as the POS (files) and
 * as a payment instance (loopback socket).
 */
public class EVTInterfaceServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by startServer; the same folder serves as both the server's input and its output
	 * directory.
	 */
	private File pos;
	private int port;

	@Test(timeout = 60000)
	public void posRequestsAreFetchedPaidAndAnswered() throws Exception {
		startServer();

		dropInput("1", "1=REF1\n2=0\n3=10.00\n97=T1\n99=0\n");
		dropInput("2", "1=REF2\n2=20\n3=5.00\n97=T2\n99=0\n");
		// a table sale is only looked at with 900 and taken for payment with 914
		assertTrue(awaitReply("2=900\n97=T1\n99=0", "97=T1").contains("3=1000"));
		instance("2=914\n97=T1\n99=0");
		// The instance reports the result, and the server writes it verbatim as Output1.txt,
		// numbered after the input file that carried the request.
		instance("1=REF1\n2=0\n3=1\n7=1000\n97=T1\n99=0");
		assertEquals("1=REF1\n2=0\n3=1\n7=1000\n97=T1\n99=0", awaitOutput("1"));

		// a refund is taken for payment with 900
		assertTrue(awaitReply("2=900\n97=T2\n99=0", "97=T2").contains("2=20\n3=500"));
		instance("1=REF2\n2=20\n3=1\n7=500\n97=T2\n99=0");
		assertEquals("1=REF2\n2=20\n3=1\n7=500\n97=T2\n99=0", awaitOutput("2"));

		dropInput("3", "1=P3\n2=40\n97=T1\n99=0\n");
		// A 2=40 request for table T1 is answered with the last result stored for T1.
		assertEquals("1=REF1\n2=0\n3=1\n7=1000\n97=T1\n99=0", awaitOutput("3"));

		dropInput("4", "1=REF4\n2=0\n3=2.00\n97=T4\n99=0\n");
		// Waiting until the server has taken input4.txt keeps request 5 from being read before
		// request 4.
		awaitGone(new File(pos, "input4.txt"));
		dropInput("5", "1=D5\n2=41\n97=T4\n99=0\n");
		// Request 5 (2=41) for T4 gets its own reply carrying 3=46. Afterwards a 900 poll for T4
		// returns only the bare 99=0, so no T4 request is left to pay.
		assertEquals("1=D5\n2=41\n3=46\n97=T4\n99=0\n", awaitOutput("5"));
		assertEquals("99=0\n", instance("2=900\n97=T4\n99=0"));

		// CheckInput refuses an amount that is not a number: the file is dropped unanswered, as the
		// code answers a refused request only when it is a cashback answer (below)
		dropInput("6", "1=REF6\n2=0\n3=ten\n97=T6\n99=0\n");
		awaitGone(new File(pos, "input6.txt"));
		assertFalse(new File(pos, "Output6.txt").exists());
		assertEquals("99=0\n", instance("2=900\n97=T6\n99=0"));
		// a sale with no amount passes CheckInput; the file interface refuses it, unanswered too
		dropInput("7", "1=REF7\n2=0\n97=T7\n99=0\n");
		awaitGone(new File(pos, "input7.txt"));
		assertFalse(new File(pos, "Output7.txt").exists());
		assertEquals("99=0\n", instance("2=900\n97=T7\n99=0"));
	}

	@Test(timeout = 60000)
	public void aSplitPaymentLeavesTheRestToPay() throws Exception {
		startServer();
		dropInput("1", "1=REF1\n2=0\n3=10.00\n97=T1\n99=0\n");
		awaitReply("2=914\n97=T1\n99=0", "97=T1");
		instance("1=REF1\n2=0\n3=1\n7=600\n14=1\n97=T1\n99=0");
		assertEquals("1=REF1\n2=0\n3=1\n7=600\n14=1\n97=T1\n99=0", awaitOutput("1"));
		// The instance paid 600 of the 1000 with 14=1, so asking for T1 again yields the remaining
		// 1000 - 600 = 400 and the text Partial Complete.
		assertTrue(instance("2=914\n97=T1\n99=0").contains("3=400\n97=T1\n110=Partial Complete"));
	}

	@Test(timeout = 60000)
	public void aCashbackAnswerThatCheckInputRefusesIsAskedForAgain() throws Exception {
		startServer();
		dropInput("1", "1=REF1\n2=0\n3=10.00\n101=INST1\n99=0\n");
		awaitReply("2=900\n101=INST1\n99=0", "101=INST1");
		String ask = "1=REF1\n2=63\n3=2000\n101=INST1\n99=0";
		instance(ask);
		// The instance's 2=63 question is written to Output-Cashback-1.txt exactly as sent.
		assertEquals(ask, awaitFile("Output-Cashback-1.txt"));
		dropInput("2", "1=REF1\n2=64\n4=lots\n101=INST1\n99=0\n");
		// The answer 4=lots fails CheckInput, so the same question is written again, this time as
		// Output-Cashback-2.txt.
		assertEquals(ask, awaitFile("Output-Cashback-2.txt"));
	}

	@Test(timeout = 60000)
	public void aRequestFileThatCannotBeOpenedForAMomentDoesNotStopTheFileInterface() throws Exception {
		startServer();
		// An empty expected text matches any reply, so this call only waits until the server
		// accepts connections.
		awaitReply("2=901\n99=0", "");
		File busy = new File(pos, "input8.txt");
		// A directory named like a request file cannot be read as one. It stays for half a second
		// before it is removed.
		assertTrue(busy.mkdir());
		Thread.sleep(500);
		assertTrue(busy.delete());
		dropInput("1", "1=REF1\n2=0\n3=10.00\n97=T1\n99=0\n");
		assertTrue(awaitReply("2=900\n97=T1\n99=0", "97=T1").contains("3=1000"));
	}

	private void startServer() throws Exception {
		File home = tmp.newFolder("home");
		pos = tmp.newFolder("pos");
		new File(home, "conf").mkdir();
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The shipped configuration is read relative to the working folder, and only the port and
		// the two folders are swapped. A replace whose target text is absent leaves the text
		// unchanged.
		String config = new String(Files.readAllBytes(Paths.get("../../home/conf/YESEFTConfiguration.xml")))
				.replace("<EVTPort>9000<", "<EVTPort>" + port + "<")
				.replace("<InputDir>.<", "<InputDir>" + pos + "<")
				.replace("<OutputDir>.<", "<OutputDir>" + pos + "<");
		Files.write(new File(home, "conf/YESEFTConfiguration.xml").toPath(), config.getBytes());
		System.setProperty(CommonUtil.HOME_VARIABLE, home.getPath());
		// main keeps running, so it gets its own thread. As a daemon, that thread does not hold
		// the JVM open after the tests.
		Thread server = new Thread(() -> {
			try {
				EVTInterfaceServer.main(new String[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();
	}

	/** Written under another name first, so the server never reads half a file. */
	private void dropInput(String id, String request) throws Exception {
		File part = new File(pos, id + ".part");
		Files.write(part.toPath(), request.getBytes());
		assertTrue(part.renameTo(new File(pos, "input" + id + ".txt")));
	}

	private String instance(String request) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			// A stalled reply fails after five seconds with a SocketTimeoutException instead of
			// hanging.
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(request.getBytes());
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			// Everything read up to the end of the stream is taken as the reply, so the server's
			// closing of the connection ends it.
			for (int b; (b = in.read()) >= 0;) {
				reply.write(b);
			}
			// Line ends are turned into \n so that replies compare with the expected texts.
			return reply.toString().replace("\r\n", "\n");
		}
	}

	/** Retries while the server starts or the POS interface has not queued the request yet. */
	private String awaitReply(String request, String expected) throws Exception {
		for (;;) {
			try {
				String reply = instance(request);
				// A reply without the expected text, such as one sent before the POS file is
				// queued, is retried after 50 ms. Only a refused connection is caught; other
				// socket errors fail the test.
				if (reply.contains(expected)) {
					return reply;
				}
			} catch (java.net.ConnectException notYetListening) {
			}
			Thread.sleep(50);
		}
	}

	private String awaitOutput(String id) throws Exception {
		return awaitFile("Output" + id + ".txt");
	}

	private String awaitFile(String name) throws Exception {
		File output = new File(pos, name);
		// An empty file may be one the server has only just created, so waiting goes on until the
		// file has content.
		while (!output.exists() || output.length() == 0) {
			Thread.sleep(50);
		}
		// The extra 100 ms lets a write still in progress finish before the file is read.
		Thread.sleep(100);
		return new String(Files.readAllBytes(output.toPath()));
	}

	private static void awaitGone(File file) throws Exception {
		while (file.exists()) {
			Thread.sleep(50);
		}
		// The pause after the file disappears gives the server time to act on the request it just
		// read.
		Thread.sleep(200);
	}
}
