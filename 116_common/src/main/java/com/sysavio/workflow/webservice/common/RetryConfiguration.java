/*
 * Process-wide singleton holding the retry count and wait time used by file-operation retries,
 * starting from defaults of 3 retries and 5 seconds. The constructor reads the settings under
 * SETTINGS_PATH once, then schedules a re-read every 600 seconds on a daemon thread. Both values
 * are volatile and are assigned only after both have parsed, so a failed fetch or a bad value
 * keeps the previous ones. RetryFileOperation copies the values when it is constructed, so later
 * refreshes do not reach instances that already exist.
 */
package com.sysavio.workflow.webservice.common;

import com.sysavio.workflow.webservice.common.util.NeptuneSettingUtils;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/** Provide the service for retry of file operation from filemanager */
public class RetryConfiguration {
  private static final Logger log = Logger.getLogger(RetryConfiguration.class);
  private static final String SETTINGS_PATH = "com.ericsson.cms.filemanager.retry";
  // Initialize to default value in case retrieving settings from Neptune fails
  private static final int DEFAULT_WAIT_TIME_BEFORE_RETRY = 5; // in seconds
  private static final int DEFAULT_NUMBER_OF_RETRY = 3;
  /**
   * Created eagerly when the class loads, so the first settings fetch happens then.
   */
  private static RetryConfiguration instance = new RetryConfiguration();
  private volatile int numberOfRetry;
  private volatile int waitTime;
  /**
   * A daemon thread, so the refresh schedule does not stop the JVM from exiting.
   */
  private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
    Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  });

  private RetryConfiguration() {
    initializeConfiguration();
  }

  public static RetryConfiguration getInstance() {
    return instance;
  }

  public int getNumberOfRetryAttempts() {
    return numberOfRetry;
  }

  public int getWaitTimeBeforeRetry() {
    return waitTime;
  }

  /**
   * Initialize the retry parameters and refresh them from the Neptune settings every ten minutes
   */
  private void initializeConfiguration() {
    this.numberOfRetry = DEFAULT_NUMBER_OF_RETRY;
    this.waitTime = DEFAULT_WAIT_TIME_BEFORE_RETRY;
    refreshRetrySettings();
    // The first refresh already ran just above, so the fixed-rate task first runs after 600
    // seconds and then every 600 seconds.
    scheduler.scheduleAtFixedRate(this::refreshRetrySettings, 600, 600, TimeUnit.SECONDS);
  }

  /**
   * Get the retry parameter from the Neptune Setting
   */
  private void refreshRetrySettings() {
    Map<String, String> retrySettings = null;
    try {
      retrySettings = NeptuneSettingUtils.getNeptuneSettings(SETTINGS_PATH);
    } catch (Exception e) {
      log.error("Failed to get filesubsystem retry neptune settings", e);
      // A fetch failure returns early and keeps the current values.
      return;
    }
    // A null map changes nothing and logs nothing.
    if (retrySettings != null) {
      try {
        // A missing key passes null to parseInt, which throws NumberFormatException. Example:
        // retries "4" with wait "x" assigns neither value.
        int retries = Integer.parseInt(retrySettings.get("numberOfRetryAttempts"));
        int wait = Integer.parseInt(retrySettings.get("waitTimeBeforeRetry"));
        numberOfRetry = retries;
        waitTime = wait;
      } catch (NumberFormatException e) {
        log.error("Invalid filesubsystem retry neptune settings", e);
        return;
      }
      log.info("Value of NeptuneSetting 'Number of Retry Attempt':" + numberOfRetry);
      log.info("Value of NeptuneSetting 'Wait Time before Retry':" + waitTime);
    }
  }
}
