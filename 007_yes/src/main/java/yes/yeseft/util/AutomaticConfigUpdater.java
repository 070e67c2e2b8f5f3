/*
 * Runs a daily configuration refresh for one terminal instance at a time read from the merchant
 * dataset, and reloads datasets and EMV and contactless settings when that refresh runs.
 * checkAndUpdateConfiguration parses the HHMM call time into the hour and minute fields, then
 * starts a single-thread executor that runs a ConfigUpdateScheduler built around this object every
 * 24 hours. updateAndReloadConfiguration clears the inject flags, loads datasets, reopens
 * whichever config files the flags select, and reschedules if the call time changed. After each
 * reload a one-shot Timer restarts the PIN pad 70 minutes later. Both paths clear
 * autoDownloadInProgress and the terminal timeout flag when they finish.
 */
package yes.yeseft.util;

import static yes.yeseft.server.verifyP2PE.CheckInstanceStatus.INSTANCE_IDLE;
import static yes.yeseft.server.verifyP2PE.CheckInstanceStatus.INSTANCE_RUNNING;
import static yes.yeseft.server.verifyP2PE.CheckInstanceStatus.Instance_Close;
import static yes.yeseft.server.verifyP2PE.CheckInstanceStatus.Instance_Started;
import static yes.yeseft.server.verifyP2PE.CheckInstanceStatus.TERMINAL_NOT_INITIALIZED_AUTOMATICALLY;
import static yes.yeseft.server.verifyP2PE.CheckInstanceStatus.UNABLE_TO_LOAD_EFTDatasets_AUTOMATICALLY;

import com.torbetix.wpk.common.wpkenum.ResponseCodes;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jpos.YESEFT;

import org.apache.log4j.Logger;

import yes.api.eftdataset.objects.EFTMerchantDataSet;
import yes.yeseft.Version;
import yes.yeseft.firmwareupgrade.FirmwareUpgradeVx7816;
import yes.yeseft.server.verifyP2PE.CheckInstanceStatus;

public class AutomaticConfigUpdater
{
	YESEFT yeseft = null;

	private Logger logger = null;
	private String workingDir = null;

	private static final String DEFAULT_CONFIG_FILE = "/properties/terminal.properties";

	private static final String ZERO = "0";
	private static final String MERCHANT_DATASET = "MERDS";
	private static final String ISSUER_DATASET = "ISSDS";
	private static final String ACQUIRER_DATASET = "ACQDS";

	private static final int FOUR = 4;
	/**
	 * Polling interval used by the restart task while it waits for the menu timeout.
	 */
	public static final int THREAD_SLEEP_TIME = 1000 * 30;//30 second
	/**
	 * Pause between the two restart attempts when the instance is busy.
	 */
	public static final int THREAD_SLEEP_TIME_FOR_3_MIN = 1000 * 180;//3 mins
	public static final int RETRY_LIMIT = 3;
	/**
	 * These flags are cleared before the dataset load in updateAndReloadConfiguration and read
	 * after it, so whatever sets them must do so in that window.
	 */
	public boolean injectEMVConfig = false;
	public boolean injectCTLSConfig = false;
	public boolean injectDatasetConfig = false;

	/**
	 * Recreated on every call to checkAndUpdateConfiguration and handed to the executor as its
	 * repeating task.
	 */
	public ConfigUpdateScheduler configUpdateScheduler = null;
	/**
	 * Raw HHMM string kept from the last scheduling so rescheduleApiCallTime can tell whether a
	 * download changed it.
	 */
	private String apiCallTime = null;
	/**
	 * 86,400,000 ms; used both as the repeat period and to roll a past start time over to
	 * tomorrow.
	 */
	private static long DELAY_24_HOURS = 1000 * 60 * 60 * 24; // Time to wait before starting repeat

	/**
	 * Written as a side effect of isValidApiCallTime and read by scheduleCheckForUpdate, so
	 * validation must run first.
	 */
	private int hour = 0;
	private int minute = 0;
	private int DEFAULT_ZERO = 0;
	private int apiCallTimeInterval = 0;
	/**
	 * Replaced each time scheduling happens; shut down on reload failures and when the call time
	 * changes.
	 */
	private ScheduledExecutorService service;
	private boolean autoDownloadInProgress = false;

