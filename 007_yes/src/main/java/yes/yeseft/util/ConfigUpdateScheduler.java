/*
 * Runs an automatic configuration update once the terminal is idle. run polls every 30 seconds
 * until the hospitality busy flag is false, the offline-upload daemon status is not 2 and the
 * instance is not running, with pay-at-counter enabled or a timeout set. It then restarts the
 * device, checks the server and, if the server answers, waits for idleness again and calls
 * updateAndReloadConfiguration. If the server is down and the interval is positive, the inner task
 * repeats the check every interval minutes on a single-thread executor, sharing configUpdater,
 * client and retryCounter with this class.
 */
package yes.yeseft.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import yes.api.client.epostransaction.EPOSTransactionClient;
import yes.yeseft.firmwareupgrade.FirmwareUpgradeVx7816;
import yes.yeseft.server.verifyP2PE.CheckInstanceStatus;

class ConfigUpdateScheduler implements Runnable {

	Logger logger = null;
	AutomaticConfigUpdater configUpdater = null;
	/**
	 * Starts at 1 and is raised once per completed server check in
	 * ServerAvailabilityCheckScheduler; the retry executor is shut down when it reaches 3, which
	 * is after the second check (1 to 2 to 3).
	 */
	int retryCounter = 1;
	ScheduledExecutorService service = null;
	/**
	 * One client is used by the first connection check and by every scheduled re-check, so
	 * resetStandbyMode and serverConnectionCheck always act on the same instance.
	 */
	EPOSTransactionClient client = new EPOSTransactionClient();
	/**
	 * Stays null unless run finds the server down with a positive interval; the inner task calls
	 * shutdown on it, so it must be set before that task runs.
	 */
	ScheduledExecutorService availabilityCheckservice = null;

	public ConfigUpdateScheduler(AutomaticConfigUpdater configUpdater, Logger logger) {
		this.logger = logger;
		this.configUpdater = configUpdater;
	}

	/**
	 * Clears the hospitality busy flag on yeseft after each scheduled re-check, whether the server
	 * answered, stayed down or the check threw.
	 */
	public void resetParam() {
		this.configUpdater.yeseft.setEvtStatus(false);
	}

