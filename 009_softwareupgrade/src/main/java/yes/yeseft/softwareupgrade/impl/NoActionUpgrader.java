/*
 * Upgrader that changes no files: upgrade returns false for any input, even null, and the progress
 * tracker is only stored and handed back.
 */
package yes.yeseft.softwareupgrade.impl;

import java.io.File;

import org.apache.log4j.Logger;

import yes.yeseft.softwareupgrade.ProgressTracker;
import yes.yeseft.softwareupgrade.Upgrader;

public class NoActionUpgrader implements Upgrader{
  Logger logger =  Logger.getLogger(NoActionUpgrader.class.getName());
  ProgressTracker progressTracker;

  public boolean upgrade(File[] inFiles){
    boolean status=false;
    return status;
  }

  /**
   * @return Returns the progressTracker.
   */
  public ProgressTracker getProgressTracker() {
    return progressTracker;
  }
  /**
   * @param progressTracker The progressTracker to set.
   */
  public void setProgressTracker(ProgressTracker progressTracker) {
    this.progressTracker = progressTracker;
  }

  /**
   * The instance path is discarded, so calling this has no effect.
   */
  public void setInstanceDirPath(String instancePath) {
	}
}
