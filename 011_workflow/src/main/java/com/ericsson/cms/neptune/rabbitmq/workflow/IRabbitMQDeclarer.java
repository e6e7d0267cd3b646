package com.ericsson.cms.neptune.rabbitmq.workflow;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.List;

/**
 * <p>
 * It provide the possibility of initializing the default workflow system using RabbitMQ
 * by creating the exchanges and the queues.
 */
public interface IRabbitMQDeclarer {

    /**
     * A direct exchange delivers a message only to queues whose binding key exactly equals its
     * routing key.
     */
    BuiltinExchangeType EXCHANGE_TYPE = BuiltinExchangeType.DIRECT;
    int RABBITMQ_MAX_PRIORITY = 79;
    /**
     * These names come from toString() of the workflow enums, so changing that output changes the
     * broker names used.
     */
    String EXCHANGE_NAME = WorkflowExchangeType.COMPLETION.toString();
    String QUEUE_NAME = WorkflowQueueType.COMPLETION.toString();
    String BYPASS_QUEUE_NAME = WorkflowQueueType.BY_PASS.toString();
    String ALTERNATIVE_EXCHANGE_NAME = WorkflowExchangeType.ALTERNATIVE.toString();
    String ALTERNATE_ROUTING = "ALTERNATE_ROUTING";

    void declare(Connection connection) throws IOException;

    void updateExchangeBinding(Channel channel, List<String> oldBindingKeys, List<String> newBindingKeys);
}
