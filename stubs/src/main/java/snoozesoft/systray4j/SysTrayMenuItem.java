package snoozesoft.systray4j;

import java.awt.MenuItem;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the systray4j library, which no registry serves: a menu item of the tray icon,
 * shown as a java.awt.MenuItem, that tells its listeners when it is chosen.
 */
public class SysTrayMenuItem {

	final MenuItem menuItem;
	private final List<SysTrayMenuListener> listeners = new ArrayList<SysTrayMenuListener>();

	public SysTrayMenuItem(String label, String actionCommand) {
		menuItem = new MenuItem(label);
		menuItem.setActionCommand(actionCommand);
		menuItem.addActionListener(e -> {
			for (SysTrayMenuListener listener : listeners) {
				listener.menuItemSelected(new SysTrayMenuEvent(e.getActionCommand()));
			}
		});
	}

	public void addSysTrayMenuListener(SysTrayMenuListener listener) {
		listeners.add(listener);
	}
}