	/**
	 * An exception thrown in the waits, the restart, the check or the update ends the run in the
	 * catch block, and no retry task is scheduled in that case.
	 */
	@Override
	public void run() {
		boolean isServerLive = false;
		try {
			Thread.currentThread().setName("APICallTimeScheduler");
			int daemonStatus;
			// Wait until the terminal is idle before restarting the device
			while (true) {
				daemonStatus = this.configUpdater.yeseft.getUploadingTxnDaemonStatus();
				this.logger.error("Hospitality busy status:" + this.configUpdater.yeseft.getEvtStatus());
				this.logger.error("Offline uploading transaction count:" + daemonStatus);
				this.logger.error("Instance running status:" + CheckInstanceStatus
						.getinstanceStatus(this.configUpdater.yeseft.getinstanceId())
						.equals(CheckInstanceStatus.INSTANCE_RUNNING));

				// Without pay-at-counter, the auto-download flag is raised on every pass before
				// the idle test, so it is already set while waiting for a timeout.
				if (!this.configUpdater.yeseft.getEVTManager().isPayAtCounterEnabled()) {
					this.configUpdater.setAutoDownloadInProgress(true);
				}
				// The idle test only proceeds when pay-at-counter is enabled or isTimeOut is true;
				// all three idle conditions must then hold at once, otherwise the loop sleeps
				// 30000 ms and re-reads every value.
				if (((this.configUpdater.yeseft.getEVTManager().isPayAtCounterEnabled())
						|| (this.configUpdater.yeseft.isTimeOut() == true))) {
					if ((this.configUpdater.yeseft.getEvtStatus() == false) && (daemonStatus != 2)
							&& (CheckInstanceStatus
									.getinstanceStatus(this.configUpdater.yeseft.getinstanceId())
									.equals(CheckInstanceStatus.INSTANCE_RUNNING) == false)) {
						break;
					}
				}
				Thread.sleep(30000);
			}

			// With pay-at-counter, the flag is raised only now, after the wait, and it is cleared
			// again once the home screen has been shown after the restart.
			if (this.configUpdater.yeseft.getEVTManager().isPayAtCounterEnabled()) {
				this.configUpdater.setAutoDownloadInProgress(true);
			}

			this.configUpdater.reStartDeviceAndSetDateTime();
			if (this.configUpdater.yeseft.getEVTManager().isPayAtCounterEnabled()) {
				this.configUpdater.displayHomeScreen();
				this.configUpdater.setAutoDownloadInProgress(false);
			}

			this.logger.error("Going for connection check..");
			// Standby mode is reset on the shared client before each connection check, both here
			// and in the inner task.
			this.client.resetStandbyMode();

			isServerLive = this.configUpdater.yeseft.serverConnectionCheck(this.client);

			if (isServerLive) {
				this.logger.error("EPOS Server Live");
				daemonStatus = this.configUpdater.yeseft.getUploadingTxnDaemonStatus();
				// This repeats the idle wait after the restart and connection check, because the
				// terminal may have become busy again. daemonStatus is re-read on each pass while
				// waiting.
				while (true) {
					daemonStatus = this.configUpdater.yeseft.getUploadingTxnDaemonStatus();
					this.logger.error("Check Instance Status.."
							+ CheckInstanceStatus.getinstanceStatus(this.configUpdater.yeseft.getinstanceId()));
					this.configUpdater.setAutoDownloadInProgress(true);
					this.logger.error("TimeOut:" + this.configUpdater.yeseft.isTimeOut());
					if (((this.configUpdater.yeseft.getEVTManager().isPayAtCounterEnabled())
							|| (this.configUpdater.yeseft.isTimeOut() == true))) {
						if ((this.configUpdater.yeseft.getEvtStatus() == false) && (daemonStatus != 2)
								&& (CheckInstanceStatus
										.getinstanceStatus(this.configUpdater.yeseft.getinstanceId())
										.equals(CheckInstanceStatus.INSTANCE_RUNNING) == false)) {
							break;
						}
					}
					Thread.sleep(30000);
				}

				this.logger.error("Going to Check for available updates.....");
				this.configUpdater.updateAndReloadConfiguration();
			} else {
				this.logger.error("EPOS Server seems to be down.");
				// A zero or negative interval schedules no retry, so an unreachable server leaves
				// this run finished with no update.
				int timeInterval = this.configUpdater.getAPICallTimeInterval();
				if (timeInterval > 0) {
					this.logger.error("Scheduling a new scheduler for re-attempt");
					ServerAvailabilityCheckScheduler serverAvailabilityCheckScheduler = new ServerAvailabilityCheckScheduler();
					// The first re-check runs one interval after scheduling, for example 15
					// minutes for an interval of 15. Later re-checks start 15 minutes after the
					// previous run ends, because scheduleWithFixedDelay measures the delay from
					// completion.
					this.availabilityCheckservice = Executors.newSingleThreadScheduledExecutor();
					this.logger.error("API CallTime Interval " + timeInterval);
					this.availabilityCheckservice.scheduleWithFixedDelay(serverAvailabilityCheckScheduler, timeInterval,
							timeInterval, TimeUnit.MINUTES);
				} else {
					this.logger.error("Valid time Interval is not available");
				}
			}

		} catch (Exception exc) {
			// Clears the flag so the auto-download state is not left set after a failed wait,
			// restart or update.
			this.configUpdater.setAutoDownloadInProgress(false);
			this.logger.error("Exception during Check for available updates " + FirmwareUpgradeVx7816.getStackTrace(exc));
		}
	}

	/**
	 * Each run of this retry task waits for idleness and re-checks the server. It then either
	 * updates and shuts the executor down, or leaves the executor for the next run.
	 */
	class ServerAvailabilityCheckScheduler implements Runnable {

