/*
 * Runs a system-tray menu that can open a window showing each EVT instance's status, read from the
 * file named by the EVTInstanceManager for the home path. The constructor resolves the home path
 * (falling back to the current directory), loads the status list once and builds the tray menu
 * with Exit and Monitor items. Choosing Monitor creates the window on first use and then flips it
 * between shown and hidden. The window's table model starts a thread that re-reads the status file
 * into the shared instanceStatusList field every two seconds and tells the table to redraw.
 */
package yes.yeseft.server;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileReader;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import snoozesoft.systray4j.SysTrayMenu;
import snoozesoft.systray4j.SysTrayMenuEvent;
import snoozesoft.systray4j.SysTrayMenuIcon;
import snoozesoft.systray4j.SysTrayMenuItem;
import snoozesoft.systray4j.SysTrayMenuListener;

import yes.yeseft.server.objects.EVTInstanceStatus;
import yes.yeseft.server.objects.EVTInstanceStatusList;
import yes.yeseft.util.CommonUtil;

public class ServerMonitor extends JFrame {
	String path = null;

	private String statusFile = null;

	private EVTInstanceManager instanceManager;

	private EVTInstanceStatusList instanceStatusList;

	private SysTrayMenu menu;

	Monitor monitor = null;

	/**
	 * Only the Monitor menu choice flips this, so it records the last requested state, not whether
	 * the window is visible right now.
	 */
	boolean showMonitor = false;

	/**
	 * The refresh loop runs while this is true, and it also stops on any exception from sleeping
	 * or refreshing.
	 */
	private volatile boolean running;

	public ServerMonitor() {
		path = CommonUtil.getYesPayhome();

		if (path == null||path.equals("") ) {
			path = ".";
		}

		instanceManager = EVTInstanceManager.getInstance(path);

		// The status list is loaded before any table model can read it. If this load fails,
		// instanceStatusList stays null and the table shows only the header row.
		populateStatus();

		initializeSysTray();
	}

	/**
	 * @param argv
	 */
	public static void main(String[] argv) {

		new ServerMonitor();
	}

	private void initializeSysTray() {
		SysTrayMenuIcon icon = new SysTrayMenuIcon("emboss.ico");
		SysTrayMenuListener listener = new SysTrayListenerImpl();
		icon.addSysTrayMenuListener(listener);
		SysTrayMenuItem item1 = new SysTrayMenuItem("Exit", "exit");
		item1.addSysTrayMenuListener(listener);

		SysTrayMenuItem item2 = new SysTrayMenuItem("Monitor", "monitor");
		item2.addSysTrayMenuListener(listener);

		menu = new SysTrayMenu(icon, "Powered by EMBOSS");
		menu.addItem(item1);
		menu.addSeparator();
		menu.addItem(item2);

	}

	private void toggleMonitor() {
		// The window is built once and its constructor already shows it. The flip below then sets
		// showMonitor to true and shows it again, so the first choice leaves it visible.
		if (monitor == null) {
			System.out.println("Creating monitor");
			monitor = new Monitor();
		}

		showMonitor = !showMonitor;

		if (showMonitor) {
			monitor.show();
		} else {
			monitor.hide();
		}
	}

	class SysTrayListenerImpl implements SysTrayMenuListener {

		@Override
		public void iconLeftClicked(SysTrayMenuEvent e) {

		}

		@Override
		public void iconLeftDoubleClicked(SysTrayMenuEvent e) {

		}

		@Override
		public void menuItemSelected(SysTrayMenuEvent e) {
			// These commands are the second arguments given to the menu items in
			// initializeSysTray.
			if (e.getActionCommand().equals("exit")) {
				System.exit(0);
			}

			if (e.getActionCommand().equals("monitor")) {
				toggleMonitor();
			}
		}
	}

	class Monitor extends JFrame implements WindowListener {
		TransactionManagerTableModel tableModel;

