package yes.api.client.epostransaction;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import yes.yeseft.util.CommonUtil;

/**
 * The client of the EPOS transaction server, which the instances reach at a primary endpoint and,
 * when that fails, at a standby one. Both are in the home folder's
 * properties/EPOSTransaction.properties (endpoint, standbyEndpoint); without them no server is
 * reached.
 */
public class EPOSTransactionClient {

	static final String SETTINGS = "/properties/EPOSTransaction.properties";
	private static final int TIMEOUT_MS = 10000;

	private final String endpoint;
	private final String standbyEndpoint;
	private boolean standbyMode;

	public EPOSTransactionClient() {
		Properties settings = new Properties();
		// A missing or unreadable file leaves both endpoints empty, so isServerLive is always
		// false.
		try (InputStream in = new FileInputStream(CommonUtil.getYesPayhome() + SETTINGS)) {
			settings.load(in);
		} catch (IOException e) {
			// no settings: no server
		}
		endpoint = settings.getProperty("endpoint", "").trim();
		standbyEndpoint = settings.getProperty("standbyEndpoint", "").trim();
	}

	/**
	 * The next call goes to the primary endpoint again.
	 */
	public void resetStandbyMode() {
		standbyMode = false;
	}

	/**
	 * True when the server answers at the endpoint in use; when the primary does not, the client
	 * goes to standby mode and tries the standby endpoint.
	 */
	public boolean isServerLive() {
		// Once in standby mode, the primary is not tried again until resetStandbyMode.
		if (!standbyMode && answers(endpoint)) {
			return true;
		}
		standbyMode = true;
		return answers(standbyEndpoint);
	}

	private static boolean answers(String url) {
		// An empty endpoint counts as not answering, and no connection is tried.
		if (url.isEmpty()) {
			return false;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// 10 s each for connecting and reading. One check can take about 40 s when both
			// endpoints hang.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Any HTTP status counts as live, an error status too. Only an IOException means the
			// server is down.
			connection.getResponseCode();
			connection.disconnect();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