	public AutomaticConfigUpdater(YESEFT yeseft, Logger logger, String workingDir)
	{
		this.yeseft = yeseft;
		this.logger = logger;
		this.workingDir = workingDir;

	}

	private void resetConfigParam()
	{
		injectEMVConfig = false;
		injectCTLSConfig = false;
		injectDatasetConfig = false;
	}

	public boolean isAutoDownloadInProgress()
	{
		return autoDownloadInProgress;
	}

	public void setAutoDownloadInProgress(boolean autoDownloadInProgress)
	{
		this.autoDownloadInProgress = autoDownloadInProgress;
	}

	public void checkAndUpdateConfiguration()
	{
		try
		{
			logger.error("Inside checkAndUpdateConfiguration API");
			configUpdateScheduler = new ConfigUpdateScheduler(this, logger);
			// If the merchant dataset is absent the cast value is null, the next line throws, and
			// the catch logs it, so nothing is scheduled and the interval is not refreshed.
			EFTMerchantDataSet dataset = (EFTMerchantDataSet) yeseft.terminal.terminalData.get(MERCHANT_DATASET);
			apiCallTime = dataset.getApiCallTime();
			logger.error("API call time : "+ apiCallTime);
			if (isValidApiCallTime(apiCallTime))
			{
				scheduleCheckForUpdate(); 
			}
			else
			{
				logger.error("Valid API call time is not available");
			}
			// Runs even when the call time is invalid, so the interval stays current without a
			// schedule.
			setAPICallTimeInterval();
		}
		catch (Exception exc)
		{
			logger.error("Exception in checkAndUpdateConfiguration API" + FirmwareUpgradeVx7816.getStackTrace(exc));
		}
	}

	/**
	 * Stores the dataset's interval as an int, for example "15" gives 15, while null, a missing
	 * dataset or text such as "abc" gives 0.
	 */
	public void setAPICallTimeInterval(){
		int interval = 0;
		try {
			EFTMerchantDataSet dataset = (EFTMerchantDataSet) yeseft.terminal.terminalData.get(MERCHANT_DATASET);
			String intervalTime = dataset.getApiCallTimeInterval();
			if(intervalTime!=null){
				interval = Integer.parseInt(intervalTime);
			}
		} catch (Exception exc) {
			interval = 0;		}
		this.apiCallTimeInterval = interval;
	}

	public int getAPICallTimeInterval(){
		return this.apiCallTimeInterval;
	}

	private void scheduleCheckForUpdate()
	{
		try
		{
			logger.error("Inside scheduleCheckForUpdate API");

			// Builds today's date at the parsed hour and minute with seconds zeroed.
			Calendar initialApiCallTime = Calendar.getInstance();
			initialApiCallTime.set(Calendar.HOUR_OF_DAY, hour);
			initialApiCallTime.set(Calendar.MINUTE, minute);
			initialApiCallTime.set(Calendar.SECOND, DEFAULT_ZERO);
			long currentTimeInMilis	= Calendar.getInstance().getTimeInMillis();
			long expectedTimeInMilis = initialApiCallTime.getTimeInMillis();

			long initialDelay = 0;
			// An equal time counts as passed and moves the run to tomorrow.
			if (expectedTimeInMilis > currentTimeInMilis)
			{
				//Compute delay from today.
				initialDelay = expectedTimeInMilis - currentTimeInMilis;
			}
			else
			{
				//Compute delay from tomorrow.
				initialDelay = expectedTimeInMilis - currentTimeInMilis + DELAY_24_HOURS;
			}

			// Splits the delay only for the log line, so 16,200,000 ms prints as 4 hours 30
			// minutes 0 seconds.
			long remainingHours	= (initialDelay / (1000 * 60 * 60)) % 24;
			long remainingMinutes = (initialDelay / (1000 * 60)) % 60;
			long remainingSeconds = (initialDelay / 1000) % 60;;
			logger.error("Time remaining to start downloads... "+remainingHours+"  hours "+remainingMinutes+"  minutes and "+remainingSeconds+" seconds");
			logger.error("Scheduling Scheduler to check and update Hospitality configuration");
			service = Executors.newSingleThreadScheduledExecutor();
			// With a fixed delay, each next run counts 24 hours from the end of the previous run,
			// so the start time moves later by each run's duration.
			service.scheduleWithFixedDelay(configUpdateScheduler, initialDelay, DELAY_24_HOURS, TimeUnit.MILLISECONDS);
		}
		catch (Exception exc)
		{
			logger.error("Exception Inside scheduleCheckForUpdate..." + FirmwareUpgradeVx7816.getStackTrace(exc));
		}
	}

