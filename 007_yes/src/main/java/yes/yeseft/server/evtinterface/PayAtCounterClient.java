package yes.yeseft.server.evtinterface;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

import config.Configuration;
import yes.yeseft.server.plugins.impl.ConfigReaderFactory;
import yes.yeseft.util.CommonUtil;

/**
 * Hands a pay-at-counter request ("instance|message") to the hospitality server's pay-at-counter
 * server, which listens on the EVT host, one port above the EVT port.
 */
public class PayAtCounterClient {

	private static Logger logger = Logger.getLogger(CommonUtil.getYesPayhome());

	private final int instance;

	public PayAtCounterClient(int instance) {
		this.instance = instance;
	}

	/**
	 * False when the pay-at-counter server cannot be reached.
	 */
	public boolean sendPayAtCounterRequest(String request) {
		Configuration config = ConfigReaderFactory.getInstance().readConfig();
		// EVTPort 9000 gives port 9001.
		try (Socket socket = new Socket(config.getEVTHost("localhost"), config.getEVTPort(9000) + 1)) {
			OutputStream out = socket.getOutputStream();
			// Bytes use the platform default charset. Nothing marks the end of the request but the
			// socket closing.
			out.write(request.getBytes());
			out.flush();
			// True means the bytes were written, not that the request was run.
			return true;
		} catch (IOException e) {
			logger.error("Unable to send pay at counter request for instance " + instance, e);
			return false;
		}
	}
}
