/*
 * Defines the interface an upgrade implementation fills: it is given an instance directory,
 * applies the given files, and reports through a settable ProgressTracker.
 */
package yes.yeseft.softwareupgrade;

import java.io.File;

/**
 * Applies the downloaded patch files.
 */
public interface Upgrader {

	boolean upgrade(File[] inFiles);

	void setInstanceDirPath(String instancePath);

	ProgressTracker getProgressTracker();

	void setProgressTracker(ProgressTracker progressTracker);
}
