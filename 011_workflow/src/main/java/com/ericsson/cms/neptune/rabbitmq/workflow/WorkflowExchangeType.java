package com.ericsson.cms.neptune.rabbitmq.workflow;

/**
 * The exchanges of the workflow system on the broker. {@link #getValue()} and
 * {@link #toString()} both give the exchange name.
 */
public enum WorkflowExchangeType {

    /**
     * Receives the work order messages, routed by source component to the completion or by-pass
     * queue.
     */
    COMPLETION("cms.exchange.workorder"),

    /**
     * Alternate exchange of {@link #COMPLETION}: takes the messages that no binding routes.
     */
    ALTERNATIVE("cms.exchange.alternative.wo");

    private final String value;

    WorkflowExchangeType(String value) {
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
