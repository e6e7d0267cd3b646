package com.ericsson.cms.neptune.rabbitmq.sender;

import com.ericsson.cms.neptune.rabbitmq.sender.support.ConfirmTimeoutException;
import com.ericsson.cms.neptune.rabbitmq.util.IMQConfiguration;

import java.util.Map;
import java.util.function.UnaryOperator;

import org.springframework.amqp.core.MessageProperties;

/**
 * Publishes messages to RabbitMQ and waits for the broker to confirm each one.
 */
public interface IMessageSender {

    /**
     * Opens the connection to the broker.
     *
     * @throws com.ericsson.cms.neptune.rabbitmq.service.ServiceNotReadyException when the sender
     *             can't be used at all; any other exception means the broker can't be reached yet
     */
    void start();

    void stop();

    /**
     * Drops the current connection and opens a new one; throws when the broker can't be reached.
     */
    void recoverConnection();

    /**
     * @return the broker settings of the connection, or null when they are not known
     */
    IMQConfiguration getMQConfiguration();

    /**
     * Publishes the text body, persistent, with the headers and priority.
     *
     * @return true when the broker acknowledged the message, false when it refused it or did not
     *         confirm it in time
     */
    Boolean send(String exchange, String routingKey, Map<String, Object> headers, int priority, String body);

    void setWaitForConfirmMilli(int waitForConfirmMilli);

    /**
     * Publishes the object, converted by the template's message converter, with the properties
     * that the post processor sets.
     *
     * @return true when the broker acknowledged the message, false when it refused it
     * @throws ConfirmTimeoutException when the broker did not confirm it in time
     */
    boolean sendWithSyncConfirm(String exchange, String routingKey, Object message,
            UnaryOperator<MessageProperties> messagePostProcessor) throws ConfirmTimeoutException;
}
