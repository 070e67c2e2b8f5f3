/*
 * Runs EPOSTransactionClient.isServerLive against two endpoints read from
 * properties/EPOSTransaction.properties. The primary has nothing listening, and the standby is
 * served by a local HttpServer. The file lives under the home folder named by the
 * CommonUtil.HOME_VARIABLE system property. The test writes the file and sets the property before
 * it builds the client.
 */
package yes.api.client.epostransaction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import yes.yeseft.util.CommonUtil;

/**
 * The EPOS server check of the PED upkeep goes to the standby endpoint when the primary does not
 * answer; with neither answering the server is down.
 */
public class EPOSTransactionClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void aDeadPrimaryEndpointSendsTheCheckToTheStandby() throws Exception {
		int deadPort;
		// Opening and closing a socket on port 0 yields a port that nothing listens on once the
		// block ends.
		try (ServerSocket free = new ServerSocket(0)) {
			deadPort = free.getLocalPort();
		}
		HttpServer standby = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		standby.createContext("/", exchange -> {
			// Every path answers 200; the length -1 tells HttpServer there is no body to send.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		standby.start();
		try {
			Path home = tmp.getRoot().toPath();
			Files.createDirectories(home.resolve("properties"));
			Files.write(home.resolve("properties/EPOSTransaction.properties"), ("endpoint=http://127.0.0.1:" + deadPort
					+ "/epos\nstandbyEndpoint=http://127.0.0.1:" + standby.getAddress().getPort() + "/epos\n").getBytes());
			// The client finds its properties file through this system property.
			System.setProperty(CommonUtil.HOME_VARIABLE, home.toString());
			EPOSTransactionClient client = new EPOSTransactionClient();
			assertTrue(client.isServerLive());
		} finally {
			standby.stop(0);
		}
		// With the standby stopped, a newly built client finds neither endpoint answering.
		assertFalse(new EPOSTransactionClient().isServerLive());
	}
}
