/*
 * Starts one HospitalityServer for the whole class in a temporary home built by
 * HospitalityServerTest.home. A PedStandIn on its own port acts as the terminal, and the POS works
 * through files in one folder. Tests drop inputN.txt files and read the OutputN.txt answers,
 * steering the PedStandIn through its public fields and queued key presses. The PED flags a test
 * changes are reset in finally blocks, because all tests share one server and PED. Setup also
 * leaves an interrupted key change on disk, which the server rolls back when it starts.
 */
package yes.yeseft.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yes.yeseft.server.HospitalityServerTest.awaitOutput;
import static yes.yeseft.server.HospitalityServerTest.dropInput;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jpos.YESEFT;
import stubs.ped.PedStandIn;
import yes.api.eftdataset.objects.EFTMerchantDataSet;
import yes.yeseft.server.EVTTransactionManager;
import yes.yeseft.server.HospitalityServer;
import yes.yeseft.server.HospitalityServerTest;
import yes.yeseft.server.ReportFormatter;
import yes.yeseft.server.RollBackKeyChangeProcess;
import yes.yeseft.server.TrustStrorePwd;
import yes.yeseft.server.plugins.impl.ConfigReaderFactory;

/**
 * The hospitality server's other jobs, run on one server from the shipped home folder against the
 * PED stand-in: pay at counter with the cashback question, a refund, a zero-value authorisation, a
 * request for an instance that does not run, the intra-message port, DCC offers, the PED upkeep,
 * the key-change rollback and a report.
 */