		public Monitor() {
			super("EVT Monitor");

			tableModel = new TransactionManagerTableModel();

			JTable table = new JTable(tableModel) {

				private Font headerFont = new Font(null, Font.BOLD, 12);

				@Override
				public Component prepareRenderer(TableCellRenderer renderer,
						int row, int col) {

					Component c = super.prepareRenderer(renderer, row, col);

					c.setForeground(Color.black);

					// Row 0 holds the column titles as ordinary data, so it is drawn gray and bold
					// rather than by status. In other rows only the Status column is coloured.
					if (row > 0) {
						if (col == 1) {
							int status = tableModel.getStatus(row);

							// The codes match getValueAt: 1 (Online) is green, 2 (Offline) is red,
							// and 3 (Doing Transaction) is blue with white text. Code 0 (no
							// entry), -1 (lookup failed) and unknown codes fall through to red.
							switch (status) {
							case 1:
								c.setBackground(Color.green);
								break;

							case 2:
								c.setBackground(Color.red);
								break;

							case 3:
								c.setBackground(Color.blue);
								c.setForeground(Color.white);
								break;

							default:
								c.setBackground(Color.red);
								break;
							}
						} else {
							// The renderer component is reused across cells, so non-status cells
							// must be reset to the table background or they keep the colour set
							// for an earlier status cell.
							c.setBackground(getBackground());
						}
					} else {
						c.setBackground(Color.gray);
						c.setFont(headerFont);
					}

					return c;
				}
			};
			add(table);

			addWindowListener(this);
			setSize(400, 300);
			show();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.
		 * WindowEvent)
		 */
		@Override
		public void windowActivated(WindowEvent we) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent
		 * )
		 */
		@Override
		public void windowClosed(WindowEvent we) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent
		 * )
		 */
		@Override
		public void windowClosing(WindowEvent we) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent
		 * )
		 */
		@Override
		public void windowDeactivated(WindowEvent we) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent
		 * )
		 */
		@Override
		public void windowDeiconified(WindowEvent we) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent
		 * )
		 */
		@Override
		public void windowIconified(WindowEvent we) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent
		 * )
		 */
		@Override
		public void windowOpened(WindowEvent we) {

		}

	}

	class TransactionManagerTableModel extends AbstractTableModel implements
			Runnable {

		/**
		 * Each model starts its own refresh thread as soon as it is built. The Monitor window is
		 * created only once, so only one such thread runs.
		 */
		public TransactionManagerTableModel() {
			Thread t = new Thread(this);
			t.start();
		}

		public Object getValueAt(int row, int col) {
			try {

				if (row == 0) // Headers
				{
					if (col == 0)
						return "Instance";
					if (col == 1)
						return "Status";
				}

				// Data rows are shifted by one for the header, so table row 1 shows list entry 0.
				// Any exception here, such as a null list, is printed and the cell is left empty.
				EVTInstanceStatus instanceStatus = instanceStatusList
						.getEVTInstanceStatus(row - 1);

				if (col == 0) {
					return new Integer(instanceStatus.getInstanceId());
				} else {
					if (col == 1) {
						if (instanceStatus == null)
							return "Not Started";
						else
							switch (instanceStatus.getStatus()) {
							case 0:
								return "Not Started";

							case 2:
								return "Offline";

							case 1:
								return "Online";

							case 3:
								return "Doing Transaction";

							default:
								return null;
							}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		public int getColumnCount() {
			return 2;
		}

		public int getRowCount() {

			// The extra row is for the header, so with no list loaded only the header row remains.
			if (instanceStatusList == null)
				return 1;
			return instanceStatusList.getEVTInstanceStatusCount() + 1;
		}

		public int getStatus(int row) {
			try {
				EVTInstanceStatus instanceStatus = instanceStatusList
						.getEVTInstanceStatus(row - 1);
				if (instanceStatus == null)
					return 0;
				else
					return instanceStatus.getStatus();
			} catch (Exception e) {
				return -1;
			}
		}

		public void run() {
			running = true;
			while (running) {
				try {
					Thread.sleep(2000);
					updateTable();
				} catch (Exception e) {
					break;
				}
			}
		}

		public void updateTable() {

			populateStatus();
			fireTableDataChanged();
		}
	}

	/**
	 * The field is replaced only after unmarshal succeeds, so a failed refresh keeps the last good
	 * list on screen.
	 */
	private void populateStatus() {
		try {
			FileReader reader = new FileReader(instanceManager.getFileName());
			instanceStatusList = EVTInstanceStatusList.unmarshal(reader);
			reader.close();
		} catch (Exception ex) {
			System.err.println("Error in reading file...");
			ex.printStackTrace();
		}
	}
}
