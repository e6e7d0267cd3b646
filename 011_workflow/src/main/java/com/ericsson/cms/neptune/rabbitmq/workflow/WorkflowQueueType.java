package com.ericsson.cms.neptune.rabbitmq.workflow;

/**
 * The work order queues of the workflow system on the broker. {@link #getValue()} and
 * {@link #toString()} both give the queue name.
 */
public enum WorkflowQueueType {

    /**
     * Work orders that pass the rate limiter.
     */
    COMPLETION("cms.queue.workorder"),

    /**
     * Work orders of the by-pass components, which skip the rate limiter.
     */
    BY_PASS("cms.queue.bypass.wo"),

    /**
     * Work orders that are resumed.
     */
    RESUMED("cms.queue.resumed.wo"),

    /**
     * Other work order messages.
     */
    OTHER("cms.queue.other.wo");

    private final String value;

    WorkflowQueueType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
