/*
 * Sends messages through one RabbitTemplate and turns each publish into a blocking call that waits
 * for the broker's confirm. Both send paths build a Message and hand it to publish, which tags it
 * with a random correlation id and waits up to waitForConfirmMilli. send folds a timeout into
 * false, while sendWithSyncConfirm lets it escape as ConfirmTimeoutException.
 */
package com.ericsson.cms.neptune.rabbitmq.sender;

import com.ericsson.cms.neptune.rabbitmq.sender.support.ConfirmTimeoutException;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.ericsson.cms.neptune.rabbitmq.service.ServiceNotReadyException;
import com.ericsson.cms.neptune.rabbitmq.util.IMQConfiguration;
import com.ericsson.cms.neptune.rabbitmq.util.MQPropertyLoader;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.UnaryOperator;

import org.apache.log4j.Logger;
import org.springframework.amqp.AmqpAuthenticationException;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Publishes through a RabbitTemplate whose connection factory has correlated publisher confirms
 * (that of a RabbitMQService), waiting for each confirm.
 */
public class MessageSender implements IMessageSender {

    private static final Logger LOGGER = Logger.getLogger(MessageSender.class);

    public static final int DEFAULT_WAIT_FOR_CONFIRM_MILLI = 10000;

    private final RabbitTemplate rabbitTemplate;
    /**
     * volatile because the setter may run on another thread; each publish reads the value it waits
     * with.
     */
    private volatile int waitForConfirmMilli = DEFAULT_WAIT_FOR_CONFIRM_MILLI;

    public MessageSender(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
        // A null template gets past the constructor, since getMQConfiguration checks for it, and
        // start reports it later. Only settings from an MQPropertyLoader can change the wait, with
        // 10000 passed as the fallback.
        IMQConfiguration configuration = getMQConfiguration();
        if (configuration instanceof MQPropertyLoader) {
            waitForConfirmMilli = ((MQPropertyLoader) configuration).getWaitForConfirm(DEFAULT_WAIT_FOR_CONFIRM_MILLI);
        }
    }

    @Override
    public void start() {
        if (rabbitTemplate == null) {
            throw new ServiceNotReadyException("No RabbitTemplate to send with");
        }
        try {
            // Runs a callback on a channel to force a connection now. Only refused credentials
            // become ServiceNotReadyException, since retrying can't help; other AMQP errors pass
            // through as a broker not reachable yet.
            rabbitTemplate.execute(channel -> channel.isOpen());
        } catch (AmqpAuthenticationException e) {
            throw new ServiceNotReadyException("RabbitMQ refused the credentials: " + e.getMessage(), e);
        }
    }

    @Override
    public void stop() {
        rabbitTemplate.stop();
    }

    @Override
    public void recoverConnection() {
        ConnectionFactory connectionFactory = rabbitTemplate.getConnectionFactory();
        // A caching factory would otherwise keep handing out its cached connection, so it is reset
        // first; createConnection then opens the new one, so an unreachable broker fails here
        // instead of on the next send.
        if (connectionFactory instanceof CachingConnectionFactory) {
            ((CachingConnectionFactory) connectionFactory).resetConnection();
        }
        connectionFactory.createConnection();
        LOGGER.info("Connection to RabbitMQ " + connectionFactory.getHost() + ":" + connectionFactory.getPort()
                + " set up again");
    }

    @Override
    public IMQConfiguration getMQConfiguration() {
        ConnectionFactory connectionFactory = rabbitTemplate == null ? null : rabbitTemplate.getConnectionFactory();
        return connectionFactory instanceof RabbitMQService.MQConnectionFactory
                ? ((RabbitMQService.MQConnectionFactory) connectionFactory).getConfiguration() : null;
    }

    @Override
    public Boolean send(String exchange, String routingKey, Map<String, Object> headers, int priority, String body) {
        MessageProperties properties = new MessageProperties();
        if (headers != null) {
            properties.getHeaders().putAll(headers);
        }
        properties.setPriority(priority);
        properties.setContentType(MessageProperties.CONTENT_TYPE_TEXT_PLAIN);
        properties.setContentEncoding(StandardCharsets.UTF_8.name());
        properties.setDeliveryMode(MessageDeliveryMode.PERSISTENT);
        try {
            // The body is encoded as UTF-8 to match the content encoding set above; a null body
            // throws NullPointerException here.
            return publish(exchange, routingKey, new Message(body.getBytes(StandardCharsets.UTF_8), properties));
        } catch (ConfirmTimeoutException e) {
            LOGGER.warn(e.getMessage());
            return false;
        }
    }

    @Override
    public void setWaitForConfirmMilli(int waitForConfirmMilli) {
        this.waitForConfirmMilli = waitForConfirmMilli;
    }

    @Override
    public boolean sendWithSyncConfirm(String exchange, String routingKey, Object message,
            UnaryOperator<MessageProperties> messagePostProcessor) throws ConfirmTimeoutException {
        MessageProperties properties = new MessageProperties();
        properties.setDeliveryMode(MessageDeliveryMode.PERSISTENT);
        if (messagePostProcessor != null) {
            // The processor's return value replaces the properties, so it may return a new object
            // rather than edit the one it was given.
            properties = messagePostProcessor.apply(properties);
        }
        return publish(exchange, routingKey, rabbitTemplate.getMessageConverter().toMessage(message, properties));
    }

    private boolean publish(String exchange, String routingKey, Message message) throws ConfirmTimeoutException {
        // A fresh id per message ties the confirm to this publish. Its future completes only if
        // the connection factory has correlated confirms on, as MQConnectionFactory does;
        // otherwise every wait ends in the timeout.
        CorrelationData correlation = new CorrelationData(UUID.randomUUID().toString());
        rabbitTemplate.send(exchange, routingKey, message, correlation);
        try {
            CorrelationData.Confirm confirm = correlation.getFuture().get(waitForConfirmMilli, TimeUnit.MILLISECONDS);
            if (!confirm.isAck()) {
                LOGGER.warn("RabbitMQ refused message " + correlation.getId() + " to exchange " + exchange + ": "
                        + confirm.getReason());
            }
            // A nack is logged with the broker's reason and returned as false rather than thrown.
            return confirm.isAck();
        } catch (TimeoutException e) {
            throw new ConfirmTimeoutException("No confirm of message " + correlation.getId() + " to exchange "
                    + exchange + " within " + waitForConfirmMilli + " ms", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so that callers up the stack still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new AmqpException("Interrupted while waiting for the confirm of message " + correlation.getId(), e);
        } catch (ExecutionException e) {
            // Unwraps the failure that completed the future into an unchecked AmqpException.
            throw new AmqpException(e.getCause());
        }
    }
}
