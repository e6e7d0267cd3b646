/*
 * Exposes a log queue drainer's statistics as a management bean. Each getter reads its value
 * straight from the drainer passed in at construction.
 */
package com.sysavio.workflow.log.mgmt;

import com.sysavio.workflow.log.LogQueueDrainer;

/**
 * Default implementation of {@link EventQueueMBean}.
 * 
 */
public class EventQueue implements EventQueueMBean {
    private LogQueueDrainer drainer;

    public EventQueue(LogQueueDrainer drainer) {
        this.drainer = drainer;
    }

    public void flushQueue() {
    }

    public int getQueueSize() {
        return drainer.getQueueSize();
    }

    public long getAverageDelay() {
        return drainer.getAverageDelay();
    }

    public long getAverageQueueDelay() {
        return drainer.getAverageQueueDelay();
    }

    /**
     * The total reported is the drainer's count of added events.
     */
    public long getTotal() {
        return drainer.getAdded();
    }
}
