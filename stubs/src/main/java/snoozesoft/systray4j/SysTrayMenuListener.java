package snoozesoft.systray4j;

/**
 * Stand-in for the systray4j library, which no registry serves: what a tray icon and its menu
 * items report.
 */
public interface SysTrayMenuListener {

	void iconLeftClicked(SysTrayMenuEvent e);

	void iconLeftDoubleClicked(SysTrayMenuEvent e);

	void menuItemSelected(SysTrayMenuEvent e);
}
