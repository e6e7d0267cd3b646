package com.sysavio.workflow.webservice.common;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Allow the file copy operation to retry if needed. The retry behaviour can be configured using
 * Neptune settings.
 *
 */
public class RetryFileOperation {

  static final Logger logger = Logger.getLogger(RetryFileOperation.class);

  private int numberOfAttempts;
  private int waitTime; // in seconds
  private int retryCounter;

  public RetryFileOperation() {
    initialize();
  }

  /**
   * Check whether should retry the operation or call the Exeception after re-try counter exceed
   */
  public boolean shouldRetry() {
    if (retryCounter < numberOfAttempts) {
      logger.debug("Retry attempt no:" + (retryCounter + 1));
      return true;
    } else {
      printRetryInfo(false);
      return false;
    }
  }

  /**
   * Print the information on the retry operation
   */
  public void printRetryInfo(boolean isSuccess) {
    if (numberOfAttempts == 0 || retryCounter < 1) {
      return;
    }
    logger.info("Task completed:" + isSuccess);
    logger.info("Total number of retry:" + retryCounter);
    logger.info("Total wait time in seconds:" + (retryCounter * waitTime));
  }

  /**
   * Check whether the exception is valid to be re-tried
   */
  public boolean isValidException(Exception ex) {
    if (ex.getCause() instanceof IOException && shouldRetry()) {
      logger.error("Failed to perform File Subsystem Operation: " + ex.getMessage(), ex);
      retryCounter++;

      if (numberOfAttempts != 0 && retryCounter == 1) {
        logger.warn("IO Exception in file operation. Retrying it " + numberOfAttempts + " times.");
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Pause calling thread for the duration specified in seconds
   */
  public void waitBeforeRetry() {
    try {
      logger.info("Waiting for " + getWaitTime() + " seconds before retry.");
      TimeUnit.SECONDS.sleep(getWaitTime());
    } catch (InterruptedException ignored) {
      logger.debug("InterruptedException while waiting");
      Thread.currentThread().interrupt();
    }
  }

  private void initialize() {
    retryCounter = 0;
    RetryConfiguration retryConfig = RetryConfiguration.getInstance();
    numberOfAttempts = retryConfig.getNumberOfRetryAttempts();
    waitTime = retryConfig.getWaitTimeBeforeRetry();
  }

  private int getWaitTime() {
    return waitTime;
  }
}
