package yes.yeseft.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.misc.Unsafe;
import yes.yeseft.server.verifyP2PE.CheckInstanceStatus;
import yes.yeseft.util.CommonUtil;

public class ServerMonitorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A ServerMonitor as its constructor leaves it, less the JFrame and the tray that need a
	 * display: its manager is the home folder's and the status is read once.
	 */
	private ServerMonitor monitorOf(String home) throws Exception {
		// allocateInstance builds the monitor without running its constructor. No JFrame or tray
		// is made, and every field stays at its default except those set here.
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		ServerMonitor monitor = (ServerMonitor) ((Unsafe) theUnsafe.get(null)).allocateInstance(ServerMonitor.class);
		Field manager = ServerMonitor.class.getDeclaredField("instanceManager");
		manager.setAccessible(true);
		manager.set(monitor, EVTInstanceManager.getInstance(home));
		Method populateStatus = ServerMonitor.class.getDeclaredMethod("populateStatus");
		populateStatus.setAccessible(true);
		populateStatus.invoke(monitor);
		return monitor;
	}

	/**
	 * Ends the table model's polling once it has begun.
	 */
	private static void stopPolling(ServerMonitor monitor) throws Exception {
		Field running = ServerMonitor.class.getDeclaredField("running");
		running.setAccessible(true);
		// This waits up to 100 × 10 ms = 1 s for running to turn true, so the false written below
		// lands after the poller has set it.
		for (int i = 0; i < 100 && !running.getBoolean(monitor); i++) {
			Thread.sleep(10);
		}
		running.set(monitor, false);
	}

	@Test
	public void theTableShowsTheStatusTheInstancesSet() throws Exception {
		tmp.newFolder("conf");
		String home = tmp.getRoot().getPath();
		// The previous home is kept and restored in finally, so later tests in the same JVM see it
		// unchanged.
		String previousHome = System.getProperty(CommonUtil.HOME_VARIABLE);
		System.setProperty(CommonUtil.HOME_VARIABLE, home);
		ServerMonitor monitor = null;
		try {
			// as the server's instances do: one is ready, the other waits for its PED
			CheckInstanceStatus.setinstanceStatus(7, CheckInstanceStatus.INSTANCE_IDLE);
			CheckInstanceStatus.setinstanceStatus(8, CheckInstanceStatus.Instance_Started);
			monitor = monitorOf(home);
			ServerMonitor.TransactionManagerTableModel model = monitor.new TransactionManagerTableModel();
			// Row 0 is the header, then one row per instance: 1 + instance 7 + instance 8 = 3.
			assertEquals(3, model.getRowCount());
			assertEquals("Instance", model.getValueAt(0, 0));
			assertEquals(8, model.getValueAt(2, 0));
			assertEquals("Online", model.getValueAt(1, 1));
			assertEquals("Offline", model.getValueAt(2, 1));

			// instance 7 takes a sale; the model's own polling picks it up
			CheckInstanceStatus.setinstanceStatus(7, CheckInstanceStatus.INSTANCE_RUNNING);
			// The wait is bounded at 6 s. The asserts that follow then report the value actually
			// shown, instead of the test hanging.
			long deadline = System.currentTimeMillis() + 6000;
			while (!"Doing Transaction".equals(model.getValueAt(1, 1)) && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			assertEquals("Doing Transaction", model.getValueAt(1, 1));
			assertEquals(3, model.getStatus(1));
		} finally {
			if (previousHome != null) {
				System.setProperty(CommonUtil.HOME_VARIABLE, previousHome);
			} else {
				System.clearProperty(CommonUtil.HOME_VARIABLE);
			}
			if (monitor != null) {
				stopPolling(monitor);
			}
		}
	}

	@Test
	public void anUnreadableStatusFileKeepsTheLastStatusShown() throws Exception {
		tmp.newFolder("conf");
		String home = tmp.getRoot().getPath();
		EVTInstanceManager manager = EVTInstanceManager.getInstance(home);
		ServerMonitor missing = monitorOf(home);
		// no file yet: nothing is loaded, and the table shows only its header row
		assertEquals(1, missing.new TransactionManagerTableModel().getRowCount());
		stopPolling(missing);

		manager.setStatus(1, EVTInstanceManager.ONLINE);
		ServerMonitor monitor = monitorOf(home);
		ServerMonitor.TransactionManagerTableModel model = monitor.new TransactionManagerTableModel();
		// Polling is stopped before the file is emptied, so only the explicit updateTable below
		// reads the empty file.
		stopPolling(monitor);
		// Opening a FileWriter and closing it truncates the status file to zero bytes.
		new FileWriter(manager.getFileName()).close();
		model.updateTable();
		assertEquals(2, model.getRowCount());
		assertEquals("Online", model.getValueAt(1, 1));
	}
}
