/*
 * Tracks retries of a file operation. isValidException reads an exception's cause chain to decide
 * whether another attempt is allowed, and counts each attempt it grants. waitBeforeRetry sleeps
 * between attempts, and printRetryInfo logs a summary. The attempt limit and wait time come from
 * RetryConfiguration, loaded on the first shouldRetry call.
 */
package com.sysavio.workflow.webservice.common;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class RetryFileOperation {
    static final Logger logger = new TitleWoContextLogger(Logger.getLogger(RetryFileOperation.class));
    private int numberOfAttempts;
    private int waitTime;
    /**
     * Retries used so far. Only isValidException raises it, and it is never reset once
     * initialization has run, so it keeps growing for the life of the instance.
     */
    private int retryCounter;
    private boolean init = false;

    public boolean shouldRetry() {
        initialize();
        if (retryCounter < numberOfAttempts) {
            logger.debug("Retry attempt no:" + (retryCounter + 1));
            return true; //retry operation
        }
        printRetryInfo(false);
        return false; //Do not retry, throw exception
    }

    public void printRetryInfo(boolean isSuccess) {
        // Logs nothing when no retries are configured or none happened. The total wait is derived,
        // so 3 retries with a 5 second wait report 15 seconds.
        if (numberOfAttempts != 0 && retryCounter >= 1) {
            logger.info("Task completed:" + isSuccess);
            logger.info("Total number of retry:" + retryCounter);
            logger.info("Total wait time in seconds:" + (retryCounter * waitTime));
        }
    }

    public boolean isValidException (Throwable ex){
        Throwable cause = ex.getCause();
        // Walks down the cause chain until a link has no cause, which is not retryable, or its
        // cause is an IOException. A RuntimeException wrapping an IOException can be retried; a
        // bare IOException cannot.
        if (cause != null && !(cause instanceof IOException)) {
            return isValidException(cause);
        }
        if ((cause != null) && shouldRetry()) {
            logger.error("Failed to perform File Subsystem Operation: " + ex.getMessage(), ex);
            retryCounter++;
            // The warning is written only on the first counted retry.
            if (numberOfAttempts != 0 && retryCounter == 1) {
                logger.warn("IO Exception in file operation. Retrying it " + numberOfAttempts + " times.");
            }
            return true;
        } else {
            return false;
        }
    }

    public void waitBeforeRetry(){
        try {
            logger.info("Waiting for " + getWaitTime() + " seconds before retry.");
            TimeUnit.SECONDS.sleep(getWaitTime());
        } catch (InterruptedException ex) {
            logger.error("InterruptedException while waiting", ex);
            // Restores the interrupt flag so callers can still see the interruption after the
            // sleep is cut short.
            Thread.currentThread().interrupt();
        }
    }
	
    private void initialize() {
        if (init) { return; }
        this.retryCounter = 0;
        RetryConfiguration retryConfig = RetryConfiguration.getInstance();
        this.numberOfAttempts = retryConfig.getNumberOfRetryAttempts();
        this.waitTime = retryConfig.getWaitTimeBeforeRetry(); //Wait time in second 
        this.init = true;
    }

    private int getWaitTime(){
        return this.waitTime;
    }
}
