package yes.yeseft.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedTransferQueue;

import org.apache.log4j.Logger;

import config.Configuration;
import yes.yeseft.server.plugins.impl.ConfigReaderFactory;
import yes.yeseft.util.CommonUtil;

/**
 * The hospitality server's end of the pay-at-counter link: it listens on the EVT host, one port
 * above the EVT port, where the EVT interface's PayAtCounterClient sends one "nn|message" per
 * connection, and queues the message for instance nn's request dispatcher. A message for an
 * instance that has no queue is answered at once with the pay-at-counter error response.
 */
public class PayAtCounterServer implements Runnable {

	/**
	 * indexOf takes this literally; no regular expression is involved.
	 */
	static final String SEPARATOR = "|";

	/**
	 * Keyed by instance id. A request is queued only for an id present here.
	 */
	private static final Map<Integer, LinkedTransferQueue<String>> queueMap = new ConcurrentHashMap<Integer, LinkedTransferQueue<String>>();
	private static volatile boolean serverRunning;
	/**
	 * Static, so close() closes the most recently bound socket.
	 */
	private static volatile ServerSocket serverSocket;

	private static Logger logger = Logger.getLogger(CommonUtil.getYesPayhome());

	private YeseftContext yeseftContext;
	private final ServerSocket server;

	public static Map<Integer, LinkedTransferQueue<String>> getQueueMap() {
		return queueMap;
	}

	public static boolean isServerRunning() {
		return serverRunning;
	}

	public void setYeseftContext(YeseftContext yeseftContext) {
		this.yeseftContext = yeseftContext;
	}

	/**
	 * Binds the port, so that the server listens before the instance's dispatcher waits for it.
	 */
	public PayAtCounterServer() {
		Configuration config = ConfigReaderFactory.getInstance().readConfig();
		// By default 9001, one above the EVT port.
		int port = config.getEVTPort(9000) + 1;
		ServerSocket bound = null;
		try {
			// Backlog of 50, bound to the EVT host's address only.
			bound = new ServerSocket(port, 50, InetAddress.getByName(config.getEVTHost("localhost")));
			serverSocket = bound;
			serverRunning = true;
			logger.error("Pay at counter server listening on " + bound.getLocalSocketAddress());
		} catch (IOException e) {
			// as when another program holds the port
			logger.error("Pay at counter server not started on port " + port + ": " + e);
		}
		// Null when binding failed; run then returns at once.
		server = bound;
	}

	@Override
	public void run() {
		if (server == null) {
			return;
		}
		try (ServerSocket server = this.server) {
			// close() makes accept throw. That is logged, and the loop then ends because the
			// socket is closed.
			while (!server.isClosed()) {
				try (Socket client = server.accept()) {
					queue(read(client.getInputStream()));
				} catch (IOException e) {
					logger.error("Pay at counter request not read: " + e);
				}
			}
		} catch (IOException e) {
			logger.error("Pay at counter server not closed: " + e);
		}
		// Only the most recently bound server clears the flag, so an older one ending does not
		// mark a newer one stopped.
		if (serverSocket == server) {
			serverRunning = false;
		}
	}

	/**
	 * Stops the server, as the hospitality server closes.
	 */
	public static void close() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until the client shuts its output.
		for (int n; (n = in.read(buffer)) >= 0;) {
			message.write(buffer, 0, n);
		}
		return message.toString();
	}

	/**
	 * Puts the message on its instance's queue.
	 */
	void queue(String request) {
		int bar = request.indexOf(SEPARATOR);
		String message = request.substring(bar + 1);
		LinkedTransferQueue<String> queue;
		try {
			// For example, "7|2=0..." goes to instance 7 as "2=0...". Without a bar, the id text
			// is empty and no queue matches; Math.max keeps substring from failing on -1.
			queue = queueMap.get(Integer.parseInt(request.substring(0, Math.max(bar, 0)).trim()));
		} catch (NumberFormatException e) {
			queue = null;
		}
		if (queue != null) {
			queue.add(message);
			return;
		}
		logger.error("Pay at counter request for an instance that is not running: " + request.replace('\n', ' '));
		try {
			TransactionRequest transactionRequest = new RequestResponseParser().parseRequest(message.trim());
			ResponseProcessor responseProcessor = new ResponseProcessor(yeseftContext, logger);
			Vector<TransactionResponse> responses = new Vector<TransactionResponse>();
			responses.add(responseProcessor.prepareErrorResponsePayAtCounter(transactionRequest));
			responseProcessor.parseResponse(null, "", transactionRequest, responses, 0);
		} catch (ParseException e) {
			logger.error("Pay at counter request not understood: " + e.getMessage());
		}
	}
}