	/**
	 * Accepts exactly four digits forming a valid 24-hour time; "0930" gives hour 9 and minute 30,
	 * "0000" passes, while "0", "930", "12a0" and "2460" fail.
	 */
	private boolean isValidApiCallTime(String value)
	{
		boolean isValidTime = false;
		// Matches any string that contains at least one non-digit character.
		Pattern pattern = Pattern.compile(".*[^0-9].*");

		if (value == null || value.equals("") || pattern.matcher(value).matches() || value.equals(ZERO) || value.length() != FOUR)
		{
			return false;
		}

		String hr = value.substring(0, 2);
		String mn = value.substring(2, 4);

		// The fields are overwritten before the range check, so a rejected value such as "2460"
		// still leaves hour at 24.
		hour = Integer.parseInt(hr);
		minute = Integer.parseInt(mn);

		if (hour < 24 && minute < 60)
		{
			isValidTime = true;
		}
		return isValidTime;
	}

	/**
	 * Returns only the restart result; the date-setting result is just logged, and if setDateTime
	 * throws, a true restart result is still returned.
	 */
	public boolean reStartDeviceAndSetDateTime()
	{
		boolean restartResult=false;
		try
		{
			//Restart VX peer to peer
			restartResult = yeseft.getHelperCommands().restartDevice();
			logger.error("Ped restart result:"+restartResult);
			Date dateobj  = new Date();
			boolean isDateTimeSet = yeseft.getHelperCommands().setDateTime(dateobj);
			logger.error("set date and time on PED Status : "+isDateTimeSet);
		}
		catch (Exception e)
		{
			logger.error("Exception : "+FirmwareUpgradeVx7816.getStackTrace(e));
		}
		return restartResult;
	}

	/**
	 * Tries the home.html page with version and instance id, and falls back to plain text lines
	 * when it returns a non-success code or throws; a null response code counts as success.
	 */
	public void displayHomeScreen()
	{
		String[] displayText = {"  ", "  ", "Torbetix-Hospitality", Version.getEVTVersion(), "INSTANCE " + yeseft.getinstanceId()};
		try
		{
			Map<String, String> instanceDetails = new HashMap<String, String>();
			instanceDetails.put("version", Version.getEVTVersion());
			instanceDetails.put("instanceid", "INSTANCE " + yeseft.getinstanceId());
			Map<String, Object> result = yeseft.getPinPadInterface().displayHTMLScreen("home.html", instanceDetails, 1000, false);
			if (result.get("response_code") != null && !ResponseCodes.SUCCESS.equals(result.get("response_code")))
			{
				logger.error(" Error in display html " + result.get("response_code"));
				yeseft.getPinPadInterface().displayMessageOnTerminal(displayText, true);
			}
		}
		catch (Exception e)
		{
			logger.error("Error in displaying home screen " + e.getMessage());
			yeseft.getPinPadInterface().displayMessageOnTerminal(displayText, true);
		}
	}

