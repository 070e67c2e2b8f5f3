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

	private static Logger logger = Logger.getLogger(CommonUtil.getYesPayhome());

	private static final int FILE_INTERFACE = 1;

	public static void main(String[] args) throws IOException {
		String home = CommonUtil.getYesPayhome();
		Configuration config = ConfigReaderFactory.getInstance().readConfig();
		if (config.getInterfacingMethod(FILE_INTERFACE) != FILE_INTERFACE) {
			logger.error("Exiting EVTInterfaceServer: only the file interface (InterfaceMethod 1) is available");
			return;
		}
		StorageHandler storageHandler = new StorageHandler(home + "/conf/EVTInterfaceTransaction.xml");
		CommInterface posInterface = new FileInterface(storageHandler, config.getInputDir(home), config.getOutputDir(home));
		Thread posThread = new Thread(posInterface, "FileInterface");
		posThread.setDaemon(true);
		posThread.start();

		// as with the configuration writers, 0 stands for a setting that is not set
		final int deleteAfterMin = config.getDeleteTransAfterMin(0) != 0 ? config.getDeleteTransAfterMin(0) : 30;
		final int evtPort = config.getEVTPort(0) != 0 ? config.getEVTPort(0) : 9000;
		new Timer("EVTQueuePurge", true).schedule(new TimerTask() {
			@Override
			public void run() {
				storageHandler.removeTransactionsOlderThan(deleteAfterMin);
			}
		}, 60000L, 60000L);

		try (ServerSocket serverSocket = new ServerSocket(evtPort, 50,
				InetAddress.getByName(config.getEVTHost("localhost")))) {
			logger.info("EVTInterfaceServer listening on " + serverSocket.getLocalSocketAddress());
			while (true) {
				Thread processor = new Thread(new EVTRequestProcessor(serverSocket.accept(), posInterface));
				processor.setDaemon(true);
				processor.start();
			}
		}
	}
}
