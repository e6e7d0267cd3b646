/*
 * Pulls single messages from RabbitMQ queues and reads queue depth, recovering a closed connection
 * before retrying. The constructor copies the recovery interval and auto-recovery flag from the
 * service configuration. start registers a channel policy that applies basicQos, then starts the
 * service and falls back to recovery if that fails. nextMessage and getQueueSize share one
 * pattern: on AlreadyClosedException they run handleRecovery and retry exactly once, so a second
 * closed-channel error reaches the caller. With auto-recovery disabled, start returns quietly
 * after a failure while the read paths throw IllegalStateException.
 */
package com.sysavio.workflow.driver.message.queue;

import com.ericsson.cms.neptune.rabbitmq.service.ChannelConfiguationPolicy;
import com.ericsson.cms.neptune.rabbitmq.service.IRabbitMQService;
import com.ericsson.cms.neptune.rabbitmq.workflow.WorkflowQueueType;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;
import com.sysavio.workflow.core.service.ServiceLookup;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MessageReceiver {

    private static final Logger LOGGER = Logger.getLogger(MessageReceiver.class);

    /**
     * basicGet is called with autoAck false, so every GetResponse stays unacknowledged at the
     * broker until the caller acknowledges it on the channel.
     */
    private static final boolean AUTO_ACK = false;

    public final static int DEFAULT_RABBITMQ_CONSUMER_QOS = 10;

    private int rabbitMqConsumerQos = DEFAULT_RABBITMQ_CONSUMER_QOS;

    private IRabbitMQService mqService;

    /**
     * Overwritten by the constructor with the configured network recovery interval; used as the
     * pause between recovery attempts.
     */
    private long retryInterval = 3000;

    /**
     * Upper bound of 30,000 ms on the whole recovery loop, not on a single attempt.
     */
    private long connectionTimeout = 30 * 1000;

    private boolean isAutoRecoveryEnabled = true;

    public MessageReceiver(IRabbitMQService mqService) {
        this(mqService, DEFAULT_RABBITMQ_CONSUMER_QOS);
    }

    public MessageReceiver(IRabbitMQService mqService, int qos) {
        this.mqService = mqService;
        this.rabbitMqConsumerQos = qos;
        this.retryInterval = mqService.getConfiguration().getNetworkRecoveryInterval();
        this.isAutoRecoveryEnabled = mqService.getConfiguration().isAutoRecoveryEnabled();
    }

    public void start() {

        // configure the QoS for the consumer
        this.mqService.addChannelConfigurationPolicy(new ChannelConfiguationPolicy() {
            // The policy is added before mqService.start(), so the prefetch limit is applied to
            // channels the service configures from then on; a failed basicQos is only logged and
            // the channel is still used.
            @Override
            public void configure(Channel channel) {
                try {
                    channel.basicQos(rabbitMqConsumerQos);
                } catch (IOException e) {
                    LOGGER.error("Failed to set QOS for channel", e);
                }

            }
        });

        try {
            this.mqService.start();
        } catch (Exception e) {
            // the initial connection failed, try to recover it
            LOGGER.warn("Failed to start the connection to RabbitMQ, try to reconnect  it 10 times ");
            recoveryConnection();
        }
    }

    /**
     * Retries recoverConnection through forceExecute, for example every 3,000 ms within the 30,000
     * ms budget; anything but a non-null true result ends in IllegalStateException.
     */
    private void recoveryConnection() {

        if (!isAutoRecoveryEnabled) {
            return;
        }

        Boolean started = ServiceLookup.forceExecute(() -> {
            this.mqService.recoverConnection();
            return true;
        }, "creat the connection to RabbitMQ ", connectionTimeout, retryInterval);

        // A null result from forceExecute is treated the same as a failure.
        if (started != null && started)
            return;

        throw new IllegalStateException("Failed to connect to RabbitMQ" + " after a few retries in " + connectionTimeout + " ms.");

    }

    public void stop() {
        LOGGER.info("Close the channel to RabbitMQ for service: ");
        try {
            if (mqService != null) {
                mqService.stop();
            }
        } catch (Exception e) {
            LOGGER.error("Unable to close the channel to RabbitMQ: ", e);
        }
    }

    /**
     * Returns null when the queue is empty, as the RabbitMQ client's basicGet does. The retry
     * after recovery sits outside the try, so its exceptions propagate unwrapped.
     */
    public GetResponse nextMessage(WorkflowQueueType queue) throws IOException {

        GetResponse response = null;

        try {
            response = receiveMessageFromChannel(queue);
        } catch (AlreadyClosedException e) {
            // if this connection is closed, try to recovery the connection
            handleRecovery(e);
            // and try to fetch message again.
            response = receiveMessageFromChannel(queue);
        } catch (Exception e) {
            LOGGER.error("Failed to fetch message from RabbitMQ", e);
            throw new IllegalStateException(e);
        }

        return response;
    }

    /**
     * Yields -1 instead of throwing when the passive declare fails for any reason except a closed
     * channel. That one case is rethrown so getQueueSize can recover.
     */
    private int fetchQueueSize(WorkflowQueueType queueType) {
        AMQP.Queue.DeclareOk dOk = null;
        try {
            // passive declare only reads the queue info
            dOk = getChannel().queueDeclarePassive(queueType.getValue());
        } catch (AlreadyClosedException e) {
            throw e;
        } catch (Exception ignore) {
            LOGGER.error("Failed to fetch queue info", ignore);
        }

        return dOk == null ? -1 : dOk.getMessageCount();
    }

    public int getQueueSize(WorkflowQueueType queueType) {
        // Callers must handle -1 (size unknown) as well as a real count; a recovery failure
        // surfaces as IllegalStateException.
        int queueSize = 0;

        try {
            queueSize = fetchQueueSize(queueType);
        } catch (AlreadyClosedException e) {
            // if this connection is closed, try to recovery the connection
            handleRecovery(e);
            // and try to fetch queue info again.
            queueSize = fetchQueueSize(queueType);
        } catch (Exception e) {
            LOGGER.error("Failed to fetch message from RabbitMQ", e);
            throw new IllegalStateException(e);
        }

        return queueSize;
    }

    /**
     * Throws with the original AlreadyClosedException as its cause when auto-recovery is off;
     * otherwise returns only after recoveryConnection succeeds.
     */
    private void handleRecovery(AlreadyClosedException e) {
        if (!isAutoRecoveryEnabled) {
            throw new IllegalStateException("Failed to connect to RabbitMQ", e);
        }
        String msg = "Cannot connect to RabbitMQ due to error:" + e.getMessage() + ", try to re-setup the connection.";
        LOGGER.error(msg);
        recoveryConnection();
        LOGGER.info("Re-Connected to RabbitMQ after last failure, fetching message now");
    }

    /**
     * A wrapped IOException thrown here reaches nextMessage's generic catch, where it is logged
     * and wrapped in a second IllegalStateException.
     */
    private GetResponse receiveMessageFromChannel(WorkflowQueueType queue) {
        try {
            Channel channel = getChannel();
            return channel.basicGet(queue.getValue(), AUTO_ACK);
        } catch (AlreadyClosedException e) {
            LOGGER.debug("Channel is closed", e);
            throw e;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to connect to RabbitMQ", e);
        }
    }

    /**
     * Asks the service for the channel on every call rather than caching it, so a channel
     * recovered by the service is picked up on the next read.
     */
    public Channel getChannel() throws IOException {
        return this.mqService.getChannel();
    }

    public int getRabbitMqConsumerQos() {
        return rabbitMqConsumerQos;
    }

    public void setRabbitMqConsumerQos(int rabbitMqConsumerQos) {
        this.rabbitMqConsumerQos = rabbitMqConsumerQos;
    }

    public boolean isAutoRecoveryEnabled() {
        return isAutoRecoveryEnabled;
    }

}
