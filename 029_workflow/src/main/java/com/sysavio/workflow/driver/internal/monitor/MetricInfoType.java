package com.sysavio.workflow.driver.internal.monitor;

/**
 * Metric kinds. MetricLogger writes each one as its lower-case name.
 */
public enum MetricInfoType {
    QUEUE_SIZE,
    MAX_QUEUE_SIZE,
    AVERAGE_DELAY,
    ACTIVE_WO
}
