/*
 * Writes one metrics line per call to the log4j info log. The line has a dotted metric name with
 * the lowercased status, then the count and a millisecond timestamp.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.sysavio.workflow.core.ProcessStatus;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ProcessStatusLogWriter {

    private static final String LOG_FORMAT = "application-metrics.workflow.process_status.%s.count %s %d";
    private static final Logger LOGGER = Logger.getLogger(ProcessStatusLogWriter.class);

    /**
     * The static initializer calls the lazy getter, so the shared instance already exists once the
     * class is loaded.
     */
    private static ProcessStatusLogWriter instance = getInstance();

    public static ProcessStatusLogWriter getInstance() {
        if (instance == null) {
            instance = new ProcessStatusLogWriter();
        }

        return instance;
    }

    protected ProcessStatusLogWriter() {
    }

    public void writeLog(ProcessStatus processStatus, AtomicInteger count) {
        try {
            long timestamp = getTimestamp();

            // Status RUNNING with count 5 logs
            // "application-metrics.workflow.process_status.running.count 5 <millis>".
            LOGGER.info(
                    String.format(LOG_FORMAT, processStatus.toString().toLowerCase(), count, timestamp));
        } catch(Throwable t) {
            // Any failure, such as a null status, is logged rather than thrown to the caller.
            LOGGER.info("Error occurred while writing process status logs", t);
        }
    }

    protected long getTimestamp() {
        return System.currentTimeMillis();
    }

}