	public void updateAndReloadConfiguration()
	{
		try
		{
			resetConfigParam();
			logger.error("Inside updateAndReloadConfiguration");
			logger.error("Setting Hospitality BUSY status to true");
			// Marks the instance busy for the whole reload; the finally block always clears it.
			yeseft.setEvtStatus(true);
			if(!yeseft.getEVTManager().isPayAtCounterEnabled()  && !CheckInstanceStatus.getinstanceStatus(yeseft.getinstanceId()).equals(Instance_Close))
			{
				String [] displayText1 = {yeseft.getResourceBundle().getString("updating"), yeseft.getResourceBundle().getString("configuration")};
				yeseft.displayHospMessageOnHtml(displayText1, "");
			}
			// The catch below reacts to exceptions whose message equals
			// UNABLE_TO_LOAD_EFTDatasets_AUTOMATICALLY or TERMINAL_NOT_INITIALIZED_AUTOMATICALLY,
			// so an exception with either message from these calls ends in shutdown handling.
			if (!yeseft.initializeEFTDatasets(false, false, false))
			{
				//Datasets not initialized
				logger.error("Unable to load Dataset configuration now close instance");
				CheckInstanceStatus.setinstanceStatus(yeseft.getinstanceId(), Instance_Close);
				yeseft.getEVTManager().closeInstance(yeseft.getinstanceId(), UNABLE_TO_LOAD_EFTDatasets_AUTOMATICALLY);
			}
			logger.error("Data set files Download : "+injectDatasetConfig);
			logger.error("EMV file Download : "+injectEMVConfig);
			logger.error("CTLS file Download : "+injectCTLSConfig);
			//update of pinpad config
			if (injectEMVConfig)
			{
				// These keys are copied out before openEMV and written back after, so their
				// earlier values win over anything the new file loads; keys absent beforehand are
				// not restored.
				String[] OldValueArray = {"Torbetix_ACQ_CODE", "CanadaSmartCardReader", "NO_CARD_READER", "INSTANCEID", "PGTR_CASH", "ConfigDir", "YesPayMerchantID", "PINPAD_NAME", "USACreditDebit", "EVALAN_FLAG","YesPayTerminalID","CardAccSubScripId"};
				logger.error("Backup terminal table data");
				Hashtable backupTerminalDataTable = new Hashtable();

				for (String OldValue : OldValueArray)
				{
					if (yeseft.terminal.terminalData.containsKey(OldValue))
					{
						backupTerminalDataTable.put(OldValue, yeseft.terminal.terminalData.get(OldValue));
					}
				}
				logger.error("Loading new terminal.emv file in terminal");
				logger.error("Loading new terminal.emv file in workingDir  ..."+workingDir + DEFAULT_CONFIG_FILE);
				yeseft.getPseudoTerminal().openEMV(workingDir + DEFAULT_CONFIG_FILE);
				Thread.sleep(100);

				yeseft.terminal.terminalData.putAll(backupTerminalDataTable);

				yeseft.terminal.logging = yeseft.getLogging();

			}
			// Puts the current dataset objects back into terminalData after an EMV reload or a
			// dataset download.
			if(injectEMVConfig || injectDatasetConfig)
			{
				yeseft.terminal.terminalData.put(MERCHANT_DATASET, yeseft.getEFTMerchantDataset());
				yeseft.terminal.terminalData.put(ISSUER_DATASET, yeseft.getEFTIssuerDataSet());
				yeseft.terminal.terminalData.put(ACQUIRER_DATASET, yeseft.getEFTAcquirerDataset());
			}
			
			if(injectCTLSConfig)
			{
				logger.error("Loading new terminal.CTLS.emv file in terminal");
				yeseft.getPseudoTerminal().openCTLS(workingDir + DEFAULT_CONFIG_FILE, yeseft.getEmvDataReader());
				Thread.sleep(100);
			}
			
			// A failed PED initialization marks the instance closed, stops request handling and
			// shuts down the daily executor, so no later daily runs happen for this instance.
			if(injectEMVConfig || injectCTLSConfig)
			{
				logger.error("Updating terminal configuration");
				try
				{
					yeseft.getEVTManager().initializePED();
				}
				catch (Exception e)
				{
					logger.error("Unbale to load new EMV configuration now close instance ::"+ yeseft.getinstanceId());
					CheckInstanceStatus.setinstanceStatus(yeseft.getinstanceId(), Instance_Close);
					yeseft.getEVTManager().hospitalityRequestDispatcher.stopListeningForRequest();
					service.shutdown();
				}
			}
			// Display home screen again
			if(yeseft.getEVTManager().isPayAtCounterEnabled()  && ! CheckInstanceStatus.getinstanceStatus(yeseft.getinstanceId()).equals(Instance_Close)){
				displayHomeScreen();
			}

			setAPICallTimeInterval();

			//check if there is a change in apiCallTime
			rescheduleApiCallTime();

			logger.error("Exiting updateAndReloadConfiguration");
		}
		catch (Exception exc)
		{
			logger.error("Exception occured inside updateAndReloadConfiguration API " + exc);
			yeseft.setEvtStatus(false);
			// On these two messages request handling and the daily executor stop, and the whole
			// process exits only when no instance in the status map is idle, started or running.
			if (TERMINAL_NOT_INITIALIZED_AUTOMATICALLY.equals(exc.getMessage()) || UNABLE_TO_LOAD_EFTDatasets_AUTOMATICALLY.equals(exc.getMessage()))
			{
				yeseft.getEVTManager().hospitalityRequestDispatcher.stopListeningForRequest();
				service.shutdown();
				if (!(CheckInstanceStatus.instanceStatus.containsValue(INSTANCE_IDLE) || CheckInstanceStatus.instanceStatus.containsValue(Instance_Started) || CheckInstanceStatus.instanceStatus.containsValue(INSTANCE_RUNNING)))
				{
					logger.error("Need to Close Hospitality Application in updateAndReloadConfiguration");
					yeseft.getEVTManager().getHospitalityServer().closeHospitalityAndEvtServer();
					System.exit(0);
				}
			}
		}
		finally
		{
			// Runs on every path, so a failed reload never leaves the instance marked busy or
			// downloading.
			setAutoDownloadInProgress(false);
			yeseft.setTimeout(false);
			logger.error("Resetting BUSY status to false");
			yeseft.setEvtStatus(false);
			logger.error("checkAndUpdateConfiguration Completed");
		}
		
//		One-shot task that hard resets the pinpad some time after the configuration update
		{
			// Reached after the finally block on every path except System.exit, so each reload
			// creates its own Timer thread and one restart task 70 minutes later.
			new Timer().schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.currentThread().setName("HardResetSchedular");
						logger.error("Inside 24 hour PinPed Hard Reset command scheduler");

						// A closed instance skips the restart entirely.
						if(CheckInstanceStatus.getinstanceStatus(yeseft.getinstanceId()).equals(Instance_Close)){
							logger.error("Instance is closed");
							return;
						}

						// Without pay-at-counter the task marks a download in progress and polls
						// every 30 seconds until isTimeOut is true, with no upper bound on the
						// wait.
						if(!yeseft.getEVTManager().isPayAtCounterEnabled())
						{
							setAutoDownloadInProgress(true);
						}

						while(!yeseft.getEVTManager().isPayAtCounterEnabled() && !yeseft.isTimeOut())
						{
							logger.error("Waiting for menu timeout");
							Thread.sleep(THREAD_SLEEP_TIME);
						}
						
						boolean restartResult=false;
						// Makes at most two attempts, each only when the instance is not busy and
						// the upload daemon status is not 2; a successful restart stops the loop,
						// and only the first attempt is followed by the 3-minute pause.
						for(int i=1;i<=2;i++)
						{
							logger.error("HardReset Attempt no. : "+i);
							if((!yeseft.getEvtStatus() && yeseft.getUploadingTxnDaemonStatus()!=2))
							{
								setAutoDownloadInProgress(true);
								restartResult = reStartDeviceAndSetDateTime();
								if(yeseft.getEVTManager().isPayAtCounterEnabled()){
									displayHomeScreen();
								}
								
								if(restartResult)
								{
									logger.error("24 hour restartResult: True");
									break;
								}
								else
								{
									logger.error("24 hour restartResult: False");
								}
							}
							if(i<2)
							{
								logger.error("HPA is busy, Attempting again in 3 minute");
								Thread.sleep(THREAD_SLEEP_TIME_FOR_3_MIN);
							}
								
						}
					}
					catch(Exception e)
					{
						logger.error("Exception::"+FirmwareUpgradeVx7816.getStackTrace(e));
					}
					finally
					{
						setAutoDownloadInProgress(false);
						yeseft.setTimeout(false);
					}
					logger.error("Exiting from Scheduler");
				}
				//wait for 70 minutes from the current time
			}, Date.from(Instant.now().plus(70, ChronoUnit.MINUTES)));
		}
	}

	/**
	 * Rereads the call time after the download and, when a non-null value differs from the one
	 * last scheduled, shuts down the current executor and runs checkAndUpdateConfiguration to
	 * validate and schedule the new time; shutdown lets the running task finish.
	 */
	private void rescheduleApiCallTime(){
		String apiCallTimeAfterDownload=null;
		EFTMerchantDataSet dataset = (EFTMerchantDataSet) yeseft.terminal.terminalData.get(MERCHANT_DATASET);
		apiCallTimeAfterDownload = dataset.getApiCallTime();
		if(apiCallTimeAfterDownload != null && !apiCallTime.equals(apiCallTimeAfterDownload))
		{
			service.shutdown();
			logger.error("Shut down the running scheduler and start new scheduler because APICallTime is changed");
			checkAndUpdateConfiguration();
		}
	}
}
