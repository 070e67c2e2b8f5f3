package yes.yeseft.server;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.torbetix.wpk.common.wpkenum.PedIdentifier;
import com.torbetix.wpk.logic.integration.PaymentKernelIntegration;
import com.torbetix.wpk.physical.comm.PedConnectionType;
import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;

import config.Configuration;
import config.InstanceConfiguration;
import config.InstanceConfigurationList;
import config.YESEFTConfiguration;
import jpos.YESEFT;
import yes.yeseft.logging.GenericLogger;
import yes.yeseft.server.dccvat.DCCVATManager;
import yes.yeseft.server.evtinterface.EVTInterfaceServer;
import yes.yeseft.server.hospitality.HospitalityView;
import yes.yeseft.server.plugins.impl.PayAtCounterRequestDispatcher;
import yes.yeseft.server.plugins.interfaces.JVTView;
import yes.yeseft.util.AutomaticConfigUpdater;
import yes.yeseft.util.CommonUtil;

/**
 * The hospitality payment server: one process that holds the home folder's single-instance lock,
 * runs the EVT interface server, and runs one payment instance per PED for each instance of
 * conf/YESEFTConfiguration.xml other than the shared instance 0. An instance's files are in
 * INSTANCE_nn: its EMV settings in properties/, its log in logs/.
 */
public class HospitalityServer {

	static final String LOCK_FILE = "YESEFTHospitality.lock";
	static final String RESOURCE_BUNDLE = "yes.yeseft.server.YESEFTMessages";

	static {
		// log4j.properties writes the server's log under the home folder that this property names
		if (CommonUtil.getYESEFTHomeFromEnv() != null) {
			System.setProperty(CommonUtil.HOME_VARIABLE, CommonUtil.getYESEFTHomeFromEnv());
		}
	}

	private static Logger logger = Logger.getLogger(CommonUtil.getYesPayhome());

	/** The running instances' transaction managers, by instance id. */
	public Map<Integer, EVTTransactionManager> tmMap = new ConcurrentHashMap<Integer, EVTTransactionManager>();

	private ServerSocket evtServer;

	public static void main(String[] args) throws IOException {
		if (start() == null) {
			System.err.println("Not started: the hospitality server already runs on " + CommonUtil.getYesPayhome());
			System.exit(1);
		}
	}

	/**
	 * Starts the server from the home folder's settings; null when another server already runs on
	 * the home folder.
	 */
	public static HospitalityServer start() throws IOException {
		String home = CommonUtil.getYesPayhome();
		new File(home, "properties").mkdirs();
		if (new HospitalityLock(home, logger).isApplicationActive(LOCK_FILE)) {
			logger.error("Not started: the hospitality server already runs on " + home);
			return null;
		}
		HospitalityServer server = new HospitalityServer();
		server.evtServer = EVTInterfaceServer.start();
		try (FileReader reader = CommonUtil.getFileReader(home + "/conf/YESEFTConfiguration.xml")) {
			InstanceConfigurationList list = YESEFTConfiguration.unmarshal(reader).getInstanceConfigurationList();
			InstanceConfiguration shared = null;
			for (int i = 0; i < list.getInstanceConfigurationCount(); i++) {
				if (list.getInstanceConfiguration(i).getInstanceId() == 0) {
					shared = list.getInstanceConfiguration(i);
				}
			}
			for (int i = 0; i < list.getInstanceConfigurationCount(); i++) {
				InstanceConfiguration instance = list.getInstanceConfiguration(i);
				if (instance.getInstanceId() != 0) {
					Configuration config = new Configuration();
					config.setDefaultInstanceConfig(shared != null ? shared : instance);
					config.setInstanceConfig(instance);
					server.startInstance(home, instance.getInstanceId(), config);
				}
			}
		} catch (Exception e) {
			logger.error("Instances not started: " + e, e);
		}
		return server;
	}

