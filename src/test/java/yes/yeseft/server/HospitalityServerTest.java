package yes.yeseft.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ped.PedStandIn;
import yes.yeseft.server.verifyP2PE.CheckInstanceStatus;
import yes.yeseft.util.CommonUtil;

/**
 * Starts the hospitality server from the shipped home folder, pointed at the PED stand-in on
 * loopback, and pays POS table sales on it.
 */
public class HospitalityServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void tableSalesArePaidOnThePedAndASecondStartIsRefused() throws Exception {
		try (PedStandIn ped = new PedStandIn(0).start()) {
			// The 10.00 sale below stays under this limit and the 60.00 sale goes over it.
			ped.offlineLimit = 5000;
			File pos = tmp.newFolder("pos");
			home(tmp, ped.port(), pos);
			HospitalityServer server = HospitalityServer.start();
			assertNotNull(server);
			// While the first server runs, a second start returns null.
			assertNull(HospitalityServer.start());
			try {
				// the waiter picks the first open table on the PED, the card approves it offline
				ped.keys("1");
				// The id ties this input file to Output1.txt, which awaitOutput reads back.
				dropInput(pos, "1", "1=REF1\n2=0\n3=10.00\n97=T1\n99=0\n");
				assertEquals("1=REF1\n2=0\n3=2\n97=T1\n7=1000\n10=0\n99=0", awaitOutput(pos, "1"));

				ped.cardInserted = true;
				// A declining card gives 3=5 without the 7 and 10 lines that come with the
				// approval above.
				ped.cardApproves = false;
				ped.keys("1");
				dropInput(pos, "2", "1=REF2\n2=0\n3=20.00\n97=T2\n99=0\n");
				assertEquals("1=REF2\n2=0\n3=5\n97=T2\n99=0", awaitOutput(pos, "2"));

				// above the card's offline limit it asks to go online; with no host it declines
				ped.cardInserted = true;
				ped.cardApproves = true;
				ped.keys("1");
				dropInput(pos, "3", "1=REF3\n2=0\n3=60.00\n97=T3\n99=0\n");
				assertEquals("1=REF3\n2=0\n3=5\n97=T3\n99=0", awaitOutput(pos, "3"));

				// another PED on the instance's port: the instance closes
				ped.serialNumber = "999-000-111";
				ped.keys("1");
				dropInput(pos, "4", "1=REF4\n2=0\n3=5.00\n97=T4\n99=0\n");
				// No output is written for this sale, so the test waits on instance 1's status;
				// the JUnit timeout bounds the loop.
				while (!CheckInstanceStatus.Instance_Close.equals(CheckInstanceStatus.getinstanceStatus(1))) {
					Thread.sleep(100);
				}
				assertFalse(new File(pos, "Output4.txt").exists());
			} finally {
				server.closeHospitalityAndEvtServer();
			}
		}
	}

	@Test(timeout = 60000)
	public void aServerStartedBeforeItsPedPaysOnceThePedIsUp() throws Exception {
		// A port that was free a moment ago, with nothing listening on it yet when the server
		// starts.
		int pedPort;
		try (ServerSocket free = new ServerSocket(0)) {
			pedPort = free.getLocalPort();
		}
		File pos = tmp.newFolder("pos");
		home(tmp, pedPort, pos);
		HospitalityServer server = HospitalityServer.start();
		try (PedStandIn ped = new PedStandIn(pedPort)) {
			// the instance and its pay-at-counter dispatcher both wait to connect
			Thread.sleep(3000);
			ped.start().offlineLimit = 5000;
			ped.keys("1");
			dropInput(pos, "1", "1=REF1\n2=0\n3=10.00\n97=T1\n99=0\n");
			assertEquals("1=REF1\n2=0\n3=2\n97=T1\n7=1000\n10=0\n99=0", awaitOutput(pos, "1"));
		} finally {
			server.closeHospitalityAndEvtServer();
		}
	}

	@Test(timeout = 60000)
	public void aKeyChangeIsRolledBackWhenTheTerminalDataDoesNotLoad() throws Exception {
		try (PedStandIn ped = new PedStandIn(0).start()) {
			Path instance = home(tmp, ped.port(), tmp.newFolder("pos")).resolve("INSTANCE_01");
			// Rewrites this value in the EMV terminal properties so the terminal data does not
			// load at startup.
			replace(instance.resolve("properties/terminal.emv.properties"), "=0826", "=826");
			Files.createDirectories(instance.resolve("properties/Temp"));
			// Temp holds the log from before the key change and conf holds the one after it;
			// ProcessIndicator=1 sets up a key change to roll back.
			Files.write(instance.resolve("properties/Temp/YESEFTTransactionLog.xml"), "before".getBytes());
			Files.write(instance.resolve("conf/YESEFTTransactionLog.xml"), "after".getBytes());
			Files.write(instance.resolve("properties/evtkm.properties"), "ProcessIndicator=1\n".getBytes());
			HospitalityServer.start().closeHospitalityAndEvtServer();
			// The rollback copies the Temp log back over conf and sets ProcessIndicator to 0.
			assertEquals("before", new String(Files.readAllBytes(instance.resolve("conf/YESEFTTransactionLog.xml"))));
			assertTrue(new String(Files.readAllBytes(instance.resolve("properties/evtkm.properties"))).contains("ProcessIndicator=0"));
		}
	}

	/** The shipped home folder, with the EVT port free, the PED at the stand-in and the POS in pos. */
	public static Path home(TemporaryFolder tmp, int pedPort, File pos) throws Exception {
		Path home = tmp.newFolder("home").toPath();
		Path shipped = Paths.get("../../home");
		try (Stream<Path> files = Files.walk(shipped)) {
			// Files.walk yields each directory before its contents, so the parent of every copy
			// already exists.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = home.resolve(shipped.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy);
				}
			}
		}
		int evtPort;
		try (ServerSocket free = new ServerSocket(0)) {
			evtPort = free.getLocalPort();
		}
		replace(home.resolve("conf/YESEFTConfiguration.xml"), "<EVTPort>9000<", "<EVTPort>" + evtPort + "<",
				"<InputDir>.<", "<InputDir>" + pos + "<", "<OutputDir>.<", "<OutputDir>" + pos + "<",
				"<PinPadPort>5001<", "<PinPadPort>" + pedPort + "<");
		// the configuration editor writes the instance's full path
		replace(home.resolve("INSTANCE_01/properties/terminal.properties"), "=INSTANCE_01", "=" + home + "/INSTANCE_01");
		// The property is set for the whole JVM, but every test calls home again, so each start
		// reads its own copy.
		System.setProperty(CommonUtil.HOME_VARIABLE, home.toString());
		return home;
	}

	public static void replace(Path file, String... pairs) throws Exception {
		String text = new String(Files.readAllBytes(file));
		// Search and replacement pairs are applied in order over the whole text; an odd number of
		// arguments ends in an index error.
		for (int i = 0; i < pairs.length; i += 2) {
			text = text.replace(pairs[i], pairs[i + 1]);
		}
		Files.write(file, text.getBytes());
	}

	/** Written under another name first, so the server never reads half a file. */
	public static void dropInput(File pos, String id, String request) throws Exception {
		File part = new File(pos, id + ".part");
		Files.write(part.toPath(), request.getBytes());
		part.renameTo(new File(pos, "input" + id + ".txt"));
	}

	public static String awaitOutput(File pos, String id) throws Exception {
		File output = new File(pos, "Output" + id + ".txt");
		// This loop has no deadline of its own, so the test timeout ends a wait for an output that
		// is never written. The extra 100 ms lets the writer finish after the file first shows a
		// length.
		while (!output.exists() || output.length() == 0) {
			Thread.sleep(100);
		}
		Thread.sleep(100);
		return new String(Files.readAllBytes(output.toPath()));
	}
}
