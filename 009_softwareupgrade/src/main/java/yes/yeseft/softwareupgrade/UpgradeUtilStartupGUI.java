package yes.yeseft.softwareupgrade;

/**
 * The upgrade started from the configuration editor.
 */
public class UpgradeUtilStartupGUI {

	/** True when the upgrade runs for a configuration download: the server is asked first whether an update is due. */
	public static boolean configUpgrade = false;
}
