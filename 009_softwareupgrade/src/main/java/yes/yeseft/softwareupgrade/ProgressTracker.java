package yes.yeseft.softwareupgrade;

import lombok.Getter;
import lombok.Setter;

/**
 * Collects what the downloader and the upgrader report: the progress step (5 to 50) and the
 * upgrade status: 0 failed (until another is set), 1 upgraded, 2 firmware upgraded, 3 nothing to
 * upgrade, 4 PED firmware failed.
 */
@Getter
@Setter
public class ProgressTracker {

	private int status;
	/**
	 * Defaults to 0, failed, so an upgrade that never reports counts as failed.
	 */
	private int upgradeStatus;
	private String softwarePatchName;
	private String postInstallScript;
}
