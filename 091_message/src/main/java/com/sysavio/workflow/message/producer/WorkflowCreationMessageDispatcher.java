package com.sysavio.workflow.message.producer;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Assert;

import org.apache.log4j.Logger;

/**
 * This Service class is used to control the MessageProducer's life cycle.
 * The MessageProducer provides functions to send the message to RabbitMQ, but it
 * is not exposed to clients, so all requests are forwarded to the MessageProducer
 * only through this service.
 */
public class WorkflowCreationMessageDispatcher implements Service {
    /**
     * 30 seconds in milliseconds, used as the connection timeout by start().
     */
    private static final int SECONDS_30 = 30 * 1000;
    public static final String SERVICE_NAME = "com.sysavio.workflow.message.producer.CreationMessageDispatcher";
    private volatile MessageProducer producer;
    private long timeout;
    private static final Logger LOGGER = Logger.getLogger(WorkflowCreationMessageDispatcher.class);

    /**
     * send() uses this shared instance. The public constructor still allows separate instances,
     * each with its own producer.
     */
    private static WorkflowCreationMessageDispatcher instance = new WorkflowCreationMessageDispatcher();

    public static  WorkflowCreationMessageDispatcher getInstance(){
        return instance;
    }

    private volatile boolean isInited = false;

    public WorkflowCreationMessageDispatcher() {

    }

    /**
     * Start the message producer with default timeout.
     */
    public void start() {
        start(SECONDS_30);
    }

    /**
     * Start the Message producer with a specified timeout.
     */
    public void start(long timeout) {
        this.timeout = timeout;
        startProducer();
    }

    private void startProducer() {
        // The lock ensures concurrent first sends create and start a single producer.
        synchronized (this) {
            if (producer == null)
                createProducer();
            try {
                // isInited becomes true only when this call itself starts the producer without
                // throwing. If the producer already reports itself initialized, isInited keeps its
                // value.
                if (!producer.isInitialized()) {
                    LOGGER.info("Try to setup the connection to RabbitMQ");
                    producer.start();
                    isInited = true;
                }
            } catch (Exception e) {
                LOGGER.error("Failed to create the RabbitMQ connection", e);
                throw new IllegalStateException("Cannot create Message Producer due to " + e.getMessage());
            }
        }
    }

    private void createProducer() {
        try {
            producer = MessageProducerFactory.createMessageProducer();
            // A timeout of 0 or less keeps the producer's own default.
            if (timeout > 0L) {
                producer.setConnectionTimeout(timeout);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create the MessageProducer", e);
            throw new IllegalStateException("Cannot create Message Producer due to " + e.getMessage());
        }
    }

    private void reSetupConnectionIfNotReady() throws MessagePublishException {
        // This is read without the lock to keep sends cheap once started. startProducer checks
        // again under the lock.
        if (!isInited) {
            // start the message producer if the connection has not been set up yet.
            startProducer();
        }
    }


    @Override
    public void stop() {
        try {
            // Failures are logged, not thrown, so shutdown continues. The producer reference is
            // kept.
            if (producer != null)
                producer.stop();
        } catch (Exception e) {
            LOGGER.error("Failed to stop RabbitMQ Connection Service:", e);
        }
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Send the given message.
     *
     * @param type    - the component type which will send the message.
     * @param message - the message which will be sent.
     * @return the  create id of this message, if this message has no create id, then its create id will  be automatically generated.
     * @throws MessagePublishException
     */
    public String sendCreationMessage(ComponentType type, WorkflowMessage message) throws MessagePublishException {
        Assert.notNull(type, "The ComponentType cannot be null.");
        // The null check runs before any connection attempt, so a bad call does not open a
        // connection.
        reSetupConnectionIfNotReady();
        return producer.publish(type, message);
    }

    public static String send(ComponentType type, WorkflowMessage message) throws MessagePublishException{
        long start = System.currentTimeMillis();
        String createdId =  instance.sendCreationMessage(type, message);
        // The cost includes any connection setup done during this send.
        long cost = System.currentTimeMillis() - start;
        LOGGER.debug("Message has been delivered in " + cost + " ms. The create id is :" + createdId );
        return createdId;
    }
}
