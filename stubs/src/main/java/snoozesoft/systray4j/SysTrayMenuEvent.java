package snoozesoft.systray4j;

/**
 * Stand-in for the systray4j library, which no registry serves: a click on the tray icon or a
 * chosen menu item, with the item's action command (null for the icon).
 */
public class SysTrayMenuEvent {

	private final String actionCommand;

	SysTrayMenuEvent(String actionCommand) {
		this.actionCommand = actionCommand;
	}

	public String getActionCommand() {
		return actionCommand;
	}
}
