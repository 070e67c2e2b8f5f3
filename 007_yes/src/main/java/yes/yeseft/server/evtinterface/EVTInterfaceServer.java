package yes.yeseft.server.evtinterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import config.Configuration;
import yes.yeseft.server.plugins.impl.ConfigReaderFactory;
import yes.yeseft.util.CommonUtil;

/**
 * Start of the EVT interface server. It reads the home folder's conf/YESEFTConfiguration.xml,
 * takes the POS's requests through the file interface (InterfaceMethod 1), serves the payment
 * instances on EVTHost:EVTPort with one EVTRequestProcessor per connection, and every minute
 * drops queue entries older than DeleteTransAfterMin minutes.
 */
public class EVTInterfaceServer {

	/**
	 * Named by the home folder path, like PayAtCounterClient's logger, so both write to the same
	 * logger.
	 */
	private static Logger logger = Logger.getLogger(CommonUtil.getYesPayhome());

	private static final int FILE_INTERFACE = 1;

	public static void main(String[] args) throws IOException {
		start();
	}

	/**
	 * Starts the server; its thread serves the payment instances until the returned socket is
	 * closed. Null when the settings name no file interface.
	 */
	public static ServerSocket start() throws IOException {
		String home = CommonUtil.getYesPayhome();
		Configuration config = ConfigReaderFactory.getInstance().readConfig();
		// 1 is the default here, so an unset InterfaceMethod counts as the file interface.
		if (config.getInterfacingMethod(FILE_INTERFACE) != FILE_INTERFACE) {
			logger.error("Exiting EVTInterfaceServer: only the file interface (InterfaceMethod 1) is available");
			return null;
		}
		StorageHandler storageHandler = new StorageHandler(home + "/conf/EVTInterfaceTransaction.xml");
		CommInterface posInterface = new FileInterface(storageHandler, config.getInputDir(home), config.getOutputDir(home));
		Thread posThread = new Thread(posInterface, "FileInterface");
		// A daemon thread. The non-daemon accept thread below is what keeps the JVM up after main
		// returns.
		posThread.setDaemon(true);
		posThread.start();

		// as with the configuration writers, 0 stands for a setting that is not set
		final int deleteAfterMin = config.getDeleteTransAfterMin(0) != 0 ? config.getDeleteTransAfterMin(0) : 30;
		final int evtPort = config.getEVTPort(0) != 0 ? config.getEVTPort(0) : 9000;
		// A daemon timer. Its first run is one minute after start.
		Timer purge = new Timer("EVTQueuePurge", true);
		purge.schedule(new TimerTask() {
			@Override
			public void run() {
				storageHandler.removeTransactionsOlderThan(deleteAfterMin);
			}
		}, 60000L, 60000L);

		// Backlog 50, bound only to the EVTHost address, localhost by default.
		ServerSocket serverSocket = new ServerSocket(evtPort, 50, InetAddress.getByName(config.getEVTHost("localhost")));
		logger.info("EVTInterfaceServer listening on " + serverSocket.getLocalSocketAddress());
		new Thread(() -> {
			// Closing the returned socket makes accept throw. That ends the loop and stops the
			// purge timer too.
			try (ServerSocket server = serverSocket) {
				while (true) {
					// One daemon thread per connection, with no pool or limit.
					Thread processor = new Thread(new EVTRequestProcessor(server.accept(), posInterface));
					processor.setDaemon(true);
					processor.start();
				}
			} catch (IOException closed) {
				logger.info("EVTInterfaceServer stopped: " + closed);
				purge.cancel();
			}
		}, "EVTInterfaceServer").start();
		return serverSocket;
	}
}
