/*
 * Writes metric lines through log4j as prefix, metric name, type and ".count", followed by the
 * value and a timestamp, formatted with String.format from a volatile format string. Every
 * writeLog overload turns its value into a string and ends in writeLog(String, String).
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.sysavio.workflow.monitor.internal.LoggingRecorder;

import org.apache.log4j.Logger;

public class MetricLogger {
    
    private static final String METRIC_PREFIX = "application-metrics.workflow.";
    private volatile String logFormat = "";

    /**
     * Logs under LoggingRecorder's logger rather than this class's, so the lines go wherever that
     * logger is configured.
     */
    private static final Logger LOGGER = Logger.getLogger(LoggingRecorder.class);
    
    public MetricLogger(String typeString) {
        setMetricName(typeString);
    }
    
    public void setMetricName(String typeString) {
        // With typeString "queue", type queue_size and count 7, the line reads
        // application-metrics.workflow.queue.queue_size.count 7 followed by the millisecond
        // timestamp.
        logFormat = METRIC_PREFIX + typeString + ".%s.count %s %d";
    }

    /**
     * The given format replaces the default entirely and receives the type, value and timestamp
     * arguments in that order.
     */
    public void setLogformat(String format) {
        logFormat = METRIC_PREFIX + format;
    }

    public void writeLog(MetricInfoType type, int count) {
        String value = Integer.toString(count);
        writeLog(type, value);
    }

    public void writeLog(String type, long count) {
        String value = Long.toString(count);
        writeLog(type, value);
    }

    public void writeLog(MetricInfoType type, long count) {
        String value = Long.toString(count);
        writeLog(type, value);
    }
    
    public void writeLog(MetricInfoType type, String value) {
        String typeStr = type.toString().toLowerCase();
        writeLog(typeStr, value);
    }

    public void writeLog(String type, String value) {
        try {
            long timestamp = getTimestamp();
            LOGGER.info(String.format(logFormat, type, value, timestamp));
        } catch (Exception t) {
            // Formatting or logging errors are logged here and not thrown, so a bad custom format
            // never breaks the caller.
            LOGGER.info("Error occurred while writing process status logs", t);
        }
    }

    /**
     * Timestamp in milliseconds written with each metric line
     */
    protected long getTimestamp() {
        return System.currentTimeMillis();
    }

}