public class HospitalityJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static, because the class rule and the start and stop methods share them across the tests.
	 */
	private static PedStandIn ped;
	private static HospitalityServer server;
	private static File pos;
	private static Path instance;
	private static int intraPort;
	private static String passwordBeforeRollback;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the PedStandIn take a free port, which ped.port() passes into the home's
		// configuration.
		ped = new PedStandIn(0).start();
		// The limit of 5000 lies below the 7550 refund, which the refund test still expects to be
		// approved.
		ped.offlineLimit = 5000;
		pos = tmp.newFolder("pos");
		Path home = HospitalityServerTest.home(tmp, ped.port(), pos);
		try (ServerSocket free = new ServerSocket(0)) {
			intraPort = free.getLocalPort();
		}
		// The intra-message flag is switched on and its port moved to one found free, so the
		// intra-message test can connect to it.
		HospitalityServerTest.replace(home.resolve("conf/YESEFTConfiguration.xml"),
				"<IntraMessageFlag>false<", "<IntraMessageFlag>true<", "<IntraMessagePort>0<", "<IntraMessagePort>" + intraPort + "<");
		instance = home.resolve("INSTANCE_01");
		Path properties = instance.resolve("properties");
		write(properties.resolve("evtIP.properties"), "evtIP=127.0.0.1\n");
		// The rate here is the one the DCC test's converted amount depends on.
		write(properties.resolve("dcc.properties"), "merchantCurrency=0826\nrate.4761=0978;EUR;1.1573\n");
		// a key change that stopped at level 3: the files before it are kept under properties/Temp
		Files.createDirectories(properties.resolve("Temp"));
		Files.createDirectories(instance.resolve("conf"));
		write(properties.resolve("Temp/YESEFTTransactionLog.xml"), "before");
		write(properties.resolve("Temp/jce.BKSkeystore"), "keys before");
		write(properties.resolve("Temp/evtkm.properties"), "CurrentRandomNumber=YmVmb3Jl\nProcessIndicator=0\n");
		write(instance.resolve("conf/YESEFTTransactionLog.xml"), "after");
		write(properties.resolve("jce.BKSkeystore"), "keys after");
		// The live files hold the after state with ProcessIndicator=3, while Temp holds the before
		// copies, as after an interrupted key change.
		write(properties.resolve("evtkm.properties"), "CurrentRandomNumber=YWZ0ZXI=\nProcessIndicator=3\n");
		// Read before start, so the rollback test can show that the password changes once the
		// files are restored.
		passwordBeforeRollback = new TrustStrorePwd(instance.toString()).generateTrustStorePassword();
		// Starting the server performs the rollback, so the instance files are already restored
		// when the tests run.
		server = HospitalityServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server is closed before the PED it talks to.
		server.closeHospitalityAndEvtServer();
		ped.close();
	}

	@Test(timeout = 60000)
	public void aSaleAtTheCounterOrTheTableTakesTheCashbackThatThePosAnswers() throws Exception {
		// The PED now offers cashback; the finally block turns this off again for the other tests.
		ped.cashbackCard = true;
		try {
			dropInput(pos, "11", "1=PAC1\n2=0\n3=10.00\n107=INST1\n99=0\n");
			assertEquals("1=PAC1\n2=63\n3=1000\n107=INST1\n99=0", awaitOutput(pos, "-Cashback-11"));
			dropInput(pos, "12", "1=PAC1\n2=64\n4=5.00\n107=INST1\n99=0\n");
			// Result 3=2 carries 7=1000, the sale alone. The PED was charged 1000 plus the 500
			// cashback answered in 4=5.00, which makes 1500.
			assertEquals("1=PAC1\n2=0\n3=2\n107=INST1\n7=1000\n10=0\n99=0", awaitOutput(pos, "11"));
			assertEquals(1500, ped.amount());

			// a table's sale: the instance fetches the answer from the EVT interface
			ped.keys("1");
			dropInput(pos, "13", "1=CBT1\n2=0\n3=10.00\n97=T13\n99=0\n");
			// For a table sale the question file is named after the instance number (-Cashback-1)
			// and carries 101=INST1 instead of 97=T13.
			assertEquals("1=CBT1\n2=63\n3=1000\n101=INST1\n99=0", awaitOutput(pos, "-Cashback-1"));
			dropInput(pos, "14", "1=CBT1\n2=64\n4=4.00\n101=INST1\n99=0\n");
			assertEquals("1=CBT1\n2=0\n3=2\n97=T13\n7=1000\n10=0\n99=0", awaitOutput(pos, "13"));
			// 1000 plus 400 from 4=4.00 gives 1400 on the PED, and the POS result for input 13
			// keeps 97=T13.
			assertEquals(1400, ped.amount());
		} finally {
			ped.cashbackCard = false;
		}
	}

	@Test(timeout = 90000)
	public void aSignatureThatThePosRefusesDeclinesTheSaleAndOneItAcceptsAtTheTableIsPaid() throws Exception {
		// With this cvmResult the sale raises a 2=65 question. The finally block restores 1F0302,
		// under which the last sale below ends without one.
		ped.cvmResult = "1E0300";
		try {
			dropInput(pos, "51", "1=SIG1\n2=0\n3=10.00\n107=INST1\n99=0\n");
			assertEquals("1=SIG1\n2=65\n107=INST1\n99=0", awaitOutput(pos, "-Signature-51"));
			dropInput(pos, "52", "1=SIG1\n2=66\n3=1\n107=INST1\n99=0\n");
			// The answer 3=1 ends the sale with result 3=5 and no amount field.
			assertEquals("1=SIG1\n2=0\n3=5\n107=INST1\n99=0", awaitOutput(pos, "52"));

			// a table's sale: the question is named after the instance, the instance fetches the answer
			ped.keys("1");
			dropInput(pos, "53", "1=SIG2\n2=0\n3=10.00\n97=T53\n99=0\n");
			assertEquals("1=SIG2\n2=65\n101=INST1\n99=0", awaitOutput(pos, "-Signature-1"));
			dropInput(pos, "54", "1=SIG2\n2=66\n3=0\n101=INST1\n99=0\n");
			// The answer 3=0 completes the table sale with 3=2 and 7=1000, reported for input 53.
			assertEquals("1=SIG2\n2=0\n3=2\n97=T53\n7=1000\n10=0\n99=0", awaitOutput(pos, "53"));
		} finally {
			ped.cvmResult = "1F0302";
		}
		ped.keys("1");
		dropInput(pos, "55", "1=SIG3\n2=0\n3=10.00\n97=T55\n99=0\n");
		assertEquals("1=SIG3\n2=0\n3=2\n97=T55\n7=1000\n10=0\n99=0", awaitOutput(pos, "55"));
	}

	@Test(timeout = 60000)
	public void aRefundAboveTheCardsOfflineLimitIsApprovedWithoutAskingTheCard() throws Exception {
		dropInput(pos, "61", "1=RFD1\n2=20\n3=75.50\n107=INST1\n99=0\n");
		// 75.50 becomes 7550, which is above offlineLimit 5000, yet result 3=2 still comes back
		// with the PED charged 7550.
		assertEquals("1=RFD1\n2=20\n3=2\n107=INST1\n7=7550\n10=0\n99=0", awaitOutput(pos, "61"));
		assertEquals(7550, ped.amount());
	}

	@Test(timeout = 60000)
	public void aZeroValueAuthorisationGetsTheCardsDecision() throws Exception {
		// A card that declines makes the result 3=5; approval is restored afterwards.
		ped.cardApproves = false;
		try {
			dropInput(pos, "71", "1=ZA1\n2=58\n107=INST1\n99=0\n");
			assertEquals("1=ZA1\n2=58\n3=5\n107=INST1\n99=0", awaitOutput(pos, "71"));
		} finally {
			ped.cardApproves = true;
		}
	}

	@Test(timeout = 30000)
	public void payAtCounterForAnInstanceThatDoesNotRunGetsTheErrorResult() throws Exception {
		dropInput(pos, "21", "1=PAC2\n2=0\n3=10.00\n107=INST5\n99=0\n");
		// No instance 5 runs, so the request is answered with 3=11.
		assertEquals("1=PAC2\n2=0\n3=11\n107=INST5\n99=0", awaitOutput(pos, "21"));
	}

	@Test(timeout = 60000)
	public void theIntraMessageClientSeesTheInstructionsAndCancels() throws Exception {
		// With no card present the sale stays waiting for one, which leaves time for the client to
		// cancel.
		ped.cardInserted = false;
		ped.insertsCard = false;
		try (Socket client = new Socket("127.0.0.1", intraPort)) {
			// The half-second pause lets the server register the client before the sale begins, so
			// the first message is not missed.
			Thread.sleep(500);
			dropInput(pos, "31", "1=PAC3\n2=0\n3=10.00\n107=INST1\n99=0\n");
			InputStream in = client.getInputStream();
			byte[] info = new byte[4096];
			// A single read is expected to hold the whole first instruction text.
			assertEquals("info:PLEASE_TAP_INSERT_SWIPE_CARD99=0", new String(info, 0, in.read(info)));
			client.getOutputStream().write("Cancel".getBytes());
			// After Cancel the result is 3=9 with 15=1.
			assertEquals("1=PAC3\n2=0\n3=9\n107=INST1\n15=1\n99=0", awaitOutput(pos, "31"));
		} finally {
			ped.insertsCard = true;
			ped.cardInserted = true;
		}
	}

	@Test(timeout = 60000)
	public void aDccOfferAcceptedPaysInTheCardsCurrencyAndADeclinedOneInTheMerchants() throws Exception {
		// EUR 8.10 for 7.00: a converted amount that ends in 0
		ped.keys("1");
		dropInput(pos, "41", "1=DCC1\n2=0\n3=7.00\n107=INST1\n99=0\n");
		// At the rate 1.1573 from dcc.properties, 7.00 becomes 8.1011. The PED charges 810, while
		// the POS result still reports 7=700.
		assertEquals("1=DCC1\n2=0\n3=2\n107=INST1\n7=700\n10=0\n99=0", awaitOutput(pos, "41"));
		assertEquals(810, ped.amount());
		// With key 2 queued, the PED is charged the merchant amount of 1000 unchanged.
		ped.keys("2");
		dropInput(pos, "42", "1=DCC2\n2=0\n3=10.00\n107=INST1\n99=0\n");
		assertEquals("1=DCC2\n2=0\n3=2\n107=INST1\n7=1000\n10=0\n99=0", awaitOutput(pos, "42"));
		assertEquals(1000, ped.amount());
	}

	@Test(timeout = 100000)
	public void theUpkeepRestartsThePedAndSetsItsClockAtTheMerchantsCallTime() throws Exception {
		EVTTransactionManager manager = server.tmMap.get(1);
		// The YESEFT object of instance 1, reached through the server's tmMap.
		YESEFT yeseft = manager.configUpdate.yeseft;
		// Setting the PED clock far back, under the manager's lock, gives the upkeep something to
		// correct.
		synchronized (manager) {
			yeseft.getHelperCommands().setDateTime(new SimpleDateFormat("yyyyMMdd").parse("20010101"));
		}
		int resets = ped.resets();
		EFTMerchantDataSet merchant = new EFTMerchantDataSet();
		// The call time is one minute ahead in HHmm form and reaches the upkeep through the MERDS
		// entry of the terminal data.
		merchant.setApiCallTime(new SimpleDateFormat("HHmm").format(new Date(System.currentTimeMillis() + 60000)));
		yeseft.terminal.terminalData.put("MERDS", merchant);
		manager.configUpdate.checkAndUpdateConfiguration();
		// Waiting ends once the PED clock is back within a minute of the system clock and no
		// automatic download is running; otherwise the test timeout ends it.
		while (Math.abs(ped.clock().getTime() - System.currentTimeMillis()) > 60000
				|| manager.configUpdate.isAutoDownloadInProgress()) {
			Thread.sleep(200);
		}
		// A reset count higher than before shows that the upkeep restarted the PED.
		assertTrue(ped.resets() > resets);
	}

	@Test
	public void anInterruptedKeyChangeIsRolledBackByItsLevel() throws Exception {
		// level 3, at the start: the log, the key store and evtkm.properties with its random number
		assertEquals("before", read(instance.resolve("conf/YESEFTTransactionLog.xml")));
		assertEquals("keys before", read(instance.resolve("properties/jce.BKSkeystore")));
		assertTrue(read(instance.resolve("properties/evtkm.properties")).contains("ProcessIndicator=0"));
		String password = new TrustStrorePwd(instance.toString()).generateTrustStorePassword();
		// The password read before start differs from the one read now, because the files it was
		// read from have since been restored.
		assertTrue(!password.equals(passwordBeforeRollback));

		// level 1: the log only
		write(instance.resolve("conf/YESEFTTransactionLog.xml"), "after");
		write(instance.resolve("properties/jce.BKSkeystore"), "keys after");
		// ProcessIndicator=1, with the same CurrentRandomNumber text that Temp holds, sets up a
		// level-1 rollback.
		write(instance.resolve("properties/evtkm.properties"), "CurrentRandomNumber=YmVmb3Jl\nProcessIndicator=1\n");
		// The rollback is called directly, with the logging of instance 1.
		HospitalityServer.rollBackKeyChange(instance.toString(),
				new RollBackKeyChangeProcess(server.tmMap.get(1).configUpdate.yeseft.getLogging()));
		assertEquals("before", read(instance.resolve("conf/YESEFTTransactionLog.xml")));
		// Level 1 restores only the log, so the key store keeps its after text.
		assertEquals("keys after", read(instance.resolve("properties/jce.BKSkeystore")));
		// The password matches the one read after the first rollback.
		assertEquals(password, new TrustStrorePwd(instance.toString()).generateTrustStorePassword());
	}

	@Test(timeout = 30000)
	public void aZReportOfTheBatchIsPrintedOnThePed() throws Exception {
		EVTTransactionManager manager = server.tmMap.get(1);
		YESEFT yeseft = manager.configUpdate.yeseft;
		// The report is formatted for instance 1 and printed through its YESEFT object, which is
		// set to transaction type 37 first.
		yeseft.setTransactionType(37);
		ReportFormatter report = new ReportFormatter();
		report.setYeseft(yeseft);
		report.setEVTManager(manager);
		report.setLogger(manager.getLogger());
		report.setConfig(ConfigReaderFactory.getInstance().readConfig());
		// Generation holds the manager's lock, as the upkeep test does when it talks to the PED.
		synchronized (manager) {
			report.GenerateResult("<BatchReport><FCR>12</FCR><ReportDate>12122026</ReportDate>"
					+ "<Report><CardScheme>VISA</CardScheme><CreditCount>1</CreditCount><CreditTotals>250</CreditTotals>"
					+ "<DebitCount>2</DebitCount><DebitTotals>3000</DebitTotals></Report>"
					+ "<Report><CardScheme>MASTERCARD</CardScheme><CreditCount>0</CreditCount><CreditTotals>0</CreditTotals>"
					+ "<DebitCount>1</DebitCount><DebitTotals>1250</DebitTotals></Report></BatchReport>");
		}
		String z = String.join("", ped.printed());
		// Only the text from the last Z-REPORT heading onwards is checked, so earlier print-outs
		// do not interfere.
		z = z.substring(z.lastIndexOf("Z-REPORT"));
		assertTrue(z, z.startsWith("Z-REPORT\nBATCH 12\nDATE 12/12/2026\n"));
		// Sale totals add the debit entries: 3000 + 1250 = 4250, printed as 42.50, over 2 + 1 = 3
		// sales. Refunds take the credit entries: 250, printed as 2.50, over one refund. The eight
		// ReportDate digits print split 2/2/4 by slashes.
		assertTrue(z, z.contains("SUMMARY\nTOTAL SALE AMOUNT          42.50\nTOTAL SALE COUNT               3\n"
				+ "TOTAL REFUND AMOUNT         2.50\nTOTAL REFUND COUNT             1"));
	}

	private static void write(Path file, String text) throws Exception {
		Files.write(file, text.getBytes());
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file));
	}
}