		@Override
		public void run() {

			try {
				boolean isServerLive = false;

				Thread.currentThread().setName("IntervalConnectivityCheckScheduler");
				int daemonStatus = ConfigUpdateScheduler.this.configUpdater.yeseft.getUploadingTxnDaemonStatus();
				// daemonStatus is re-read on each pass, so this loop waits while it is 2.
				while (true) {
					daemonStatus = ConfigUpdateScheduler.this.configUpdater.yeseft.getUploadingTxnDaemonStatus();
					ConfigUpdateScheduler.this.logger.error("Check Instance Status when server is down in AutoDownload"
							+ CheckInstanceStatus
									.getinstanceStatus(ConfigUpdateScheduler.this.configUpdater.yeseft.getinstanceId()));
					System.out.println("Check Instance Status when server is down .."
							+ CheckInstanceStatus
									.getinstanceStatus(ConfigUpdateScheduler.this.configUpdater.yeseft.getinstanceId()));
					// Unlike the outer waits, this idle test does not require pay-at-counter or a
					// timeout, and it does not touch the auto-download flag.
					if ((CheckInstanceStatus
							.getinstanceStatus(ConfigUpdateScheduler.this.configUpdater.yeseft.getinstanceId())
							.equals(CheckInstanceStatus.INSTANCE_RUNNING) == false)
							&& (ConfigUpdateScheduler.this.configUpdater.yeseft.getEvtStatus() == false)
							&& (daemonStatus != 2)) {
						break;
					}
					Thread.sleep(30000);
				}
				ConfigUpdateScheduler.this.logger.error("Checking for server availability..");
				ConfigUpdateScheduler.this.client.resetStandbyMode();
				isServerLive = ConfigUpdateScheduler.this.configUpdater.yeseft
						.serverConnectionCheck(ConfigUpdateScheduler.this.client);
				// The counter is raised only after a check has actually run; a wait that throws
				// leaves it unchanged.
				ConfigUpdateScheduler.this.retryCounter = ConfigUpdateScheduler.this.retryCounter + 1;
				ConfigUpdateScheduler.this.logger.error("isServerLive- " + isServerLive);
				ConfigUpdateScheduler.this.logger.error("Total Count- " + ConfigUpdateScheduler.this.retryCounter);
				if (isServerLive) {
					ConfigUpdateScheduler.this.logger.error("server is available now, so Going to Check for available updates..");
					// Once the server answers, the stricter idle test with the pay-at-counter or
					// timeout condition is applied before updating, and the flag is raised on each
					// pass.
					while (true) {
						daemonStatus = ConfigUpdateScheduler.this.configUpdater.yeseft.getUploadingTxnDaemonStatus();
						ConfigUpdateScheduler.this.configUpdater.setAutoDownloadInProgress(true);

						if (((ConfigUpdateScheduler.this.configUpdater.yeseft.getEVTManager().isPayAtCounterEnabled())
								|| (ConfigUpdateScheduler.this.configUpdater.yeseft.isTimeOut() == true))) {
							if ((CheckInstanceStatus
									.getinstanceStatus(ConfigUpdateScheduler.this.configUpdater.yeseft.getinstanceId())
									.equals(CheckInstanceStatus.INSTANCE_RUNNING) == false)
									&& (ConfigUpdateScheduler.this.configUpdater.yeseft.getEvtStatus() == false)
									&& (daemonStatus != 2)) {
								break;
							}
						}
						Thread.sleep(30000);
					}
					ConfigUpdateScheduler.this.configUpdater.updateAndReloadConfiguration();
					ConfigUpdateScheduler.this.resetParam();
					// Shutting the executor down stops later scheduled runs, so a successful
					// update ends the retries.
					ConfigUpdateScheduler.this.availabilityCheckservice.shutdown();
				} else {
					ConfigUpdateScheduler.this.resetParam();
				}

				// Checked after either branch. Since the counter starts at 1, the second completed
				// check brings it to 3 and stops the executor even if the server stayed down.
				if (ConfigUpdateScheduler.this.retryCounter == 3) {
					ConfigUpdateScheduler.this.logger.error("Retry Counter limit reached ..!");
					ConfigUpdateScheduler.this.availabilityCheckservice.shutdown();
				}

			} catch (Exception exc) {
				ConfigUpdateScheduler.this.logger.error("Exception in ServerAvailabilityCheckScheduler's RUN API "
						+ FirmwareUpgradeVx7816.getStackTrace(exc));
				// The busy flag is cleared on failure too. Because the exception is caught here,
				// the executor keeps its schedule and the next run still happens.
				ConfigUpdateScheduler.this.resetParam();
			}

		}
	}

}
