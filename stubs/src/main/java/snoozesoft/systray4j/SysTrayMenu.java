package snoozesoft.systray4j;

import java.awt.AWTException;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Stand-in for the systray4j library, which no registry serves: puts the icon with its tool tip
 * and menu into the desktop's system tray through java.awt.SystemTray. Left clicks on the icon go
 * to the icon's listeners.
 */
public class SysTrayMenu {

	private final PopupMenu popup = new PopupMenu();

	public SysTrayMenu(SysTrayMenuIcon icon, String toolTip) {
		TrayIcon trayIcon = new TrayIcon(icon.image, toolTip, popup);
		trayIcon.setImageAutoSize(true);
		trayIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					for (SysTrayMenuListener listener : icon.listeners) {
						if (e.getClickCount() == 2) {
							listener.iconLeftDoubleClicked(new SysTrayMenuEvent(null));
						} else {
							listener.iconLeftClicked(new SysTrayMenuEvent(null));
						}
					}
				}
			}
		});
		try {
			SystemTray.getSystemTray().add(trayIcon);
		} catch (AWTException e) {
			throw new IllegalStateException("No system tray on this desktop", e);
		}
	}

	public void addItem(SysTrayMenuItem item) {
		popup.add(item.menuItem);
	}

	public void addSeparator() {
		popup.addSeparator();
	}
}