	/**
	 * Builds one payment instance on its PED and starts it.
	 */
	void startInstance(String home, int instanceId, Configuration config) {
		String instanceDir = home + "/INSTANCE_" + new DecimalFormat("00").format(instanceId);
		Logger instanceLogger = new GenericLogger().getLogger(instanceDir + "/logs", "YESEFT.log",
				config.getDebug(false) ? 1 : 3);
		if (instanceLogger == null) {
			instanceLogger = logger;
		}
		ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE,
				new Locale(config.getLanguage("en"), config.getCountry("GB")));
		JVTView view = new HospitalityView();
		YESEFT yeseft = new YESEFT(instanceId, new PaymentKernelIntegration(pedConnection(config, instanceId)), view, bundle);
		try {
			yeseft.open(instanceDir + "/properties/terminal.properties");
		} catch (Exception e) {
			instanceLogger.error("EMV terminal data not loaded: " + e, e);
		}
		try {
			rollBackKeyChange(instanceDir, new RollBackKeyChangeProcess(yeseft.getLogging()));
		} catch (Exception e) {
			instanceLogger.error("Key change not rolled back: " + e, e);
		}
		yeseft.setDCCFlag(new File(instanceDir, DCCVATManager.RATES).exists());
		YeseftContext context = new YeseftContext(yeseft, bundle);
		view.setYeseftContext(context);
		view.setInstanceId(instanceId);
		if (config.getIntraMessageFlag(false)) {
			view.openIntraMessagePort(config.getIntraMessagePort(8000 + instanceId));
		}
		view.setlogger(instanceLogger);
		EVTTransactionManager manager = new EVTTransactionManager(this, yeseft, config, instanceDir, instanceLogger);
		yeseft.setEVTManager(manager);
		manager.configUpdate = new AutomaticConfigUpdater(yeseft, instanceLogger, instanceDir);
		manager.printerCommand = new PrinterCommand(yeseft.getHelperCommands());
		PayAtCounterRequestDispatcher dispatcher = new PayAtCounterRequestDispatcher(instanceId);
		dispatcher.setYeseftContext(context);
		dispatcher.setTransactionHandler(manager);
		manager.hospitalityRequestDispatcher = dispatcher;
		tmMap.put(instanceId, manager);
		manager.start();
		dispatcher.startListeningForRequest();
		if (yeseft.initializeEFTDatasets(false, false, false)) {
			manager.configUpdate.checkAndUpdateConfiguration();
		}
		logger.info("Instance " + instanceId + " started on PED " + config.getPinpadName(""));
	}

	/**
	 * Finishes a key change that stopped part way (ProcessIndicator 1 to 5 in the instance's
	 * properties/evtkm.properties) by restoring the files kept under properties/Temp.
	 */
	public static void rollBackKeyChange(String instanceDir, RollBackKeyChangeProcess rollBack) throws Exception {
		int level = rollBack.readProcessIndicator(instanceDir);
		if (level >= 1 && level <= 5) {
			rollBack.rollbackKeyChangeProcess(instanceDir, level);
			rollBack.writeProcessIndicator(instanceDir, 0);
			logger.error("Key change at level " + level + " rolled back in " + instanceDir);
		}
	}

	/**
	 * The PED connection that the instance's settings name: PinpadName (for example P400-IP, V240m-USB),
	 * IPAddress and PinPadPort for a PED on the network, Comport for one on a serial or USB port.
	 */
	static DeviceConnectionDetail pedConnection(Configuration config, int instanceId) {
		String name = config.getPinpadName("P400-IP").toUpperCase();
		PedIdentifier ped = name.startsWith("V240M") ? PedIdentifier.VERIFONE_V240M
				: name.startsWith("VX820") ? PedIdentifier.VERIFONE_VX820 : PedIdentifier.VERIFONE_P400;
		String terminalId = config.getTerminalID("");
		if (name.endsWith("-IP")) {
			return new DeviceConnectionDetail("3000", String.valueOf(config.getPinPadPort(5000 + instanceId)), null, ped,
					PedConnectionType.TCPIP_CLIENT, terminalId, String.valueOf(instanceId), config.getIPAddress("127.0.0.1"));
		}
		return new DeviceConnectionDetail("3000", config.getComport(""), "115200", ped, PedConnectionType.SERIAL,
				terminalId, String.valueOf(instanceId));
	}

	/**
	 * Stops every instance and the EVT interface server.
	 */
	public void closeHospitalityAndEvtServer() {
		for (Map.Entry<Integer, EVTTransactionManager> instance : tmMap.entrySet()) {
			instance.getValue().closeInstance(instance.getKey(), "server closed");
		}
		tmMap.clear();
		try {
			if (evtServer != null) {
				evtServer.close();
			}
			PayAtCounterServer.close();
		} catch (IOException e) {
			logger.error("EVT interface server not closed: " + e);
		}
	}
}
